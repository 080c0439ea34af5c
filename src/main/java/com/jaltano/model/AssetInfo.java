package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An asset as GET uc/v2/assets lists it for one service type (e.g. COFFER).
 */
public class AssetInfo implements Serializable {

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("name")
    private String name;

    @SerializedName("scale")
    private int scale;

    public String getUuid() {
        return uuid;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public int getScale() {
        return scale;
    }
}
