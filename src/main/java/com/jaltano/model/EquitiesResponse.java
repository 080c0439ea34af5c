/*
 * Gson reads the "equities" object into a map from each JSON key to an EquityValue; getEquities
 * returns that map itself, or null when the key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class EquitiesResponse {
    @SerializedName("equities")
    private Map<String, EquityValue> equities;

    public Map<String, EquityValue> getEquities() {
        return equities;
    }
}
