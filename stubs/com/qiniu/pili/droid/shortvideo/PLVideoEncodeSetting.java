// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the video encoder settings (library defaults).
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLVideoEncodeSetting {
    private final Context context;
    private int bitrate = 1000 * 1024;
    private int fps = 25;

    public PLVideoEncodeSetting(Context context) {
        this.context = context;
    }

    public PLVideoEncodeSetting setEncodingBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public int getEncodingBitrate() {
        return bitrate;
    }

    public PLVideoEncodeSetting setEncodingFps(int fps) {
        this.fps = fps;
        return this;
    }

    public int getEncodingFps() {
        return fps;
    }
}
