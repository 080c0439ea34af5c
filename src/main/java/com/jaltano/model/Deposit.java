/*
 * Read-only view of one deposit record as parsed by Gson, with amount kept as a string and state,
 * kind and target account mapped onto enums. Gson fills the fields directly, so each getter
 * returns whatever the JSON held, and null for any key that was absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Deposit {

    @SerializedName("id")
    private String id;

    @SerializedName("amount")
    private String amount;

    @SerializedName("asset")
    private WalletAsset asset;

    /**
     * Boxed, so a missing confirms key stays null rather than reading as zero.
     */
    @SerializedName("confirms")
    private Integer confirms;

    @SerializedName("txid")
    private String txid;

    @SerializedName("explore_url")
    private String exploreUrl;

    /**
     * java.util.Date is mutable and getInsertedAt returns this same object, so changing the
     * returned date changes this deposit.
     */
    @SerializedName("inserted_at")
    private Date insertedAt;

    /**
     * kind has no getter, so it is read only through toString.
     */
    @SerializedName("kind")
    private DepositKind kind;

    @SerializedName("is_internal")
    private Boolean internal;

    @SerializedName("note")
    private String note;

    @SerializedName("state")
    private DepositState state;

    @SerializedName("target_account")
    private AccountTypeHolder.AccountType targetAccount;

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public WalletAsset getAsset() {
        return asset;
    }

    public Integer getConfirms() {
        return confirms;
    }

    public String getTxid() {
        return txid;
    }

    public String getExploreUrl() {
        return exploreUrl;
    }

    public Date getInsertedAt() {
        return insertedAt;
    }

    public Boolean getInternal() {
        return internal;
    }

    public String getNote() {
        return note;
    }

    public DepositState getState() {
        return state;
    }

    public AccountTypeHolder.AccountType getTargetAccount() {
        return targetAccount;
    }

    @Override
    public String toString() {
        // Prints every field, one per line, with the nested asset shown by its own toString.
        return "\n" + "class Deposit {\n" + "  id: " + id + "\n" + "  amount: " + amount + "\n" + "  asset: " + asset
                + "\n" + "  confirms: " + confirms + "\n" + "  txid: " + txid + "\n" + "  exploreUrl: " + exploreUrl
                + "\n" + "  insertedAt: " + insertedAt + "\n" + "  kind: " + kind + "\n" + "  internal: " + internal
                + "\n" + "  note: " + note + "\n" + "  state: " + state + "\n" + "  targetAccount: " + targetAccount
                + "\n" + "}\n";
    }

    /**
     * Gson reads a JSON value that matches no constant here as null, so getState can return null
     * even when the key is present.
     */
    public enum DepositState {
        COMPLETED, PENDING, WITHHOLD, CANCELLED, FAILED
    }

    public enum DepositKind {
        AIRDROP,
        BIG_HOLDER_DIVIDEND,
        DEFAULT,
        EOSC_TO_EOS,
        EQUALLY_AIRDROP,
        INTERNAL,
        ONE_HOLDER_DIVIDEND,
        REFERRAL_MINING,
        SINGLE_CUSTOMER,
        SNAPSHOTTED_AIRDROP,
        TRADE_MINING
    }

    public enum DepositSource {
        DEFAULT,
        TRANSFER,
        POS,
        MIXIN,
        VOTE,
        CREDIT_EXCHANGE
    }
}
