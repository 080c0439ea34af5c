/*
 * Reads an authorization state from JSON into an enum.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AuthorizationStatus {

    @SerializedName("state")
    private AuthorizationState state;

    public AuthorizationState getState() {
        return state;
    }

    /**
     * Constant names must match the JSON text exactly; Gson sets state to null for any other
     * value.
     */
    public enum AuthorizationState {
        UNAUTHORIZED,
        AUTHORIZED,
        INVALID_AUTHORIZATION;
    }

}
