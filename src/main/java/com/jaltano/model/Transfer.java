/*
 * Holds one transfer as read from JSON: ids, amount as text, memo, trace id, three timestamps, the
 * bound asset with its balance, and enums for direction and state. Setters for id, amount, bound
 * asset and direction let callers fill or adjust an instance locally; the other fields are set
 * only by Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Transfer implements Serializable {
    @SerializedName("id")
    private String transferId;

    @SerializedName("mixin_recipient_id")
    private String mixinRecipientId;

    @SerializedName("mixin_asset_id")
    private String mixinAssetId;

    @SerializedName("amount")
    private String amount;

    @SerializedName("memo")
    private String memo;

    @SerializedName("trace_id")
    private String traceId;

    @SerializedName("started_at")
    private Date startedAt;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("completed_at")
    private Date completedAt;

    /**
     * The nested binding_mixin_asset object is read with BindingAssetBalance's key mapping.
     */
    @SerializedName("binding_mixin_asset")
    private BindingAssetBalance bindingMixinAsset;

    @SerializedName("direction")
    private TransferDirection direction;

    @SerializedName("state")
    private TransferState state;

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getTransferId() {
        return transferId;
    }

    public String getMixinRecipientId() {
        return mixinRecipientId;
    }

    public String getMixinAssetId() {
        return mixinAssetId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public String getMemo() {
        return memo;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public BindingAssetBalance getBindingMixinAsset() {
        return bindingMixinAsset;
    }

    public void setBindingMixinAsset(BindingAssetBalance bindingMixinAsset) {
        this.bindingMixinAsset = bindingMixinAsset;
    }

    public void setDirection(TransferDirection direction) {
        this.direction = direction;
    }

    public TransferDirection getDirection() {
        return direction;
    }

    public TransferState getState() {
        return state;
    }

    /**
     * Gson leaves state or direction null for text outside these constants.
     */
    public enum TransferState {
        PENDING,
        CREATED,
        CONFIRMED,
        FAILED;
    }

    public enum TransferDirection {
        IN,
        OUT;
    }

}
