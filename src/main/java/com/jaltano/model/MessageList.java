/*
 * Reads a list of messages from JSON, each keeping only its publish time as a raw string.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageList {

    @SerializedName("messages")
    private List<Message2> messages;

    public List<Message2> getMessages() {
        return messages;
    }


    public static class Message2 {

        @SerializedName("publish_time")
        private String publishTime;

        public String getPublishTime() {
            return publishTime;
        }
    }

}
