/*
 * Holds bid and ask lists that start empty and are replaced only by non-null lists, so the getters
 * never return null.
 */
package com.jaltano.model;

import java.util.ArrayList;
import java.util.List;

public class OrderBook {

    private List<DecimalPair> bids = new ArrayList<>();
    private List<DecimalPair> asks = new ArrayList<>();

    public List<DecimalPair> getBids() {
        return bids;
    }

    /**
     * Null is ignored and the previous list is kept. A non-null list is stored by reference, so
     * the caller's later changes to it show up here.
     */
    public void setBids(List<DecimalPair> bids) {
        if (bids != null) {
            this.bids = bids;
        }
    }

    public List<DecimalPair> getAsks() {
        return asks;
    }

    public void setAsks(List<DecimalPair> asks) {
        if (asks != null) {
            this.asks = asks;
        }
    }
}
