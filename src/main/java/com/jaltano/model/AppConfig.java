/*
 * Maps a JSON configuration with Gson into a list of named endpoint records, each holding three
 * host strings, plus one raw otc_data string that is kept as received.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppConfig {

    @SerializedName("api_endpoints")
    private List<ApiEndpoint> apiEndpoints;
    @SerializedName("otc_data")
    private String otcData;

    public String getOtcData() {
        return otcData;
    }

    public List<ApiEndpoint> getApiEndpoints() {
        return apiEndpoints;
    }

    /**
     * Fields are public and filled directly by Gson, so any key missing from the JSON leaves its
     * field null.
     */
    public static class ApiEndpoint {
        @SerializedName("name")
        public String name;
        @SerializedName("host")
        public String host;
        @SerializedName("contract_host")
        public String contractHost;
        @SerializedName("h5_host")
        public String h5Host;
    }
}
