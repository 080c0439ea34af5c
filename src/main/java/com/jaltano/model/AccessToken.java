/*
 * Holds the token string that Gson reads from the JSON key "token"; the getter and toString are
 * the only ways to read it.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "\n" +
                "class AccessToken {\n" +
                "  token: " + token + "\n" +
                "}\n";
    }
}
