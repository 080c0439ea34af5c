/*
 * Immutable record of one trade update, built with TradePatchBuilder and compared by value. build
 * copies the builder's fields through the private constructor into a new TradePatch, so later
 * builder calls leave built patches unchanged. equals and hashCode use all six fields, id and
 * assetPairName included, while only price, amount, side and createdAt have getters.
 */
package com.jaltano.model;

import java.util.Date;
import java.util.Objects;

public class TradePatch {
    private String id;
    private String price;
    private String amount;
    private String assetPairName;
    private OrderSide side;
    private Date createdAt;

    /**
     * Private, so build is the only way to create one. The Date reference is assigned as is, so
     * changing that Date object later changes this patch's createdAt too.
     */
    private TradePatch(TradePatchBuilder builder) {
        id = builder.id;
        price = builder.price;
        amount = builder.amount;
        assetPairName = builder.assetPairName;
        side = builder.side;
        createdAt = builder.createdAt;
    }

    public String getPrice() {
        return price;
    }

    public String getAmount() {
        return amount;
    }

    public OrderSide getSide() {
        return side;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        // Two patches are equal only when all six fields match, with null matching null; the
        // getClass check means a subclass never equals a TradePatch.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TradePatch that = (TradePatch) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(price, that.price) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(assetPairName, that.assetPairName) &&
                Objects.equals(side, that.side) &&
                Objects.equals(createdAt, that.createdAt);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal patches share a hash.
        return Objects.hash(id, price, amount, assetPairName, side, createdAt);
    }

    @Override
    public String toString() {
        return "\nclass TradePatch {\n"
                + "    id: " + formatField(id) + "\n"
                + "    price: " + formatField(price) + "\n"
                + "    amount: " + formatField(amount) + "\n"
                + "    assetPairName: " + formatField(assetPairName) + "\n"
                + "    side: " + formatField(side) + "\n"
                + "    createdAt: " + formatField(createdAt) + "\n"
                + "}";
    }

    private String formatField(Object obj) {
        // Indents like Trade.formatField: null prints as "null", and each newline inside a value
        // gains four spaces after it.
        return obj == null ? "null" : obj.toString().replace("" + "\n", "" + "\n    ");
    }

    /**
     * Unset fields stay null: setPrice("10").setAmount("2").build() gives a patch whose id, pair,
     * side and time are null, and it equals any other patch built with the same two calls.
     */
    public static final class TradePatchBuilder {
        private String id;
        private String price;
        private String amount;
        private String assetPairName;
        private OrderSide side;
        private Date createdAt;

        public TradePatchBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public TradePatchBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public TradePatchBuilder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public TradePatchBuilder setAssetPairName(String assetPairName) {
            this.assetPairName = assetPairName;
            return this;
        }

        public TradePatchBuilder setSide(OrderSide side) {
            this.side = side;
            return this;
        }

        public TradePatchBuilder setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public TradePatch build() {
            // Each call returns a new patch from the builder's current values.
            return new TradePatch(this);
        }
    }
}
