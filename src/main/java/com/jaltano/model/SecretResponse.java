/*
 * Reads a single secret string from a JSON response.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class SecretResponse {

    @SerializedName("secret")
    private String secret;

    public String getSecret() {
        return secret;
    }
}
