/*
 * Wraps one string, set once in the constructor, as the only body field.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Serializes to {"data": "..."}
 */
public class DataPayload {
    @SerializedName("data")
    private String data;

    public DataPayload(String data) {
        this.data = data;
    }
}
