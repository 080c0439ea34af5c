package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * The parameters of a Mixin OAuth authorization page, as created by POST uc/v2/me/oauth/state.
 */
public class OAuthParams {

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("scope")
    private String scope;

    @SerializedName("state")
    private String state;

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }
}
