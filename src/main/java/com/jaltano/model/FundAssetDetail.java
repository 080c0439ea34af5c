/*
 * Models one asset record parsed by Gson: time, symbol, resulting balance, balance change, memo
 * and two enum classifiers. Balance and delta stay strings, so parse them with a decimal type to
 * keep exact values. toString prints every field.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FundAssetDetail {

    @SerializedName("time")
    private Date time;

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("balance")
    private String balance;

    @SerializedName("delta_balance")
    private String deltaBalance;

    @SerializedName("memo")
    private String memo;

    /**
     * Gson matches enum constants by exact name, so a kind string not listed below deserializes to
     * null rather than UNKNOWN. Callers must handle both.
     */
    @SerializedName("kind")
    private Kind kind;

    /**
     * Category follows the same rule as kind: an unlisted name yields null, not UNKNOWN. A new
     * category value in the JSON is only recognised once a matching constant is added here.
     */
    @SerializedName("category")
    private Category category;

    public Date getTime() {
        return time;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getBalance() {
        return balance;
    }

    public String getDeltaBalance() {
        return deltaBalance;
    }

    public String getMemo() {
        return memo;
    }

    public Kind getKind() {
        return kind;
    }

    public Category getCategory() {
        return category;
    }

    public enum Kind {
        UNKNOWN,
        INIT,
        ALL,
        DEPOSIT,
        TRADEIN,
        TRANSFERIN,
        REWARD,
        OTHERIN,
        WITHDRAWAL,
        TRADEOUT,
        TRANSFEROUT,
        EVENT,
        OTHEROUT,
        EXCHANGE,
        COMMISSIONREWARD
    }

    public enum Category {
        UNKNOWN,
        INIT,
        TRADE,
        VOTE,
        COUNTER,
        OTC,
        COFFER,
        POS,
        EVENT,
        REDPACKET,
        ANGELONE,
        CREDIT,
        TRADEFEE,
        TOKEN_EXCHANGE,
        MIXIN,
        OTHER,
        MARGIN,
        CONTRACT,
        VIPER,
        FLASH_EXCHANGE,
        TOKEN_REBASE,
        NSPOT,
        FLOW_MINE,
        FLOW_MINE_PROFIT,
        CHILD_FUND,
        PARENT_FUND,
        COMMISSION_REWARD,
        ONE_EXCHANGE,
    }

    @Override
    public String toString() {
        return "XNAssetDetail{" +
                "time=" + time +
                ", symbol='" + symbol + '\'' +
                ", balance='" + balance + '\'' +
                ", delta_balance='" + deltaBalance + '\'' +
                ", memo='" + memo + '\'' +
                ", kind=" + kind +
                ", category=" + category +
                '}';
    }
}
