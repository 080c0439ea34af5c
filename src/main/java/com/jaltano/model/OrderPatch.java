/*
 * Represents an order whose fourteen fields are set once, at construction, through
 * OrderPatchBuilder. The constructor is private, so callers chain the builder's setters and call
 * build, which copies every builder field into a new instance. With no setters, changing an order
 * means building a new one. equals, hashCode and toString all cover the same fourteen fields, so
 * equal objects have equal hashes and print alike.
 */
package com.jaltano.model;

import java.util.Date;
import java.util.Objects;

/**
 * 订单实体类
 */
public class OrderPatch {

    /**
     * Amounts and prices stay as strings exactly as supplied; nothing in this class parses or
     * validates them.
     */
    private String id;
    private String price;
    private String stopPrice;
    private String amount;
    private String assetPairName;
    private OrderSide side;
    private OrderState state;
    private OrderType type;
    private String filledAmount;
    private String filledFees;
    private String avgDealPrice;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Holds the trigger-price comparison, LTE or GTE; it stays null unless setOperator was called
     * on the builder.
     */
    private PriceCondition operator;

    /**
     * Copies every builder field. A builder field that was never set stays null here, so any of
     * these getters can return null.
     */
    private OrderPatch(OrderPatchBuilder builder){
        this.id=builder.id;
        this.price=builder.price;
        this.stopPrice=builder.stopPrice;
        this.amount=builder.amount;
        this.assetPairName=builder.assetPairName;
        this.side=builder.side;
        this.state=builder.state;
        this.type=builder.type;
        this.filledAmount=builder.filledAmount;
        this.filledFees=builder.filledFees;
        this.avgDealPrice=builder.avgDealPrice;
        this.createdAt=builder.createdAt;
        this.updatedAt=builder.updatedAt;
        this.operator=builder.operator;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public String getAmount() {
        return amount;
    }

    public OrderSide getSide() {
        return side;
    }

    public OrderState getState() {
        return state;
    }

    public OrderType getType() {
        return type;
    }

    public String getFilledAmount() {
        return filledAmount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public OrderPatch.PriceCondition getOperator() {
        return operator;
    }

    /**
     * Two orders are equal only when they have exactly the same class and all fourteen fields
     * match, with null equal to null through Objects.equals. A field added to the class must be
     * added here and to hashCode together to keep the equals and hashCode contract.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderPatch that = (OrderPatch) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(price, that.price) &&
                Objects.equals(stopPrice, that.stopPrice) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(assetPairName, that.assetPairName) &&
                Objects.equals(side, that.side) &&
                Objects.equals(state, that.state) &&
                Objects.equals(type, that.type) &&
                Objects.equals(filledAmount, that.filledAmount) &&
                Objects.equals(filledFees, that.filledFees) &&
                Objects.equals(avgDealPrice, that.avgDealPrice) &&
                Objects.equals(createdAt, that.createdAt) &&
                Objects.equals(updatedAt, that.updatedAt) &&
                Objects.equals(operator, that.operator);
    }

    /**
     * Hashes the same fourteen fields that equals compares, so equal orders always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, price, stopPrice, amount, assetPairName, side, state, type, filledAmount, filledFees, avgDealPrice, createdAt, updatedAt, operator);
    }

    /**
     * Prints one field per line inside a class block. Each value goes through formatValue so that
     * values spanning several lines stay indented under their field.
     */
    @Override
    public String toString() {
        return "\n" +
                "class OrderPatch {\n" +
                "    id: " + formatValue(id) + "\n" +
                "    price: " + formatValue(price) + "\n" +
                "    stopPrice: " + formatValue(stopPrice) + "\n" +
                "    amount: " + formatValue(amount) + "\n" +
                "    assetPairName: " + formatValue(assetPairName) + "\n" +
                "    side: " + formatValue(side) + "\n" +
                "    state: " + formatValue(state) + "\n" +
                "    type: " + formatValue(type) + "\n" +
                "    filledAmount: " + formatValue(filledAmount) + "\n" +
                "    filledFees: " + formatValue(filledFees) + "\n" +
                "    avgDealPrice: " + formatValue(avgDealPrice) + "\n" +
                "    createdAt: " + formatValue(createdAt) + "\n" +
                "    updatedAt: " + formatValue(updatedAt) + "\n" +
                "    operator: " + formatValue(operator) + "\n" +
                "}";
    }

    /**
     * Prints null as the text null and indents every line break in a value's text by four spaces;
     * for example, a value printing as "a\nb" becomes "a\n    b".
     */
    private String formatValue(Object value) {
        if(value == null) {
            return "null";
        }
        return value.toString().replace("\n", "\n    ");
    }

    public enum OrderSide {
        BID, ASK;
    }

    /**
     * The order's state takes one of five values, and nothing in this class checks that one state
     * follows another.
     */
    public enum OrderState {
        PENDING, FILLED, CANCELLED, FIRED, REJECTED;
    }

    /**
     * The builder does not check that stopPrice or operator are set for any type, so keeping the
     * type consistent with those fields is up to the caller.
     */
    public enum OrderType {
        LIMIT, MARKET, STOP_LIMIT, STOP_MARKET;
    }

    public enum PriceCondition {
        LTE, GTE;
    }



    /**
     * A mutable builder whose setters each store one value and return the same builder for
     * chaining. It starts with every field null and performs no checks.
     */
    public static final class OrderPatchBuilder {
        private String id;
        private String price;
        private String stopPrice;
        private String amount;
        private String assetPairName;
        private OrderSide side;
        private OrderState state;
        private OrderType type;
        private String filledAmount;
        private String filledFees;
        private String avgDealPrice;
        private Date createdAt;
        private Date updatedAt;
        private PriceCondition operator;

        public OrderPatchBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public OrderPatchBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public OrderPatchBuilder setStopPrice(String stopPrice) {
            this.stopPrice = stopPrice;
            return this;
        }

        public OrderPatchBuilder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public OrderPatchBuilder setAssetPairName(String assetPairName) {
            this.assetPairName = assetPairName;
            return this;
        }

        public OrderPatchBuilder setSide(OrderSide side) {
            this.side = side;
            return this;
        }

        public OrderPatchBuilder setState(OrderState state) {
            this.state = state;
            return this;
        }

        public OrderPatchBuilder setType(OrderType type) {
            this.type = type;
            return this;
        }

        public OrderPatchBuilder setFilledAmount(String filledAmount) {
            this.filledAmount = filledAmount;
            return this;
        }

        public OrderPatchBuilder setFilledFees(String filledFees) {
            this.filledFees = filledFees;
            return this;
        }

        public OrderPatchBuilder setAvgDealPrice(String avgDealPrice) {
            this.avgDealPrice = avgDealPrice;
            return this;
        }

        public OrderPatchBuilder setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public OrderPatchBuilder setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public OrderPatchBuilder setOperator(OrderPatch.PriceCondition operator) {
            this.operator = operator;
            return this;
        }

        /**
         * Each call builds a new order from the builder's current values. One builder can
         * therefore produce several orders, and later setter calls do not affect orders already
         * built.
         */
        public OrderPatch build() {
            return new OrderPatch(this);
        }
    }

}
