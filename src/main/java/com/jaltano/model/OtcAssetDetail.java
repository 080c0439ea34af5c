/*
 * Holds one OTC account ledger entry as read by Gson: when and in which symbol the balance
 * changed, the balance and its delta as strings, integer codes for direction and category, and an
 * optional extra block with order and payment details. Only some fields have getters, but toString
 * prints every field, including the nested extra through its own toString.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OtcAssetDetail {
    @SerializedName("id")
    private String id;

    @SerializedName("time")
    private Date time;

    @SerializedName("symbol")
    private String symbol;

    /**
     * Direction, category and category group arrive as raw integers. Gson leaves an int at 0 when
     * its key is absent, so a zero cannot be told apart from a missing value.
     */
    @SerializedName("direction")
    private int direction;

    @SerializedName("category")
    private int category;

    @SerializedName("category_group_id")
    private int categoryGroupId;

    @SerializedName("balance")
    private String balance;

    @SerializedName("delta_balance")
    private String deltaBalance;

    /**
     * Null when the response has no extra object; toString then prints extra=null.
     */
    @SerializedName("extra")
    private OtcExtra extra;

    public Date getTime() {
        return time;
    }

    public int getCategory() {
        return category;
    }

    public int getCategoryGroupId() {
        return categoryGroupId;
    }

    public String getBalance() {
        return balance;
    }

    public String getDeltaBalance() {
        return deltaBalance;
    }

    public OtcExtra getExtra() {
        return extra;
    }

    /**
     * Payment details attached to an entry. payment_method is an integer code that stays 0 when
     * the key is absent.
     */
    public static class OtcExtra {
        @SerializedName("order_serial")
        private String orderSerial;
        @SerializedName("payment_method")
        private int paymentMethod;
        @SerializedName("payment_account")
        private String paymentAccount;
        @SerializedName("price")
        private String price;
        @SerializedName("total_price")
        private String totalPrice;
        @SerializedName("currency")
        private String currency;
        @SerializedName("bank")
        private String bank;

        public int getPaymentMethod() {
            return paymentMethod;
        }

        public String getPaymentAccount() {
            return paymentAccount;
        }

        @Override
        public String toString() {
            return "Extra{" +
                    "order_serial='" + orderSerial + '\'' +
                    ", payment_method=" + paymentMethod +
                    ", payment_account='" + paymentAccount + '\'' +
                    ", price='" + price + '\'' +
                    ", total_price='" + totalPrice + '\'' +
                    ", currency='" + currency + '\'' +
                    ", bank='" + bank + '\'' +
                    '}';
        }
    }

    /**
     * Concatenates the fields directly, so null strings print as null and time uses Date's default
     * toString format.
     */
    @Override
    public String toString() {
        return "OtcAssetDetail{" +
                "id='" + id + '\'' +
                ", time=" + time +
                ", symbol='" + symbol + '\'' +
                ", direction=" + direction +
                ", category=" + category +
                ", category_group_id=" + categoryGroupId +
                ", balance='" + balance + '\'' +
                ", delta_balance='" + deltaBalance + '\'' +
                ", extra=" + extra +
                '}';
    }
}
