package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST xn/v1/me/liquidity/remove: the market, the share of the position to take out (a
 * decimal string between 0 and 1), a request id, and the asset PIN token when one was entered.
 */
public class LiquidityRemoveInput {
    @SerializedName("market_uuid")
    private final String marketUuid;

    @SerializedName("ratio")
    private final String ratio;

    @SerializedName("request_id")
    private final String requestId;

    @SerializedName("asset_pin_token")
    private final String assetPinToken;

    public LiquidityRemoveInput(String marketUuid, String ratio, String requestId, String assetPinToken) {
        this.marketUuid = marketUuid;
        this.ratio = ratio;
        this.requestId = requestId;
        this.assetPinToken = assetPinToken;
    }
}
