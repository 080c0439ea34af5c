/*
 * Reads a channel name and its config from "channel" and "conf"; the nested ChannelConfig holds
 * only a display name, and each getter returns null when its key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class ChannelInfo {
    @SerializedName("channel")
    private String channel;
    @SerializedName("conf")
    private ChannelConfig conf;

    public String getChannel() {
        return channel;
    }

    public ChannelConfig getConf() {
        return conf;
    }

    public class ChannelConfig {
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
