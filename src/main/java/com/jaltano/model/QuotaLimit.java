/*
 * Quota figures read by Gson with every amount kept as a string: remaining and total quota,
 * remaining quota over 24 hours, and 24-hour OTC inflow, contract profit and withdrawn amounts,
 * the first two of those measured in the quote asset.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class QuotaLimit {
    @SerializedName("remaining")
    private String remaining;
    @SerializedName("total")
    private String total;
    /**
     * Boxed Boolean, so a missing key gives null rather than false, and unboxing it into a boolean
     * without a null check throws NullPointerException.
     */
    @SerializedName("skip_remaining_check")
    private Boolean skipRemainingCheck;
    @SerializedName("remaining_quota_in_24h")
    private String remainingQuotaIn24h;
    @SerializedName("otc_inflow_amount_24h_in_quote_asset")
    private String otcInflowAmount24hInQuoteAsset;
    @SerializedName("contract_profit_amount_24h_in_quote_asset")
    private String contractProfitAmount24hInQuoteAsset;
    @SerializedName("withdrawn_amount_in_24h")
    private String withdrawnAmountIn24h;

    public String getRemaining() {
        return remaining;
    }

    public String getTotal() {
        return total;
    }

    public Boolean getSkipRemainingCheck() {
        return skipRemainingCheck;
    }

    public String getRemainingQuotaIn24h() {
        return remainingQuotaIn24h;
    }

    public String getOtcInflowAmount24hInQuoteAsset() {
        return otcInflowAmount24hInQuoteAsset;
    }

    public String getContractProfitAmount24hInQuoteAsset() {
        return contractProfitAmount24hInQuoteAsset;
    }

    public String getWithdrawnAmountIn24h() {
        return withdrawnAmountIn24h;
    }

}
