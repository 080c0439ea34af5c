/*
 * Reads one link string from the "url" key; null when the key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class UrlResponse {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
