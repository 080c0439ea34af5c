/*
 * isOk is true only when the system object and its status are both present and status equals ok
 * exactly, case-sensitive.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class SystemStatusResponse {
    @SerializedName("system")
    private SystemStatus system;

    public boolean isOk(){
        return null != system && null != system.status && system.status.equals("ok");
    }

    private static class SystemStatus {
        @SerializedName("status")
        String status;
    }
}
