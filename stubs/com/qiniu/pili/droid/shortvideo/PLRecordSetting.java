// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the length limit and output file of a recording.
package com.qiniu.pili.droid.shortvideo;

public class PLRecordSetting {
    private long maxRecordDuration = 10_000L;
    private String videoFilepath;

    public void setMaxRecordDuration(long durationMs) {
        maxRecordDuration = durationMs;
    }

    public long getMaxRecordDuration() {
        return maxRecordDuration;
    }

    public void setVideoFilepath(String path) {
        videoFilepath = path;
    }

    public String getVideoFilepath() {
        return videoFilepath;
    }
}
