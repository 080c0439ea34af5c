/*
 * Wraps a Market and turns each of its asset pairs into a TradingPair once, at construction.
 */
package com.jaltano.model;

import java.util.ArrayList;
import java.util.List;

public class MarketWithPairs {
    private Market market;
    private List<TradingPair> pairs;

    /**
     * The market's pair list must not be null, and each pair name needs a hyphen for TradingPair
     * to split.
     */
    public MarketWithPairs(Market market) {
        this.market = market;
        pairs = new ArrayList<>();
        for (AssetPair assetPair: market.getAssetPairs()) {
            TradingPair tradingPair = new TradingPair(assetPair);
            pairs.add(tradingPair);
        }
    }

    public String getId() {
        return market.getMarketId();
    }

    public Integer getIndex() {
        return market.getMarketIndex();
    }

    public String getTitle() {
        return market.getMarketTitle();
    }

    public List<TradingPair> getPairs() {
        return pairs;
    }
}
