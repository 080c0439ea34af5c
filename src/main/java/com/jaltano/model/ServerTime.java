/*
 * Reads the server time from the capitalised key Timestamp; the boxed Long is null if that key is
 * absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器时间实体类
 */
public class ServerTime {

    @SerializedName("Timestamp")
    private Long timestamp;

    public Long getTimestamp() {
        return timestamp;
    }
}
