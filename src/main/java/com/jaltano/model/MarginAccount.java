package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One margin market account (acct/v1/me/margin/summary_accounts, acct/v1/me/margin/accounts): the
 * market, its leverage, risk rate and liquidation price, and the base and quote sides. It is
 * Serializable because the loan screens pass it as the "margin_account" extra.
 */
public class MarginAccount implements Serializable {
    @SerializedName("market_uuid")
    private String marketUuid;

    @SerializedName("market_name")
    private String name;

    @SerializedName("leverage")
    private String leverage;

    @SerializedName("risk_rate")
    private String riskRate;

    @SerializedName("liquidation_price")
    private String liquidationPrice;

    @SerializedName("estimated_btc")
    private String estimatedBtc;

    @SerializedName("base")
    private Side base;

    @SerializedName("quote")
    private Side quote;

    public String getMarketUuid() {
        return marketUuid;
    }

    /** The market name, e.g. "BTC-USDT". */
    public String getName() {
        return name;
    }

    /** The base side's asset. */
    public SideAsset getBaseAsset() {
        return base == null ? null : base.getAsset();
    }

    public String getLeverage() {
        return leverage;
    }

    public String getRiskRate() {
        return riskRate;
    }

    public String getLiquidationPrice() {
        return liquidationPrice;
    }

    public String getEstimatedBtc() {
        return estimatedBtc;
    }

    public Side getBase() {
        return base;
    }

    public Side getQuote() {
        return quote;
    }

    /**
     * One side (base or quote asset) of a margin account. Amounts are the server's decimal strings.
     */
    public static class Side implements Serializable {
        @SerializedName("asset")
        private SideAsset asset;

        @SerializedName("balance")
        private String balance;

        @SerializedName("locked_balance")
        private String lockedBalance;

        @SerializedName("loan_balance")
        private String loanBalance;

        @SerializedName("interest")
        private String interest;

        @SerializedName("risk_state")
        private LoanOverview.RiskState riskState;

        public SideAsset getAsset() {
            return asset;
        }

        public String getBalance() {
            return balance;
        }

        public String getLockedBalance() {
            return lockedBalance;
        }

        public String getLoanBalance() {
            return loanBalance;
        }

        public String getInterest() {
            return interest;
        }

        public LoanOverview.RiskState getRiskState() {
            return riskState;
        }
    }

    /**
     * The asset of one side: uuid, symbol and the number of decimals its amounts are shown with.
     */
    public static class SideAsset implements Serializable {
        @SerializedName("uuid")
        private String uuid;

        @SerializedName("symbol")
        private String symbol;

        @SerializedName("scale")
        private int scale;

        public String getUuid() {
            return uuid;
        }

        public String getSymbol() {
            return symbol;
        }

        public int getScale() {
            return scale;
        }
    }
}
