/*
 * Maps a home configuration response: the configs key holds a ConfigBundle with quick entries, top
 * and middle banners, the especially_asset_pair_uuids list, one middle button entry, an
 * announcement URL and search settings. Every list or nested object is null when its key is
 * missing, so each getter needs a null check. Only SearchConfig and MidBtnEntry are Serializable,
 * so only those two can be stored or passed with Java serialization on their own.
 */
package com.jaltano.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HomeConfig {

    @SerializedName("configs")
    private ConfigBundle configs;

    public ConfigBundle getConfigs() {
        return configs;
    }

    /**
     * None of these getters copy anything, so a returned list is the live field, and a caller's
     * changes to it show up in later reads.
     */
    public static class ConfigBundle {
        @SerializedName("quick_entries")
        private List<QuickEntry> quickEntries;
        @SerializedName("banners")
        private List<Banner> banners;
        @SerializedName("especially_asset_pair_uuids")
        private List<String> especiallyAssetPairUuids;
        @SerializedName("middle_banners")
        private List<MiddleBanner> middleBanners;
        @SerializedName("mid_btn_entry")
        private MidBtnEntry midBtnEntry;
        @SerializedName("all_announcement_url")
        private String allAnnouncementUrl;
        @SerializedName("search")
        private SearchConfig search;

        public List<String> getEspeciallyAssetPairUuids() {
            return especiallyAssetPairUuids;
        }

        public List<QuickEntry> getQuickEntries() {
            return quickEntries;
        }

        public List<Banner> getBanners() {
            return banners;
        }

        public List<MiddleBanner> getMiddleBanners() {
            return middleBanners;
        }

        public MidBtnEntry getMidBtnEntry() {
            return midBtnEntry;
        }

        public String getAllAnnouncementUrl() {
            return allAnnouncementUrl;
        }

        public SearchConfig getSearch() {
            return search;
        }

        /**
         * Holds the default_value string and a list of hot strings; both are null when their keys
         * are absent.
         */
        public static class SearchConfig implements Serializable {
            @SerializedName("default_value")
            private String defaultValue;
            @SerializedName("hot")
            private List<String> hot;

            public String getDefaultValue() {
                return defaultValue;
            }

            public List<String> getHot() {
                return hot;
            }
        }

        public static class MidBtnEntry implements Serializable {
            @SerializedName("image_url")
            private String imageUrl;

            @SerializedName("link_url")
            private String linkUrl;

            public String getImageUrl() {
                return imageUrl;
            }

            /**
             * TextUtils.isEmpty treats null and "" alike, so this is true only when both URLs are
             * non-null and non-empty. For example, imageUrl "a.png" with a null linkUrl gives
             * false. linkUrl has no getter and is read only here.
             */
            public boolean isValid() {
                return !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(linkUrl);
            }
        }

        /**
         * MiddleBanner and Banner map the same two keys but are separate types. They parse
         * identically, yet one cannot stand in for the other in a typed list.
         */
        public static class MiddleBanner {
            @SerializedName("link_url")
            private String linkUrl;
            @SerializedName("image_url")
            private String imageUrl;

            public String getLinkUrl() {
                return linkUrl;
            }

            public String getImageUrl() {
                return imageUrl;
            }
        }

        public static class Banner {
            @SerializedName("link_url")
            private String linkUrl;
            @SerializedName("image_url")
            private String imageUrl;

            public String getLinkUrl() {
                return linkUrl;
            }

            public String getImageUrl() {
                return imageUrl;
            }
        }

        /**
         * One quick entry with a title, icon and badge, plus link_url and native_url as separate
         * keys; either key may be null if the JSON leaves it out.
         */
        public static class QuickEntry {
            @SerializedName("title")
            private String title;
            @SerializedName("icon_url")
            private String iconUrl;
            @SerializedName("link_url")
            private String linkUrl;
            @SerializedName("native_url")
            private String nativeUrl;
            @SerializedName("badge_url")
            private String badgeUrl;

            public String getTitle() {
                return title;
            }

            public String getIconUrl() {
                return iconUrl;
            }

            public String getLinkUrl() {
                return linkUrl;
            }

            public String getNativeUrl() {
                return nativeUrl;
            }

            public String getBadgeUrl() {
                return badgeUrl;
            }
        }
    }
}
