/*
 * Order-book snapshot parsed from JSON, with bids and asks as lists of price levels read through
 * getters.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class Depth {
    @SerializedName("bids")
    private List<PriceLevel> bids;

    @SerializedName("asks")
    private List<PriceLevel> asks;

    public Depth() {
        // ignore
    }

    public List<PriceLevel> getBids() {
        return bids;
    }

    public List<PriceLevel> getAsks() {
        return asks;
    }

    @Override
    public int hashCode() {
        // The hash is built from both lists, so it depends on PriceLevel.hashCode and changes
        // whenever either list is modified.
        return Objects.hash(bids, asks);
    }

    @Override
    public String toString() {
        return "\n" + "class Depth {\n" + "    bids: " + bids + "\n" + "    asks: " + asks + "\n" + "}\n";
    }
}
