/*
 * Carries an encrypted asset PIN plus a two-factor channel and code, all fixed by the constructor.
 * The class has no getters, so its values are read only by Gson when it serializes the object.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Asset PIN
 */
public class TwoFaPinInput {
    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    @SerializedName("two_fa_channel")
    private LoginRequest.TwoFaChannel twoFaChannel;

    @SerializedName("two_fa_code")
    private String twoFaCode;

    public TwoFaPinInput(String encryptedAssetPin, LoginRequest.TwoFaChannel twoFaChannel, String twoFaCode) {
        this.encryptedAssetPin = encryptedAssetPin;
        this.twoFaChannel = twoFaChannel;
        this.twoFaCode = twoFaCode;
    }
}
