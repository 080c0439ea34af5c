/*
 * Reads the "update_info" object of an update-check response and exposes its fields through flat
 * getters on AppUpdate. DistributionChannel names two channels an update can come through.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class AppUpdate {
    @SerializedName("update_info")
    private UpdateInfo updateInfo;

    /**
     * Every getter reads through updateInfo, so each throws NullPointerException when the JSON had
     * no "update_info" object.
     */
    public int getBuild() {
        return updateInfo.build;
    }

    public String getVersion() {
        return updateInfo.version;
    }

    public String getDescription() {
        return updateInfo.description;
    }

    public String getDownloadUrl() {
        return updateInfo.downloadUrl;
    }

    public boolean getMandatory() {
        return updateInfo.mandatory;
    }

    public boolean getAvailable() {
        return updateInfo.available;
    }


    public enum DistributionChannel{
        APP_CENTER, GOOGLE_PLAY
    }

    /**
     * Private static holder for the nested object; is_mandatory and is_available map to primitive
     * booleans that read as false when absent.
     */
    private static class UpdateInfo {
        @SerializedName("build")
        private int build;

        @SerializedName("version")
        private String version;

        @SerializedName("description")
        private String description;

        @SerializedName("download_url")
        private String downloadUrl;

        @SerializedName("is_mandatory")
        private boolean mandatory;

        @SerializedName("is_available")
        private boolean available;
    }
}
