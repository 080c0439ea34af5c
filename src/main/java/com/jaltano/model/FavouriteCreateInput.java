/*
 * Request body that carries only the asset_pair_uuid of one pair. It is built through
 * FavouriteCreateInputBuilder, and a missing UUID stays null.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class FavouriteCreateInput {
    @SerializedName("asset_pair_uuid")
    private String assetPairUuid;

    private FavouriteCreateInput(FavouriteCreateInputBuilder builder) {
        assetPairUuid = builder.assetPairUuid;
    }

    @Override
    public String toString() {
        // The label reads CreateFavouriteInput rather than this class's name, so search output for
        // that text.
        return "\n" +
                "class CreateFavouriteInput {\n" +
                "  assetPairUuid: " + assetPairUuid + "\n" +
                "}\n";
    }

    public static final class FavouriteCreateInputBuilder {
        private String assetPairUuid;

        public FavouriteCreateInputBuilder setAssetPairUuid(String assetPairUuid) {
            this.assetPairUuid = assetPairUuid;
            return this;
        }

        public FavouriteCreateInput build() {
            return new FavouriteCreateInput(this);
        }
    }
}
