/*
 * Request body for a password change, filled through setters after the no-argument constructor
 * rather than through a builder. Every field starts as null, so the key of any setter not called
 * is left out of the JSON under Gson's default settings.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class ModifyPasswordInput {
    @SerializedName("new_password")
    private String newPassword;

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    public ModifyPasswordInput() {
        // ignore
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setTwoFaChannel(LoginRequest.TwoFaChannel twoFaChannel) {
        this.twoFaChannel = twoFaChannel;
    }

    public void setTwoFaCode(String twoFaCode) {
        this.twoFaCode = twoFaCode;
    }

}
