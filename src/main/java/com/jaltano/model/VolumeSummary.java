/*
 * Reads the fiat trading volume as text and the asset pair with the largest volume; each getter
 * returns null when its key is absent.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class VolumeSummary {
    @SerializedName("fiat_volume")
    private String fiatVolume;
    @SerializedName("max_volume_asset_pair")
    private AssetPair maxVolumeAssetPair;
    public String getFiatVolume() {
        return fiatVolume;
    }

    public AssetPair getMaxVolumeAssetPair() {
        return maxVolumeAssetPair;
    }
}
