/*
 * Request body with one repeat flag. As a primitive it is always written, and it stays false
 * unless setRepeat(true) is called.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class RepeatRequest {

    @SerializedName("repeat")
    private boolean repeat;

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
