/*
 * Carries the fields of an asset-binding request. Gson writes each field under its snake_case key,
 * so a request built through the constructor serializes to binding_asset_guid, channel and
 * subscribe_type. The subscription type reuses the enum nested in SubscriptionStatus.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 交易资产绑定请求实体类
 */
public class AssetBindingRequest {

    /**
     * 绑定资产的GUID
     */
    @SerializedName("binding_asset_guid")
    private String bindingAssetGuid;

    /**
     * 发送渠道(可选值:EMAIL,MOBILE)
     */
    @SerializedName("channel")
    private BindingChannel channel;

    /**
     * 订阅类型(可选值:DEPOSIT_ON,WITHDRAWAL_ON)
     */
    @SerializedName("subscribe_type")
    private SubscriptionStatus.SubscribeType subscribeType;

    /**
     * 构造函数，用于设置绑定资产的GUID、发送渠道和订阅类型。
     *
     * @param bindingAssetGuid 绑定资产的GUID。
     * @param channel          发送渠道，可选值包括EMAIL和MOBILE。
     * @param subscribeType    订阅类型。
     */
    public AssetBindingRequest(String bindingAssetGuid, BindingChannel channel, SubscriptionStatus.SubscribeType subscribeType) {
        this.bindingAssetGuid = bindingAssetGuid;
        this.channel = channel;
        this.subscribeType = subscribeType;
    }

    /**
     * Gson writes these constants by their names, EMAIL or MOBILE, since no constant carries its
     * own serialized name.
     */
    public enum BindingChannel {
        EMAIL, MOBILE
    }

}
