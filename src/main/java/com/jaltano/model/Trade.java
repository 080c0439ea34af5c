/*
 * One executed trade read by Gson, with amount and price as text, the taker side and the insert
 * time. Value-based equals and hashCode let trades be compared or kept in hash-based collections.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

public class Trade {
    @SerializedName("id")
    private String id;
    @SerializedName("amount")
    private String amount;
    @SerializedName("price")
    private String price;
    @SerializedName("taker_side")
    private OrderSide takerSide;
    @SerializedName("inserted_at")
    private Date insertedAt;

    public String getAmount() {
        return amount;
    }

    public String getPrice() {
        return price;
    }

    public OrderSide getTakerSide() {
        return takerSide;
    }

    public Date getInsertedAt() {
        return insertedAt;
    }

    /**
     * Values are compared as text, so "1.0" and "1.00" are unequal. The getClass check means a
     * subclass never equals a Trade.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Trade trade = (Trade) o;
        return Objects.equals(id, trade.id) &&
                Objects.equals(amount, trade.amount) &&
                Objects.equals(price, trade.price) &&
                Objects.equals(takerSide, trade.takerSide) &&
                Objects.equals(insertedAt, trade.insertedAt);
    }

    @Override
    public int hashCode() {

        // Hashes the same five fields that equals compares, so equal trades always hash alike; a
        // null field counts as 0 in the hash.
        return Objects.hash(id, amount, price, takerSide, insertedAt);
    }

    @Override
    public String toString() {
        return "\nclass Trade {\n"
                + "    id: " + formatField(id) + "\n"
                + "    amount: " + formatField(amount) + "\n"
                + "    price: " + formatField(price) + "\n"
                + "    takerSide: " + formatField(takerSide) + "\n"
                + "    insertedAt: " + formatField(insertedAt) + "\n"
                + "}";
    }

    /**
     * Returns "null" for a null value, and otherwise indents every line after the first by four
     * spaces so nested text stays under its label: "a\nb" becomes "a\n    b".
     */
    private String formatField(Object obj) {
        return obj == null ? "null" : obj.toString().replace("" + "\n", "" + "\n    ");
    }
}
