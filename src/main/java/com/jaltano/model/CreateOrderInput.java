/*
 * Request body for placing an order, filled through the nested builder and serialized by Gson
 * under the snake_case keys in the annotations. amount, price and stopPrice travel as strings, and
 * the flags are boxed, so an unset flag stays null and Gson's default settings leave it out of the
 * JSON. The encrypted PIN is attached after build through its setter.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class CreateOrderInput {
    @SerializedName("amount")
    private String amount;

    @SerializedName("asset_pair_uuid")
    private String assetPairUuid;

    @SerializedName("hidden")
    private Boolean hidden;

    @SerializedName("price")
    private String price;

    @SerializedName("side")
    private OrderSide side;

    @SerializedName("type")
    private Order.OrderType type;

    /**
     * Serialized under the short key bu, so renaming the field leaves the wire format unchanged.
     */
    @SerializedName("bu")
    private Order.OrderBusiness unit;

    @SerializedName("immediate_or_cancel")
    private Boolean immediateOrCancel;

    @SerializedName("stop_price")
    private String stopPrice;

    @SerializedName("operator")
    private Order.OrderOperator operator;

    @SerializedName("post_only")
    private Boolean postOnly;

    @SerializedName("encrypted_asset_pin")
    private String encryptedAssetPin;

    /**
     * Copies every builder field, including encryptedAssetPin, which no builder method sets, so it
     * is null here until setEncryptedAssetPin is called.
     */
    private CreateOrderInput(CreateOrderInputBuilder builder) {
        amount = builder.amount;
        assetPairUuid = builder.assetPairUuid;
        hidden = builder.hidden;
        price = builder.price;
        side = builder.side;
        type = builder.type;
        unit = builder.unit;
        immediateOrCancel = builder.immediateOrCancel;
        stopPrice = builder.stopPrice;
        operator = builder.operator;
        postOnly = builder.postOnly;
        encryptedAssetPin = builder.encryptedAssetPin;
    }

    /**
     * Lets the caller add the encrypted PIN to an already built instance; it is the only field
     * that can change after build.
     */
    public void setEncryptedAssetPin(String encryptedAssetPin) {
        this.encryptedAssetPin = encryptedAssetPin;
    }

    @Override
    public String toString() {
        // Prints only amount, assetPairUuid, hidden, price, side and type, so the other six
        // fields, the PIN among them, do not show up in this output.
        return "\n" + "class CreateOrderInput {\n" + "  amount: " + amount + "\n" + "  assetPairUuid: " + assetPairUuid
                + "\n" + "  hidden: " + hidden + "\n" + "  price: " + price + "\n" + "  side: " + side + "\n"
                + "  type: " + type + "\n" + "}\n";
    }

    /**
     * Each with-method overwrites its field and returns the same builder so that calls chain.
     * build can be called more than once, and each call takes the values current at that moment.
     */
    public static final class CreateOrderInputBuilder {
        private String amount;
        private String assetPairUuid;
        private Boolean hidden;
        private String price;
        private OrderSide side;
        private Order.OrderType type;
        private Order.OrderBusiness unit;
        private Boolean immediateOrCancel;
        private String stopPrice;
        private Order.OrderOperator operator;
        private Boolean postOnly;
        private String encryptedAssetPin;

        public CreateOrderInputBuilder withAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public CreateOrderInputBuilder withAssetPairUuid(String assetPairUuid) {
            this.assetPairUuid = assetPairUuid;
            return this;
        }

        public CreateOrderInputBuilder withHidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public CreateOrderInputBuilder withPrice(String price) {
            this.price = price;
            return this;
        }

        public CreateOrderInputBuilder withSide(OrderSide side) {
            this.side = side;
            return this;
        }

        public CreateOrderInputBuilder withType(Order.OrderType type) {
            this.type = type;
            return this;
        }

        public CreateOrderInputBuilder withUnit(Order.OrderBusiness unit) {
            this.unit = unit;
            return this;
        }

        public CreateOrderInputBuilder withImmediateOrCancel(Boolean immediateOrCancel) {
            this.immediateOrCancel = immediateOrCancel;
            return this;
        }

        public CreateOrderInputBuilder withStopPrice(String stopPrice) {
            this.stopPrice = stopPrice;
            return this;
        }

        public CreateOrderInputBuilder withOperator(Order.OrderOperator operator) {
            this.operator = operator;
            return this;
        }

        public CreateOrderInputBuilder withPostOnly(Boolean postOnly) {
            this.postOnly = postOnly;
            return this;
        }

        /**
         * Each call creates a new CreateOrderInput from the values set so far; any field never set
         * is null.
         */
        public CreateOrderInput build() {
            return new CreateOrderInput(this);
        }
    }
}
