/*
 * Holds a login reply: the session token and the customer profile, both null if missing.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录结果实体类
 */
public class TokenResult {

    @SerializedName("token")
    private String token;
    @SerializedName("customer")
    private UserProfile customer;

    public String getToken() {
        return token;
    }

    public UserProfile getCustomer() {
        return customer;
    }
}
