/*
 * Fixed request body whose two private fields, which have no setters, serialize as provider MIXIN
 * and action_type MERGE_WALLET.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class MixinMergeRequest {
    @SerializedName("provider")
    private String provider = "MIXIN";
    @SerializedName("action_type")
    private String actionType = "MERGE_WALLET";
}
