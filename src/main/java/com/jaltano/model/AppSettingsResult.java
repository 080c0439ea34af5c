/*
 * Maps a settings response. Gson reads the "settings" object into one AppSetting, and that object
 * nests two small records, CofferInvestmentRecord and ContractFirstAnniversary. None of these
 * classes has setters or constructors, so their values come only from deserialization and stay as
 * read. Any key missing from the JSON leaves its field null for objects and strings, and false for
 * booleans.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AppSettingsResult {


    /**
     * Null when the response has no "settings" key, so a caller of getAppSetting must check for
     * null before reading any flag or URL.
     */
    @SerializedName("settings")
    private AppSetting appSetting;

    public AppSetting getAppSetting() {
        return appSetting;
    }


    public static class AppSetting {
        @SerializedName("show_price_push")
        private boolean isShowPricePush;

        @SerializedName("profit_loss_warning_enable")
        private boolean showProfitLossWarning;//双盈亏提醒开关

        @SerializedName("mixinUrl")
        private String mixinUrl;

        @SerializedName("zendeskUrl")
        private String zendeskUrl;


        /**
         * Like the other URL and path strings here, this is null when its key is absent, and no
         * getter supplies a default.
         */
        @SerializedName("upgrade_path")
        private String upgradePath;
        @SerializedName("is_local_man_machine")
        private boolean isLocalManMachine;

        @SerializedName("is_mixin_wallet_enabled")
        private boolean isMixinWalletEnabled;

        @SerializedName("contractProtocolUrl")
        private String contractProtocolUrl;
        @SerializedName("coupon_url")
        private String couponUrl;


        @SerializedName("leverageProtocolUrl")
        private String leverageProtocolUrl;


        @SerializedName("etf_protocol_url")
        private String etfProtocolUrl;
        /**
         * Null unless the response carries coffer_investment_records; getCofferInvestmentRecord
         * returns that null as is.
         */
        @SerializedName("coffer_investment_records")
        private CofferInvestmentRecord cofferInvestmentRecord;

        @SerializedName("contract_first_anniversary_celebration")
        private ContractFirstAnniversary contractFirstAnniversary;

        public CofferInvestmentRecord getCofferInvestmentRecord() {
            return cofferInvestmentRecord;
        }

        public boolean isMixinWalletEnabled() {
            return isMixinWalletEnabled;
        }

        /**
         * Returns exactly what arrived under "zendeskUrl"; nothing here trims it down to a domain
         * despite the getter's name.
         */
        public String getZendeskDomain() {
            return zendeskUrl;
        }

        public String getMixinUrl() {
            return mixinUrl;
        }


        public String getContractProtocolUrl() {
            return contractProtocolUrl;
        }


        public String getEtfProtocolUrl() {
            return etfProtocolUrl;
        }

        public String getLeverageProtocolUrl() {
            return leverageProtocolUrl;
        }

        public String getCouponUrl() {
            return couponUrl;
        }

        /**
         * Uses a get prefix where the other boolean getters use is; it returns the show_price_push
         * flag.
         */
        public boolean getIsShowPricePush() {
            return isShowPricePush;
        }

        public String getUpgradePath() {
            return upgradePath;
        }

        public boolean isShowProfitLossWarning() {
            return showProfitLossWarning;
        }

        public boolean isLocalManMachine() {
            return isLocalManMachine;
        }

        public ContractFirstAnniversary getContractFirstAnniversary() {
            return contractFirstAnniversary;
        }
    }

    /**
     * Pairs an availability flag from is_h5_available with a link from h5_url. A false flag and a
     * null url are separate states that are stored independently.
     */
    public static class CofferInvestmentRecord {
        @SerializedName("is_h5_available")
        private boolean isOK;
        @SerializedName("h5_url")
        private String url;

        public String getUrl() {
            return url;
        }

        public boolean isOK() {
            return isOK;
        }
    }

    /**
     * Gson parses end_time into a Date using the date settings of whatever Gson instance reads the
     * response, so the accepted formats depend on that setup.
     */
    public static class ContractFirstAnniversary {
        @SerializedName("end_time")
        private Date endTime;
        @SerializedName("activity_url")
        private String url;


        public Date getEndTime() {
            return endTime;
        }

        public String getUrl() {
            return url;
        }
    }
}
