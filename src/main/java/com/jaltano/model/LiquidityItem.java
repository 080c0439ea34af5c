package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The user's position in one liquidity pool (xn/v1/me/liquidities[/{market_uuid}]): the share of the
 * pool, the amounts provided of both assets, their value in USDT, principal and earnings, the APR with
 * its extra reward assets, and the rewards not yet claimed. Serializable because the pool screen hands
 * it to the remove screen as the "myLiquidity" extra.
 */
public class LiquidityItem implements Serializable {
    @SerializedName("market_uuid")
    private String marketUuid;

    @SerializedName("market_name")
    private String marketName;

    @SerializedName("base_asset")
    private PoolAsset baseAsset;

    @SerializedName("quote_asset")
    private PoolAsset quoteAsset;

    @SerializedName("share")
    private String share;

    @SerializedName("total_share")
    private String totalShare;

    @SerializedName("base_share")
    private String baseShare;

    @SerializedName("quote_share")
    private String quoteShare;

    @SerializedName("base_amount")
    private String baseAmount;

    @SerializedName("quote_amount")
    private String quoteAmount;

    @SerializedName("base_provided")
    private String baseProvided;

    @SerializedName("quote_provided")
    private String quoteProvided;

    @SerializedName("total_provided")
    private String totalProvided;

    @SerializedName("base_scale")
    private int baseScale;

    @SerializedName("quote_scale")
    private int quoteScale;

    @SerializedName("base_precision")
    private int basePrecision;

    @SerializedName("quote_precision")
    private int quotePrecision;

    @SerializedName("total_value")
    private String totalValue;

    @SerializedName("principal")
    private String principal;

    @SerializedName("earnings")
    private String earnings;

    @SerializedName("base_reward")
    private String baseReward;

    @SerializedName("quote_reward")
    private String quoteReward;

    @SerializedName("total_apr")
    private String totalApr;

    @SerializedName("apr_rewards")
    private List<PlatYield> aprRewards;

    @SerializedName("plat_yields")
    private List<PlatYield> platYields;

    @SerializedName("unclaimed_rewards")
    private List<PlatYield> unclaimedRewards;

    public String getMarketUuid() {
        return marketUuid;
    }

    public String getMarketName() {
        return marketName;
    }

    public PoolAsset getBaseAsset() {
        return baseAsset;
    }

    public PoolAsset getQuoteAsset() {
        return quoteAsset;
    }

    public String getShare() {
        return share;
    }

    public String getTotalShare() {
        return totalShare;
    }

    public String getBaseShare() {
        return baseShare;
    }

    public String getQuoteShare() {
        return quoteShare;
    }

    public String getBaseAmount() {
        return baseAmount;
    }

    public String getQuoteAmount() {
        return quoteAmount;
    }

    public String getBaseProvided() {
        return baseProvided;
    }

    public String getQuoteProvided() {
        return quoteProvided;
    }

    public String getTotalProvided() {
        return totalProvided;
    }

    public int getBaseScale() {
        return baseScale;
    }

    public int getQuoteScale() {
        return quoteScale;
    }

    public int getBasePrecision() {
        return basePrecision;
    }

    public int getQuotePrecision() {
        return quotePrecision;
    }

    public String getTotalValue() {
        return totalValue;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getEarnings() {
        return earnings;
    }

    public String getBaseReward() {
        return baseReward;
    }

    public String getQuoteReward() {
        return quoteReward;
    }

    public String getTotalApr() {
        return totalApr;
    }

    public List<PlatYield> getAprRewards() {
        return aprRewards;
    }

    public List<PlatYield> getPlatYields() {
        return platYields;
    }

    public List<PlatYield> getUnclaimedRewards() {
        return unclaimedRewards;
    }

    /** The pool's market uuid. */
    public String getUuid() {
        return marketUuid;
    }

    /** The pool's market name, e.g. "BTC-USDT". */
    public String getPairName() {
        return marketName;
    }

    /**
     * One asset of the pool: symbol and logo (also read as code and icon url).
     */
    public static class PoolAsset implements Serializable {
        @SerializedName("uuid")
        private String uuid;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("logo")
        private String logo;

        public String getUuid() {
            return uuid;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getLogo() {
            return logo;
        }

        public String getCode() {
            return symbol;
        }

        public String getIconUrl() {
            return logo;
        }
    }
}
