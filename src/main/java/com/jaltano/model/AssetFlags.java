/*
 * Holds three flags read from is_valid, is_internal and is_deprecated.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AssetFlags {
    /**
     * These are Boolean wrappers, not primitives, so a key absent from the JSON makes the getter
     * return null rather than false. Callers must null-check before unboxing.
     */
    @SerializedName("is_valid")
    private Boolean valid;

    @SerializedName("is_internal")
    private Boolean internal;

    @SerializedName("is_deprecated")
    private Boolean deprecated;

    public Boolean getValid() {
        return valid;
    }

    public Boolean getInternal() {
        return internal;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }
}
