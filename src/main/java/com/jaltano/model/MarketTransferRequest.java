/*
 * Request body naming a market, an asset and an amount, built through MarketTransferRequestBuilder
 * and written out by Gson.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class MarketTransferRequest {
    @SerializedName("market_uuid")
    private String marketUuid;

    @SerializedName("asset_uuid")
    private String assetUuid;

    @SerializedName("amount")
    private String amount;

    /**
     * Private, so the builder is the only way in; the three fields are copied at this call, so
     * later builder changes do not reach a built request.
     */
    private MarketTransferRequest(MarketTransferRequestBuilder builder) {
        this.marketUuid = builder.marketUuid;
        this.assetUuid = builder.assetUuid;
        this.amount = builder.amount;
    }

    public static class MarketTransferRequestBuilder {
        private String marketUuid;
        private String assetUuid;
        private String amount;

        public MarketTransferRequestBuilder withMarketUuid(String marketUuid) {
            this.marketUuid = marketUuid;
            return this;
        }

        public MarketTransferRequestBuilder withAssetUuid(String assetUuid) {
            this.assetUuid = assetUuid;
            return this;
        }

        public MarketTransferRequestBuilder withAmount(String amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Fields never set stay null, and Gson by default leaves null fields out of the JSON.
         */
        public MarketTransferRequest build() {
            return new MarketTransferRequest(this);
        }
    }

}
