package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A bank-card purchase or sale (GET xn/v1/me/visa/order/{buyOrSell}/list). Buy orders fill
 * buy_order_id and the fiat total/base and digital amounts; sell orders fill sell_order_id,
 * sell_fiat_amount, sell_digital_amount and price. Amounts are decimal strings.
 */
public class CardOrder {
    @SerializedName("buy_order_id")
    private String buyOrderId;
    @SerializedName("sell_order_id")
    private String sellOrderId;
    @SerializedName("channel")
    private Channel channel;
    @SerializedName("digital_currency")
    private String digitalCurrency;
    @SerializedName("fiat_currency")
    private String fiatCurrency;
    @SerializedName("fiat_total_amount")
    private String fiatTotalAmount;
    @SerializedName("fiat_base_amount")
    private String fiatBaseAmount;
    @SerializedName("digital_amount")
    private String digitalAmount;
    @SerializedName("sell_fiat_amount")
    private String sellFiatAmount;
    @SerializedName("sell_digital_amount")
    private String sellDigitalAmount;
    @SerializedName("price")
    private String price;
    @SerializedName("status")
    private CardOrderStatus status;
    @SerializedName("created_at")
    private Date createdAt;

    public String getBuyOrderId() {
        return buyOrderId;
    }

    public String getSellOrderId() {
        return sellOrderId;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getDigitalCurrency() {
        return digitalCurrency;
    }

    public String getFiatCurrency() {
        return fiatCurrency;
    }

    public String getFiatTotalAmount() {
        return fiatTotalAmount;
    }

    public String getFiatBaseAmount() {
        return fiatBaseAmount;
    }

    public String getDigitalAmount() {
        return digitalAmount;
    }

    public String getSellFiatAmount() {
        return sellFiatAmount;
    }

    public String getSellDigitalAmount() {
        return sellDigitalAmount;
    }

    public String getPrice() {
        return price;
    }

    public CardOrderStatus getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /** Card payment providers. */
    public enum Channel {
        SIMPLEX, ADVCASH
    }

    /** Order states; sent by name as the "stat" filter of the order list. */
    public enum CardOrderStatus {
        PROCESSING, COMPLETED, CANCELLED
    }
}
