/*
 * Holds one line of a loan account's history as read from JSON: time, market, asset, scale,
 * amount, balance, and two enums classifying the entry. Amounts stay as strings; scale is an int,
 * so an absent value reads as 0. toString prints every field.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class LoanHistoryDetail implements Serializable {
    @SerializedName("time")
    private Date time;

    @SerializedName("market_name")
    private String marketName;
    @SerializedName("asset_symbol")
    private String assetSymbol;
    @SerializedName("scale")
    private int scale;
    @SerializedName("amount")
    private String amount;
    @SerializedName("balance")
    private String balance;

    /**
     * Kind and memo are parsed independently; either is null when its JSON text names no constant.
     */
    @SerializedName("kind")
    private LoanHistoryKind kind;

    @SerializedName("memo")
    private LoanHistoryMemo memo;

    public Date getTime() {
        return time;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public int getScale() {
        return scale;
    }

    public String getAmount() {
        return amount;
    }

    public String getBalance() {
        return balance;
    }

    public LoanHistoryKind getKind() {
        return kind;
    }

    public LoanHistoryMemo getMemo() {
        return memo;
    }

    /**
     * Labels itself LoanHistoryDetailBean and prints memo in quotes even though it is an enum, so
     * a missing memo shows as 'null'.
     */
    @Override
    public String toString() {
        return "LoanHistoryDetailBean{" +
                "time=" + time +
                ", marketName='" + marketName + '\'' +
                ", assetSymbol='" + assetSymbol + '\'' +
                ", scale=" + scale +
                ", amount='" + amount + '\'' +
                ", balance='" + balance + '\'' +
                ", kind=" + kind +
                ", memo='" + memo + '\'' +
                '}';
    }

    /**
     * Constant names are matched to the JSON text exactly, including case.
     */
    public enum LoanHistoryKind {
        Initialize,
        TransferIn,
        TransferOut,
        TradeIn,
        TradeOut,
        Loan,
        RepayPrincipal,
        RepayInterest,
        ForceInterest,
        ForceLiquidation,
        ForceLiquidationFee,
        AutoInterest,

        Commission,
    }

    /**
     * Unlike kind, these constants are upper snake case, so the memo text must use that form to
     * parse.
     */
    public enum LoanHistoryMemo {
        DEFAULT,
        COMMISSION,
        TRANSFER_IN,
        TRANSFER_OUT,
        COFFER_IN,
        COFFER_OUT,
        CONTRACT_IN,
        CONTRACT_OUT,
        OTC_IN,
        OTC_OUT,
        FUNDING_IN,
        FUNDING_OUT,
        TRADE_REFER,
        ORDER_REFER,
        LIQUIDATION_FEE,
        LOAN_REPAY_PRINCIPAL,
        LOAN_REPAY_INTEREST,
        LOAN_IN,
        MARGIN_IN,
        MARGIN_OUT,
        SPOT_IN,
        SPOT_OUT,
    }
}
