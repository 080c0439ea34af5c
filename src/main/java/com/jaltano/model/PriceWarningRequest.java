/*
 * Carries a new price alert. The asset pair is identified by asset_pair_uuid, and the direction
 * and remind mode reuse PriceWarning's enums, which Gson writes by constant name. The constructor
 * sets all four fields at once.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 价格预警请求实体类
 */
public class PriceWarningRequest {

    /**
     * 资产对id
     */
    @SerializedName("asset_pair_uuid")
    private String assetPairUuid;

    /**
     * 价格
     */
    @SerializedName("price")
    private String price;

    /**
     * 方向
     */
    @SerializedName("type")
    private PriceWarning.WarningDirection type;

    /**
     * 提醒模式
     */
    @SerializedName("remind")
    private PriceWarning.RemindMode remind;

    public PriceWarningRequest(String assetPairUuid, String price, PriceWarning.WarningDirection type, PriceWarning.RemindMode remind) {
        this.assetPairUuid = assetPairUuid;
        this.price = price;
        this.type = type;
        this.remind = remind;
    }
}
