/*
 * Holds the reply to a password reset step. Only the reset token has a getter, while the 2FA flag,
 * verification token and channel list appear only in toString. The channels list holds plain
 * Objects, so Gson fills it with its default types, such as maps and strings.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 重设密码结果实体类
 * 该类用于表示重设密码的结果信息，包括重置密码的令牌、双因素验证状态、
 * 验证令牌及可用通道。
 */
public class ResetPasswordResult {

    /**
     * 重置密码令牌
     */
    @SerializedName("reset_password_token")
    private String resetPasswordToken;

    /**
     * 双因素验证状态
     * true表示已验证，false表示未验证。
     */
    @SerializedName("two_fa_verified")
    private boolean twoFaVerified;

    /**
     * 验证令牌
     */
    @SerializedName("verification_token")
    private String verificationToken;

    /**
     * 可用通道列表
     */
    @SerializedName("channels")
    private List<Object> channels;

    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    @Override
    public String toString() {
        return "ResetPassword{" +
                "resetPasswordToken='" + resetPasswordToken + '\'' +
                ", twoFaVerified=" + twoFaVerified +
                ", verificationToken='" + verificationToken + '\'' +
                ", channels=" + channels +
                '}';
    }
}
