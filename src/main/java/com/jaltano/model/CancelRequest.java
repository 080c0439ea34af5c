/*
 * Request body naming a cancel type. Gson writes the enum by its constant name, for example
 * {"cancel_type":"QUICK_CANCEL"}.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class CancelRequest {

    @SerializedName("cancel_type")
    private CancelType cancelType;

    public void setCancelType(CancelType cancelType) {
        this.cancelType = cancelType;
    }

    public enum CancelType {
        CANCEL, QUICK_CANCEL
    }
}
