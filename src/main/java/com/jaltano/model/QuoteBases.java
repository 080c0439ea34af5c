/*
 * Pairs one quote asset with a list of base assets, built with the nested builder. The list
 * reference is stored as given, so changes made to that list after build show through.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuoteBases {

    @SerializedName("quote")
    private String quote;

    @SerializedName("bases")
    private List<String> bases;

    private QuoteBases(QuoteBasesBuilder builder) {
        quote = builder.quote;
        bases = builder.bases;
    }

    public static final class QuoteBasesBuilder {
        private String quote;
        private List<String> bases;

        public QuoteBasesBuilder withQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public QuoteBasesBuilder withBases(List<String> bases) {
            this.bases = bases;
            return this;
        }

        /**
         * Each call returns a new instance; an unset quote or bases stays null.
         */
        public QuoteBases build() {
            return new QuoteBases(this);
        }
    }
}
