/*
 * Holds the verification interval and the already encrypted trade PIN, which Gson writes under
 * interval and encrypted_asset_pin. There are no setters, so values come from the constructor or
 * from Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 设置交易密码请求实体类
 */
public class AssetPinRequest {
    /**
     * 验证的时间间隔
     */
    @SerializedName("interval")
    private UserProfile.TradeVerifyPinInterval interval;

    /**
     * 交易密码
     */
    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    public AssetPinRequest(UserProfile.TradeVerifyPinInterval interval, String encryptedAssetPin) {
        this.interval = interval;
        this.encryptedAssetPin = encryptedAssetPin;
    }
}
