/*
 * Holds the outcome of one change: its guid, its state, and the base, quote and share-ratio deltas
 * as strings, all filled by Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 买卖的币种相关情况实体类
 */
public class TradeDelta {

    /**
     * 数量变化
     */
    @SerializedName("delta_base_amount")
    private String deltaBaseAmount;

    /**
     * 计价币数量变化
     */
    @SerializedName("delta_quote_amount")
    private String deltaQuoteAmount;

    /**
     * 状态
     */
    @SerializedName("state")
    private DeltaState state;

    /**
     * 唯一id
     */
    @SerializedName("guid")
    private String guid;

    /**
     * 份额比率变化
     */
    @SerializedName("delta_share_ratio")
    private String deltaShareRatio;

    /**
     * Gson can use this no-argument constructor, and the fields stay null until filled.
     */
    public TradeDelta() {
        //do nothing
    }

    public String getDeltaBaseAmount() {
        return deltaBaseAmount;
    }

    public String getDeltaQuoteAmount() {
        return deltaQuoteAmount;
    }

    public DeltaState getState() {
        return state;
    }

    public String getGuid() {
        return guid;
    }

    public String getDeltaShareRatio() {
        return deltaShareRatio;
    }

    /**
     * Gson maps the state by exact constant name, and an unlisted state deserializes as null, so
     * callers need to handle a null state.
     */
    public enum DeltaState {
        PENDING, TRANSFERRED, FAILED, REFUNDED, SUCCESS
    }

}
