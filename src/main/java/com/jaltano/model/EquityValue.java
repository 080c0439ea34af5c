/*
 * Wraps one equity's display text, read by Gson from the "value_text" key.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class EquityValue {
    @SerializedName("value_text")
    private String valueText;

    public String getValueText() {
        return valueText;
    }
}
