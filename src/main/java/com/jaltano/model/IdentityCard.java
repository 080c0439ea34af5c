/*
 * Request value that pairs an identity card type with its number and is assembled through
 * IdentityCardBuilder. With no getters, Gson serialization is how its fields are read.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class IdentityCard {
    @SerializedName("type")
    private IdentityCardType type;
    @SerializedName("number")
    private String number;

    private IdentityCard(IdentityCardBuilder builder) {
        type = builder.type;
        number = builder.number;
    }

    /**
     * Serialized by constant name, so type appears as "ID_CARD" or "PASSPORT" in the JSON.
     */
    public enum IdentityCardType {
        ID_CARD, PASSPORT
    }

    public static final class IdentityCardBuilder {
        private IdentityCardType type;
        private String number;

        public IdentityCardBuilder setType(IdentityCardType type) {
            this.type = type;
            return this;
        }

        public IdentityCardBuilder setNumber(String number) {
            this.number = number;
            return this;
        }

        public IdentityCard build() {
            return new IdentityCard(this);
        }
    }
}
