package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST xn/v1/me/visa/quote/confirm: the card channel's checkout data. Simplex fills
 * payment_flow_type and payment_id, AdvCash the ac_* fields; redirect_url is the page to open.
 */
public class VisaQuoteConfirm {
    @SerializedName("confirm")
    private Confirm confirm;

    public Confirm getConfirm() {
        return confirm;
    }

    public static class Confirm {
        @SerializedName("redirect_url")
        private String redirectUrl;
        @SerializedName("payment_flow_type")
        private String paymentFlowType;
        @SerializedName("payment_id")
        private String paymentId;
        @SerializedName("ac_account_email")
        private String acAccountEmail;
        @SerializedName("ac_sci_name")
        private String acSciName;
        @SerializedName("ac_crypto_currency_withdrawal_invoice_id")
        private String acCryptoCurrencyWithdrawalInvoiceId;
        @SerializedName("ac_sign")
        private String acSign;

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getPaymentFlowType() {
            return paymentFlowType;
        }

        public String getPaymentId() {
            return paymentId;
        }

        public String getAcAccountEmail() {
            return acAccountEmail;
        }

        public String getAcSciName() {
            return acSciName;
        }

        public String getAcCryptoCurrencyWithdrawalInvoiceId() {
            return acCryptoCurrencyWithdrawalInvoiceId;
        }

        public String getAcSign() {
            return acSign;
        }
    }
}
