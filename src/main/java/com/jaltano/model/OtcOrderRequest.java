/*
 * Request body for an OTC order, serialized by Gson with each field under its SerializedName key.
 * One constructor leaves refererUrl, encryptedPin and twoFaToken null and the other sets them.
 * With Gson's default settings null fields are left out of the output, so a body from the shorter
 * constructor carries only the seven fields that constructor sets.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class OtcOrderRequest {

    @SerializedName("channel")
    private String channel;
    @SerializedName("digital_sym")
    private String digitalSym;
    @SerializedName("fiat_sym")
    private String fiatSym;
    @SerializedName("req_amount")
    private String reqAmount;
    @SerializedName("req_sym")
    private String reqSym;
    @SerializedName("side")
    private OtcQuote.OrderSide side;
    @SerializedName("payment_method")
    private String paymentMethod;
    @SerializedName("referer_url")
    private String refererUrl;
    /*pin mode*/
    @SerializedName("encrypted_pin")
    private String encryptedPin;
    @SerializedName("two_fa_token")
    private String twoFaToken;

    /*no pin mode*/
    public OtcOrderRequest(String channel, String digitalSym, String fiatSym,
                           String reqAmount, String reqSym, OtcQuote.OrderSide side, String paymentMethod) {
        // Every field not assigned here stays null.
        this.channel = channel;
        this.digitalSym = digitalSym;
        this.fiatSym = fiatSym;
        this.reqAmount = reqAmount;
        this.reqSym = reqSym;
        this.side = side;
        this.paymentMethod = paymentMethod;
    }

    /*pin mode*/
    public OtcOrderRequest(String channel, String digitalSym, String fiatSym,
                           String reqAmount, String reqSym, OtcQuote.OrderSide side,
                           String refererUrl, String encryptedPin, String twoFaToken, String paymentMethod) {
        // paymentMethod is the last parameter here but the seventh in the other constructor, so
        // moving a call between the two needs its arguments reordered.
        this.channel = channel;
        this.digitalSym = digitalSym;
        this.fiatSym = fiatSym;
        this.reqAmount = reqAmount;
        this.reqSym = reqSym;
        this.side = side;
        this.refererUrl = refererUrl;
        this.encryptedPin = encryptedPin;
        this.twoFaToken = twoFaToken;
        this.paymentMethod = paymentMethod;
    }
}
