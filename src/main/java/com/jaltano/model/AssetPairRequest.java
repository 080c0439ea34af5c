/*
 * Wraps a list of asset pair ids so Gson writes them as one JSON array under asset_pair_uuids.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssetPairRequest {
    @SerializedName("asset_pair_uuids")
    public List<String> assetPairUuids;

    public AssetPairRequest(List<String> assetPairUuids) {
        this.assetPairUuids = assetPairUuids;
    }
}
