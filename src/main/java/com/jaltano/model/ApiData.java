/*
 * Generic envelope for a parsed API response: the payload under data plus a page token for the
 * next page. The token may arrive under either of two JSON keys, and getPageToken merges them so
 * equals, hashCode and toString all see one value.
 */
package com.jaltano.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ApiData<T> {

    @SerializedName("data")
    private T data;

    @SerializedName("page_token")
    private String pageToken;

    @SerializedName("pageToken")
    private String legacyPageToken;

    public T getData() {
        return data;
    }

    /**
     * Prefers page_token unless it is null or empty, then pageToken, then an empty string; e.g.
     * page_token "" and pageToken "p2" give "p2", and both missing give "". Never returns null.
     */
    public String getPageToken() {
        String token = TextUtils.isEmpty(pageToken) ? legacyPageToken : pageToken;
        return token == null ? "" : token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApiData<?> apiData = (ApiData<?>) o;
        return Objects.equals(data, apiData.data)
                && Objects.equals(getPageToken(), apiData.getPageToken());
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, getPageToken());
    }

    @Override
    public String toString() {
        return "\n" +
                "class " + "ApiData {\n" +
                "    " +
                "data: " + indent(data) + "\n" +
                "    " +
                "pageToken: " + indent(getPageToken()) + "\n" +
                "}";
    }

    private String indent(Object o) {
        if (o == null) {
            return "null";
        } else {
            // Shifts each line of a nested multi-line toString right by four spaces so it lines up
            // inside this block.
            return o.toString().replace("\n", "\n    ");
        }
    }

}
