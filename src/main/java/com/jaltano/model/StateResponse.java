/*
 * Reads a single boolean from the "state" key; a missing key reads as false.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class StateResponse {
    @SerializedName("state")
    private boolean state;

    public boolean getState() {
        return state;
    }
}
