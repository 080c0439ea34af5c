// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the microphone settings of the recorder (library defaults).
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
    private int sampleRate = 44100;
    private int channels = 1;

    public PLMicrophoneSetting setSampleRate(int rate) {
        sampleRate = rate;
        return this;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public PLMicrophoneSetting setChannelConfig(int channels) {
        this.channels = channels;
        return this;
    }

    public int getChannelConfig() {
        return channels;
    }
}
