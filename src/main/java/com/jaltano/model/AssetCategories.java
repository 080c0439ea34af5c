/*
 * Groups asset entries by account kind as Gson parses them, one list each for coffer, otc, margin,
 * spot, contract, mixin and fund. Any list whose key is absent from the JSON stays null, so
 * callers must check before iterating.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssetCategories {

    @SerializedName("coffer")
    private List<AssetEntry> coffer;

    @SerializedName("otc")
    private List<AssetEntry> otc;

    @SerializedName("margin")
    private List<AssetEntry> margin;

    @SerializedName("spot")
    private List<AssetEntry> spot;

    @SerializedName("contract")
    private List<AssetEntry> contract;

    @SerializedName("mixin")
    private List<AssetEntry> mixin;

    @SerializedName("fund")
    private List<AssetEntry> fund;

    public List<AssetEntry> getCoffer() {
        return coffer;
    }

    public List<AssetEntry> getOtc() {
        return otc;
    }

    public List<AssetEntry> getMargin() {
        return margin;
    }

    public List<AssetEntry> getSpot() {
        return spot;
    }

    public List<AssetEntry> getContract() {
        return contract;
    }

    public List<AssetEntry> getMixin() {
        return mixin;
    }

    public List<AssetEntry> getFund() {
        return fund;
    }

    /**
     * Fields are public and read directly. The transfer flags are primitive booleans, so a missing
     * key reads as false.
     */
    public static class AssetEntry {
        @SerializedName("symbol")
        public String symbol;
        @SerializedName("id")
        public String id;
        @SerializedName("guid")
        public String guid;
        @SerializedName("is_transfer_in_enabled")
        public boolean transferInEnabled;
        @SerializedName("is_transfer_out_enabled")
        public boolean transferOutEnabled;
        @SerializedName("logo")
        public Logo logo;
        /**
         * Has no SerializedName, so Gson maps it under the key note; setNote lets callers fill it
         * after parsing.
         */
        private String note;

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

}
