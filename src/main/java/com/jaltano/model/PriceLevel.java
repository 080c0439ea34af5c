/*
 * Holds one price level as a price and a quantity, both strings. Code can create instances only
 * through PriceLevelBuilder because the constructor is private, and Gson reads the same fields
 * under price and quantity.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 价格级别实体类
 */
public class PriceLevel {

    @SerializedName("price")
    private String price;
    @SerializedName("quantity")
    private String quantity;

    private PriceLevel(PriceLevelBuilder builder) {
        this.price = builder.price;
        this.quantity = builder.quantity;
    }

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    /**
     * The quantity can change after building while the price cannot, so a level can be updated in
     * place at the same price.
     */
    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * Prints the price and quantity on separate lines; a null field prints as null.
     */
    @Override
    public String toString() {
        return "\n" +
                "class PriceLevel {\n" +
                "  price: " + price + "\n" +
                "  quantity: " + quantity + "\n" +
                "}\n";
    }

    public static final class PriceLevelBuilder {
        private String price;
        private String quantity;

        public PriceLevelBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public PriceLevelBuilder setQuantity(String quantity) {
            this.quantity = quantity;
            return this;
        }

        public PriceLevel build() {
            return new PriceLevel(this);
        }
    }
}
