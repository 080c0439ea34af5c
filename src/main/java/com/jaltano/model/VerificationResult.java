/*
 * Holds the outcome of a verification step as read from JSON: tokens, a two-factor flag, the
 * channels on offer, a customer profile and an unusual-verification channel. VerificationChannel
 * serves both the channel list and that single channel.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VerificationResult implements Serializable {

    @SerializedName("token")
    private String token;
    /**
     * Boxed Boolean, so an absent two_fa_verified stays null, and unboxing it to boolean then
     * throws NullPointerException.
     */
    @SerializedName("two_fa_verified")
    private Boolean twoFaVerified;
    @SerializedName("verification_token")
    private String verificationToken;
    @SerializedName("channels")
    private List<VerificationChannel> channels;
    @SerializedName("customer")
    private UserProfile customer;
    @SerializedName("unusual_verification")
    private VerificationChannel unusualVerification;


    public static class VerificationChannel implements Serializable {

        @SerializedName("symbol")
        private LoginRequest.TwoFaChannel symbol;

        @SerializedName("prompt")
        private String prompt;

        public LoginRequest.TwoFaChannel getSymbol() {
            return symbol;
        }

        public String getPrompt() {
            return prompt;
        }

        /**
         * Prints under the label TwoFactorType, not the class name.
         */
        @Override
        public String toString() {
            return "\nclass TwoFactorType {\n" +
                    "  symbol: " + symbol + "\n" +
                    "  prompt: " + prompt + "\n" +
                    "}\n";
        }
    }


    public String getToken() {
        return token;
    }

    public Boolean getTwoFaVerified() {
        return twoFaVerified;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public List<VerificationChannel> getChannels() {
        return channels;
    }

    public UserProfile getCustomer() {
        return customer;
    }

    public VerificationChannel getUnusualVerification() {
        return unusualVerification;
    }
}
