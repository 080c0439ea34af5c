/*
 * Holds one contract-account ledger entry read from JSON: currency, user id, two balance figures,
 * an entry type, a time, an amount, ids and a meta object with caller and type strings. Only type,
 * time, meta, balances and amount have getters. The other fields are read only by toString.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class ContractAssetDetail implements Serializable{


    @SerializedName("currency")
    private String currency;
    @SerializedName("userId")
    private String userId;
    /**
     * These numbers are floats, so values from JSON keep about seven significant digits. For
     * example, 1234567.89 is stored as 1234567.875 and prints as 1234567.9.
     */
    @SerializedName("oldBalances")
    private float oldBalances;
    @SerializedName("type")
    private ContractAssetType type;
    @SerializedName("time")
    private Date time;
    @SerializedName("meta")
    private ContractAssetMeta meta;
    @SerializedName("balances")
    private float balances;
    @SerializedName("id")
    private String id;
    /**
     * Primitive int, so a missing readableId reads as 0.
     */
    @SerializedName("readableId")
    private int readableId;
    @SerializedName("amount")
    private float amount;



    public ContractAssetType getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public ContractAssetMeta getMeta() {
        return meta;
    }

    public float getBalances() {
        return balances;
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "ContractAssetDetail{" +
                "currency='" + currency + '\'' +
                ", userId='" + userId + '\'' +
                ", oldBalances=" + oldBalances +
                ", type=" + type +
                ", time=" + time +
                ", meta=" + meta +
                ", balances=" + balances +
                ", id='" + id + '\'' +
                ", readableId=" + readableId +
                ", amount=" + amount +
                '}';
    }


    /**
     * A missing or JSON-null type leaves getType null, so code that switches on it must handle
     * null first.
     */
    public enum ContractAssetType{    //资产类型
        REALIZED_PNL,//已实现盈亏
        TRADING_FEE,//交易费
        FUNDING_FEE,//资金费
        TRANSFER,
        AFFILIATE_PAYOUT,
        COMMISSION_PAYOUT//佣金
    }


    /**
     * Unlike the outer record, meta keeps its type as a plain String, so any value passes through
     * without being checked against an enum.
     */
    public static class ContractAssetMeta {

        @SerializedName("caller")
        private String caller;
        @SerializedName("type")
        private String type;

        public String getCaller() {
            return caller;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Meta{" +
                    "caller='" + caller + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }


}
