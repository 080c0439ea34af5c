/*
 * Holds one spot account ledger entry as read by Gson: the symbol, balance and change as strings,
 * the kind of movement and its time. The symbol has no getter and appears only in toString.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SpotAssetDetail {

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("balance")
    private String balance;

    @SerializedName("delta_balance")
    private String deltaBalance;

    @SerializedName("kind")
    private SpotAssetKind kind;

    @SerializedName("time")
    private Date time;

    public SpotAssetDetail() {
    }

    public String getBalance() {
        return balance;
    }

    public String getDeltaBalance() {
        return deltaBalance;
    }

    public SpotAssetKind getKind() {
        return kind;
    }

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "SpotAssetDetail{" +
                "symbol='" + symbol + '\'' +
                ", balance='" + balance + '\'' +
                ", delta_balance='" + deltaBalance + '\'' +
                ", kind=" + kind +
                ", time=" + time +
                '}';
    }

    /**
     * Gson matches the kind value to these constants by exact name, and a kind not listed here
     * deserializes as null.
     */
    public enum SpotAssetKind{
        TRANSFERIN,TRANSFEROUT,TRADE,COMMISSION,ALL,DEPOSIT,WITHDRAWAL,ONEEXCHANGE,LIQUIDITYIN,LIQUIDITYOUT,LIQUIDITYPLATREWARD
    }
}
