package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST xn/v1/me/liquidity: the market, the base and quote amounts put into its pool, a
 * request id that makes a resubmission distinct, and the encrypted asset PIN (empty until one was
 * asked for).
 */
public class AddLiquidityBody {
    @SerializedName("market_uuid")
    private final String marketUuid;

    @SerializedName("base_amount")
    private final String baseAmount;

    @SerializedName("quote_amount")
    private final String quoteAmount;

    @SerializedName("request_id")
    private final String requestId;

    @SerializedName("asset_pin")
    private final String assetPin;

    public AddLiquidityBody(String marketUuid, String baseAmount, String quoteAmount, String requestId, String assetPin) {
        this.marketUuid = marketUuid;
        this.baseAmount = baseAmount;
        this.quoteAmount = quoteAmount;
        this.requestId = requestId;
        this.assetPin = assetPin;
    }
}
