/*
 * Holds a price alert as read by Gson: its numeric id and customer id, the price as a string, the
 * asset pair name, whether it fires on a rise or a fall, and whether it reminds once or
 * repeatedly.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class PriceWarning {

    @SerializedName("id")
    private int id;
    @SerializedName("customer_id")
    private int customerId;
    @SerializedName("price")
    private String price;
    @SerializedName("type")
    private WarningDirection type;
    @SerializedName("remind")
    private RemindMode remind;
    @SerializedName("asset_pair_name")
    private String assetPairName;

    public int getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public WarningDirection getType() {
        return type;
    }

    public RemindMode getRemind() {
        return remind;
    }

    public String getAssetPairName() {
        return assetPairName;
    }

    /**
     * The asset pair name is labelled assetPairUuid in this output, although it is read from
     * asset_pair_name.
     */
    @Override
    public String toString() {
        return "PriceWarning{" +
                "id=" + id +
                ", customerId=" + customerId +
                ", price='" + price + '\'' +
                ", type=" + type +
                ", remind=" + remind +
                ", assetPairUuid='" + assetPairName + '\'' +
                '}';
    }

    public enum WarningDirection {
        RISE, FALL
    }

    public enum RemindMode {

        ONCE, REPEAT
    }
}
