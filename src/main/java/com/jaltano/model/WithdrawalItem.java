/*
 * One withdrawal record as Gson reads it: the asset, target address, amount and fee as text,
 * state, transaction id, explorer link, note and insert time. state is matched to WithdrawalState
 * by constant name, so the JSON must hold an exact name such as PENDING; with Gson's default enum
 * handling an unknown name reads as null.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class WithdrawalItem {

    @SerializedName("id")
    private String id;

    @SerializedName("asset")
    private WalletAsset asset;

    @SerializedName("target_address")
    private String targetAddress;

    @SerializedName("amount")
    private String amount;

    @SerializedName("state")
    private WithdrawalState state;

    @SerializedName("explorer_url")
    private String explorerUrl;

    @SerializedName("txid")
    private String txid;

    /**
     * Boxed Boolean, so a missing is_internal yields null, and unboxing it without a check throws
     * NullPointerException.
     */
    @SerializedName("is_internal")
    private Boolean internal;

    @SerializedName("note")
    private String note;

    @SerializedName("inserted_at")
    private Date insertedAt;

    @SerializedName("fee")
    private String fee;

    /**
     * The fee is text with its own asset symbol, kept apart from the asset field.
     */
    @SerializedName("fee_asset_symbol")
    private String feeAssetSymbol;

    public String getId() {
        return id;
    }

    public WalletAsset getAsset() {
        return asset;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public String getAmount() {
        return amount;
    }

    public WithdrawalState getState() {
        return state;
    }

    public String getExplorerUrl() {
        return explorerUrl;
    }

    public String getTxid() {
        return txid;
    }

    public Boolean getInternal() {
        return internal;
    }

    public String getNote() {
        return note;
    }

    public Date getInsertedAt() {
        return insertedAt;
    }

    public String getFee() {
        return fee;
    }

    public String getFeeAssetSymbol() {
        return feeAssetSymbol;
    }

    public enum WithdrawalState {
        COMPLETED, PENDING, WITHHOLD, CANCELLED, FAILED
    }

    /**
     * Prints the asset through WalletAsset.toString.
     */
    @Override
    public String toString() {
        return "class WithdrawalItem {\n  id: " + id + "\n  asset: " + asset + "\n  targetAddress: " + targetAddress
                + "\n  amount: " + amount + "\n  state: " + state + "\n  explorerUrl: " + explorerUrl
                + "\n  txid: " + txid + "\n  internal: " + internal + "\n  note: " + note
                + "\n  insertedAt: " + insertedAt + "\n  fee: " + fee + "\n  feeAssetSymbol: " + feeAssetSymbol + "\n}\n";
    }

    /**
     * Seven kinds of withdrawal; no field in this class holds one.
     */
    public enum WithdrawalType {
        ON_CHAIN, OFF_CHAIN, INTERNAL, TRANSFER, POS, MIXIN, CREDIT_EXCHANGE
    }
    
}
