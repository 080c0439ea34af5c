/*
 * Reads one token string from the "token" key; null when the key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
