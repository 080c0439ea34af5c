/*
 * Holds one page of asset movement records read from JSON: a list of items plus pagination
 * counters. Each item carries amount, direction, state and time, ids, memo and trace id, and a
 * nested record pairing the mixin asset with its bound asset. Every nested class overrides
 * toString to print all its fields under JSON-style names, so printing the top object prints the
 * whole page.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MixinAssetDetail implements Serializable, Cloneable {

    @SerializedName("items")
    private List<MixinAssetItem> items;
    @SerializedName("pagination")
    private Pagination pagination;

    public List<MixinAssetItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "MixinAssetDetail{" +
                "items=" + items +
                ", pagination=" + pagination +
                '}';
    }

    /**
     * Counters are ints, so any absent key reads as 0; there are no getters, and the values appear
     * only through toString.
     */
    public static class Pagination {
        @SerializedName("current_page")
        private int currentPage;
        @SerializedName("per_page")
        private int perPage;
        @SerializedName("total_pages")
        private int totalPages;
        @SerializedName("total_records")
        private int totalRecords;

        @Override
        public String toString() {
            return "PaginationBean{" +
                    "current_page=" + currentPage +
                    ", per_page=" + perPage +
                    ", total_pages=" + totalPages +
                    ", total_records=" + totalRecords +
                    '}';
        }
    }

    /**
     * Direction and state stay as raw strings here rather than enums as in Transfer, so any value
     * from the server is kept unchanged.
     */
    public static class MixinAssetItem {

        @SerializedName("binding_mixin_asset")
        private BindingMixinAsset bindingMixinAsset;
        @SerializedName("amount")
        private String amount;
        @SerializedName("direction")
        private String direction;
        @SerializedName("state")
        private String state;
        @SerializedName("created_at")
        private Date createdAt;
        @SerializedName("mixin_recipient_id")
        private String mixinRecipientId;
        @SerializedName("mixin_asset_id")
        private String mixinAssetId;
        @SerializedName("memo")
        private String memo;
        @SerializedName("trace_id")
        private String traceId;

        public String getAmount() {
            return amount;
        }

        public String getDirection() {
            return direction;
        }

        public String getState() {
            return state;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        /**
         * Quotes createdAt, so a null date prints as 'null' and a set date prints in Date's
         * default format.
         */
        @Override
        public String
        toString() {
            return "ItemsBean{" +
                    "binding_mixin_asset=" + bindingMixinAsset +
                    ", amount='" + amount + '\'' +
                    ", direction='" + direction + '\'' +
                    ", state='" + state + '\'' +
                    ", created_at='" + createdAt + '\'' +
                    ", mixin_recipient_id='" + mixinRecipientId + '\'' +
                    ", mixin_asset_id='" + mixinAssetId + '\'' +
                    ", memo='" + memo + '\'' +
                    ", trace_id='" + traceId + '\'' +
                    '}';
        }

        /**
         * Uses the same three JSON keys as BindingAssetBalance; transferable is a boxed Boolean,
         * so a missing is_transferable stays null instead of false.
         */
        public static class BindingMixinAsset {

            @SerializedName("mixin_asset")
            private MixinAsset mixinAsset;

            @SerializedName("binding_asset")
            private BindingAsset bindingAsset;

            @SerializedName("is_transferable")
            private Boolean transferable;

            @Override
            public String toString() {
                return "BindingMixinAssetBean{" +
                        "mixin_asset=" + mixinAsset +
                        ", bindingAsset=" + bindingAsset +
                        ", is_transferable=" + transferable +
                        '}';
            }
        }
    }
}
