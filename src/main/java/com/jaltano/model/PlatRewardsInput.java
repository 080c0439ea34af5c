package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST xn/v1/me/liquidities/plat_rewards: the market whose platform rewards are asked for.
 */
public class PlatRewardsInput {

    @SerializedName("market_uuid")
    private final String marketUuid;

    public PlatRewardsInput(String marketUuid) {
        this.marketUuid = marketUuid;
    }

    public String getMarketUuid() {
        return marketUuid;
    }
}
