/*
 * Holds one trading order as read from JSON: amounts and prices as decimal text, insert and update
 * times as Dates, the asset pair, and enums for side, state, type, bu and operator. toString lists
 * most fields but leaves out type, business and operator.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Order {
    @SerializedName("amount")
    private String amount;
    @SerializedName("avg_deal_price")
    private String avgDealPrice;
    @SerializedName("filled_amount")
    private String filledAmount;
    @SerializedName("id")
    private String orderId;
    @SerializedName("inserted_at")
    private Date insertedAt;
    @SerializedName("price")
    private String price;
    @SerializedName("stop_price")
    private String stopPrice;
    @SerializedName("side")
    private OrderSide side;
    @SerializedName("state")
    private OrderState state;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("asset_pair")
    private AssetPair assetPair;
    @SerializedName("type")
    private OrderType type;
    /**
     * Maps the short JSON key bu.
     */
    @SerializedName("bu")
    private OrderBusiness business;
    @SerializedName("operator")
    private OrderOperator operator;

    /**
     * Gives Gson an ordinary no-argument constructor to create the object before it fills the
     * fields by reflection.
     */
    public Order() {
    }

    public String getAmount() {
        return amount;
    }

    public String getAvgDealPrice() {
        return avgDealPrice;
    }

    public String getFilledAmount() {
        return filledAmount;
    }

    public String getOrderId() {
        return orderId;
    }

    public Date getInsertedAt() {
        return insertedAt;
    }

    public String getPrice() {
        return price;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public OrderSide getSide() {
        return side;
    }

    public OrderState getState() {
        return state;
    }

    public AssetPair getAssetPair() {
        return assetPair;
    }

    public OrderType getType() {
        return type;
    }

    public OrderBusiness getBusiness() {
        return business;
    }

    public OrderOperator getOperator() {
        return operator;
    }

    /**
     * Starts with a newline and nests the asset pair's own toString.
     */
    @Override
    public String toString() {
        return "\n" +
                "class Order {\n" +
                "  amount: " + amount + "\n" +
                "  avgDealPrice: " + avgDealPrice + "\n" +
                "  filledAmount: " + filledAmount + "\n" +
                "  id: " + orderId + "\n" +
                "  insertedAt: " + insertedAt + "\n" +
                "  price: " + price + "\n" +
                "  stopPrice: " + stopPrice + "\n" +
                "  side: " + side + "\n" +
                "  state: " + state + "\n" +
                "  updatedAt: " + updatedAt + "\n" +
                "  assetPair: " + assetPair + "\n" +
                "}\n";
    }

    /**
     * Each enum here matches JSON text exactly; a value not listed parses as null, so code
     * switching on these must allow for null.
     */
    public enum OrderState {
        CANCELLED,
        FILLED,
        PENDING,
        CLOSED,
        FIRED,
        OPENING,
        REJECTED
    }

    public enum OrderType {
        LIMIT,
        MARKET,
        STOP_LIMIT,
        STOP_MARKET
    }

    public enum OrderBusiness {
        SPOT,
        MARGIN
    }

    public enum OrderOperator {
        LTE,
        GTE
    }
}
