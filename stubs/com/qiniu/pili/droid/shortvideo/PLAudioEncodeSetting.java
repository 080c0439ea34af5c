// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the audio encoder settings (library defaults).
package com.qiniu.pili.droid.shortvideo;

public class PLAudioEncodeSetting {
    private int bitrate = 44100;

    public PLAudioEncodeSetting setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public int getBitrate() {
        return bitrate;
    }
}
