/*
 * Gson reads a price quote from the "quote" key into QuoteAmount, which gives the digital and fiat
 * amounts as text.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class OtcQuote {
    @SerializedName("quote")
    private QuoteAmount quote;

    public QuoteAmount getQuote() {
        return quote;
    }

    /**
     * Both amounts stay strings; a missing key makes its getter return null.
     */
    public class QuoteAmount {
        @SerializedName("digital_amount")
        private String digitalAmount;
        @SerializedName("fiat_amount")
        private String fiatAmount;

        public String getDigitalAmount() {
            return digitalAmount;
        }

        public String getFiatAmount() {
            return fiatAmount;
        }
    }

    /**
     * A separate type from com.jaltano.model.OrderSide in the same package. Qualify it as
     * OtcQuote.OrderSide.
     */
    public enum OrderSide {
        BUY, SELL
    }
}
