/*
 * Carries a reset token and an already encrypted new password. The two setters fill them and Gson
 * writes them under token and encrypted_new_password; nothing here encrypts the password.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 密码重置请求实体类
 */
public class PasswordResetRequest {
    /**
     * 重置密码token
     */
    @SerializedName("token")
    private String token;

    /**
     * 新的登录密码
     */
    @SerializedName("encrypted_new_password")
    private String encryptedNewPassword;

    public void setToken(String token) {
        this.token = token;
    }

    public void setEncryptedNewPassword(String encryptedNewPassword) {
        this.encryptedNewPassword = encryptedNewPassword;
    }
}
