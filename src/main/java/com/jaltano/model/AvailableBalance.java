/*
 * Adds available and bonus_balance strings to the fields inherited from Account; Gson fills all of
 * them from the same JSON object.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AvailableBalance extends Account implements Serializable {
    @SerializedName("available")
    private String available;
    @SerializedName("bonus_balance")
    private String bonusBalance;

    public String getAvailable() {
        return available;
    }

    public String getBonusBalance() {
        return bonusBalance;
    }
}
