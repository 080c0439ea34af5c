/*
 * Market ticker for one asset pair, first read by Gson and then kept current by applyPatch with
 * TickerPatch values. Prices and volume stay as strings. It implements Serializable, so a ticker
 * can be passed on in serialized form.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ticker implements Serializable {
    @SerializedName("asset_pair_uuid")
    private String assetPairUuid;
    @SerializedName("open")
    private String open;
    @SerializedName("close")
    private String close;
    @SerializedName("high")
    private String high;
    @SerializedName("low")
    private String low;
    @SerializedName("volume")
    private String volume;
    @SerializedName("daily_change_perc")
    private String dailyChangePerc;

    public String getAssetPairUuid() {
        return assetPairUuid;
    }

    public String getOpen() {
        return open;
    }

    public String getClose() {
        return close;
    }

    public String getHigh() {
        return high;
    }

    public String getLow() {
        return low;
    }

    public String getVolume() {
        return volume;
    }

    public String getDailyChangePerc() {
        return dailyChangePerc;
    }

    /**
     * Overwrites all six market fields with the patch's values, nulls included, so a patch with no
     * high leaves high null. assetPairUuid is never touched and no pair check is made, so the
     * caller picks the right ticker. A null patch throws NullPointerException.
     */
    public void applyPatch(TickerPatch patch) {
        open = patch.getOpen();
        close = patch.getClose();
        high = patch.getHigh();
        low = patch.getLow();
        volume = patch.getVolume();
        dailyChangePerc = patch.getDailyChangePercent();
    }

    @Override
    public String toString() {
        return "\n" +
                "class Ticker {\n" +
                "  assetPairUuid: " + assetPairUuid + "\n" +
                "  close: " + close + "\n" +
                "  dailyChangePerc: " + dailyChangePerc + "\n" +
                "  high: " + high + "\n" +
                "  low: " + low + "\n" +
                "  open: " + open + "\n" +
                "  volume: " + volume + "\n" +
                "}\n";
    }
}
