/*
 * Holds one candle bar as read from JSON: open, close, high, low and volume as strings, plus its
 * time as a Date. The nested Period enum names bar lengths and is shared with CandlePatch.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Candle {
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
    @SerializedName("time")
    private Date time;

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

    public Date getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "\n" +
                "class Candle {\n" +
                "  close: " + close + "\n" +
                "  high: " + high + "\n" +
                "  low: " + low + "\n" +
                "  open: " + open + "\n" +
                "  time: " + time + "\n" +
                "  volume: " + volume + "\n" +
                "}\n";
    }

    /**
     * Declared from shortest to longest, so ordinal() rises with bar length. Inserting or
     * reordering constants changes those ordinals.
     */
    public enum Period {
        MIN1, MIN5, MIN15, MIN30, HOUR1, HOUR3, HOUR4, HOUR6, HOUR12, DAY1, WEEK1, MONTH1
    }
}
