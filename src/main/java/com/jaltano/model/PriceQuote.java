package com.jaltano.model;

/**
 * An exchange rate from the market socket: the price of one base asset in the quote asset.
 */
public class PriceQuote {

    private final String baseAsset;

    private final String quoteAsset;

    private final String price;

    public PriceQuote(String baseAsset, String quoteAsset, String price) {
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.price = price;
    }

    public String getBaseAsset() {
        return baseAsset;
    }

    public String getQuoteAsset() {
        return quoteAsset;
    }

    public String getPrice() {
        return price;
    }
}
