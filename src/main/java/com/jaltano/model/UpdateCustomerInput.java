/*
 * Request body for updating a customer's name and locale, serialized by Gson under "name" and
 * "locale". Values come only through UpdateCustomerInputBuilder. An unset field stays null, and
 * Gson's default settings drop null fields, so a body can carry just one of the two.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class UpdateCustomerInput {
    @SerializedName("name")
    private String name;
    @SerializedName("locale")
    private String locale;

    private UpdateCustomerInput(UpdateCustomerInputBuilder builder) {
        name = builder.name;
        locale = builder.locale;
    }

    @Override
    public String toString() {
        return "\nclass UpdateCustomerInput {\n"
                + "    name: " + name + "\n"
                + "    asks: " + locale + "\n"
                + "}";
    }

    public final static class UpdateCustomerInputBuilder {
        private String name;
        private String locale;

        public UpdateCustomerInputBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public UpdateCustomerInputBuilder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public UpdateCustomerInput build() {
            // Copies the builder's current values into a new input on each call.
            return new UpdateCustomerInput(this);
        }
    }
}
