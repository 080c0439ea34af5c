/*
 * Models a list of investments, each with its asset, pool settings, status, repeat flag, period,
 * four timestamps, exit damages and per-symbol profits. The pool object carries limits, invested
 * totals, flags, a forecast cycle with four date strings and a localized name. RunningType is
 * declared here and is also used by InvestmentResponse, so changing its constants affects both
 * models. Every nested class except InvestmentAssetLogo has a toString that prints all its fields,
 * and these nest, so printing InvestmentsData dumps the whole tree.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class InvestmentsData {
    /**
     * Null when the investments key is absent and empty when the JSON holds [], so callers must
     * handle both.
     */
    @SerializedName("investments")
    private List<InvestmentItem> investments;

    public List<InvestmentItem> getInvestments() {
        return investments;
    }

    @Override
    public String toString() {
        return "DataBean{" +
                "investments=" + investments +
                '}';
    }

    /**
     * Statuses are matched by exact constant name, and a string not listed here becomes null.
     * InvestmentResponse.InvestmentStatus has the same names but is a separate type.
     */
    public enum InvestmentRecordStatus {
        COLLECTED,
        ACTIVATED,
        FINISH_SETTLED,
        CANCEL_SETTLED,
        QUICK_CANCEL_SETTLED,
        FINISHED,
        CANCELLED,
        QUICK_CANCELLED
    }

    /**
     * One investment record. Fields without getters, such as repeat, investedAt and exitDamages,
     * can be seen only through toString.
     */
    public static class InvestmentItem {

        /**
         * A primitive int, so an absent id reads as 0, which cannot be told apart from a real id
         * of 0.
         */
        @SerializedName("id")
        private int id;

        @SerializedName("amount")
        private String amount;

        @SerializedName("asset")
        private InvestmentAsset asset;

        @SerializedName("mining_pool_detail")
        private MiningPool miningPoolDetail;

        @SerializedName("status")
        private InvestmentRecordStatus status;

        @SerializedName("is_repeat")
        private boolean repeat;

        /**
         * Also a primitive int, so a missing invest_period reads as 0.
         */
        @SerializedName("invest_period")
        private int investPeriod;

        @SerializedName("invested_at")
        private Date investedAt;

        @SerializedName("started_at")
        private Date startedAt;

        @SerializedName("ended_at")
        private Date endedAt;

        @SerializedName("distributed_at")
        private Date distributedAt;

        @SerializedName("exit_damages")
        private String exitDamages;

        @SerializedName("profits")
        private List<InvestmentProfit> profits;

        public int getId() {
            return id;
        }

        public MiningPool getMiningPoolDetail() {
            return miningPoolDetail;
        }

        public String getAmount() {
            return amount;
        }

        public InvestmentAsset getAsset() {
            return asset;
        }

        public InvestmentRecordStatus getStatus() {
            return status;
        }

        public int getInvestPeriod() {
            return investPeriod;
        }

        public Date getStartedAt() {
            return startedAt;
        }

        public Date getEndedAt() {
            return endedAt;
        }

        public Date getDistributedAt() {
            return distributedAt;
        }

        public List<InvestmentProfit> getProfits() {
            return profits;
        }

        @Override
        public String toString() {
            return "InvestmentsBean{" +
                    "id=" + id +
                    ", miningPoolDetail=" + miningPoolDetail +
                    ", amount=" + amount +
                    ", asset=" + asset +
                    ", status='" + status + '\'' +
                    ", isRepeat=" + repeat +
                    ", investPeriod=" + investPeriod +
                    ", investedAt='" + investedAt + '\'' +
                    ", startedAt='" + startedAt + '\'' +
                    ", endedAt='" + endedAt + '\'' +
                    ", distributedAt='" + distributedAt + '\'' +
                    ", exitDamages='" + exitDamages + '\'' +
                    ", profits=" + profits +
                    '}';
        }

        /**
         * Asset summary with uuid, symbol, name, logo and scale. scale stays a string and must be
         * parsed before any numeric use.
         */
        public static class InvestmentAsset {

            @SerializedName("uuid")
            private String uuid;
            @SerializedName("symbol")
            private String symbol;
            @SerializedName("name")
            private String name;
            @SerializedName("logo")
            private InvestmentAssetLogo logo;
            @SerializedName("scale")
            private String scale;

            public String getSymbol() {
                return symbol;
            }

            public String getScale() {
                return scale;
            }

            @Override
            public String toString() {
                return "AssetBean{" +
                        "uuid='" + uuid + '\'' +
                        ", symbol='" + symbol + '\'' +
                        ", name='" + name + '\'' +
                        ", logo=" + logo +
                        ", scale=" + scale +
                        '}';
            }

            /**
             * Declares no fields, so Gson creates an instance for a logo object but drops all of
             * its keys. Printing it falls back to Object.toString, which gives the class name and
             * a hash.
             */
            public static class InvestmentAssetLogo {

            }
        }

        /**
         * Per-symbol profit. Unlike the string rate in InvestmentResponse, rate here is a double
         * and carries binary rounding; for example, 0.1 is held as the nearest double.
         */
        public static class InvestmentProfit {

            @SerializedName("symbol")
            private String symbol;
            @SerializedName("rate")
            private double rate;
            @SerializedName("amount")
            private String amount;

            public String getSymbol() {
                return symbol;
            }

            public double getRate() {
                return rate;
            }

            @Override
            public String toString() {
                return "ProfitsBean{" +
                        "symbol='" + symbol + '\'' +
                        ", rate=" + rate +
                        ", amount=" + amount +
                        '}';
            }


        }

        /**
         * Pool settings for one investment. Limits and amounts stay strings for exact decimals,
         * the four booleans default to false, and id and runningPeriod default to 0 when missing.
         * Only getRunningType is exposed; every other field is visible only through toString.
         */
        public static class MiningPool {

            @SerializedName("id")
            private int id;

            @SerializedName("name")
            private LocalizedName name;

            @SerializedName("running_type")
            private RunningType runningType;

            @SerializedName("running_period")
            private int runningPeriod;

            @SerializedName("limit_amount")
            private String limitAmount;

            @SerializedName("customer_limit")
            private String customerLimit;

            @SerializedName("min_amount")
            private String minAmount;

            @SerializedName("is_multiple_amount")
            private boolean multipleAmount;

            @SerializedName("invested_amount")
            private String investedAmount;

            @SerializedName("invested_times")
            private String investedTimes;

            /**
             * A string here, while InvestmentResponse's MiningPoolDetail reads the same
             * exit_period key as an int.
             */
            @SerializedName("exit_period")
            private String exitPeriod;

            @SerializedName("is_cancelable")
            private boolean cancelable;

            @SerializedName("is_quick_cancelable")
            private boolean quickCancelable;

            @SerializedName("is_repeatable")
            private boolean repeatable;

            @SerializedName("forecast_cycle")
            private ForecastCycle forecastCycle;

            /**
             * The elements are typed Object, so Gson fills them with its generic forms: maps for
             * JSON objects, lists for arrays, Double for numbers, and String and Boolean. Callers
             * must check types and cast.
             */
            @SerializedName("profit_rates")
            private List<Object> profitRates;

            public RunningType getRunningType() {
                return runningType;
            }

            @Override
            public String toString() {
                return "MiningPoolDetailBean{" +
                        "id=" + id +
                        ", name=" + name +
                        ", runningType='" + runningType + '\'' +
                        ", runningPeriod=" + runningPeriod +
                        ", limitAmount=" + limitAmount +
                        ", customerLimit=" + customerLimit +
                        ", minAmount=" + minAmount +
                        ", isMultipleAmount=" + multipleAmount +
                        ", investedAmount=" + investedAmount +
                        ", investedTimes=" + investedTimes +
                        ", exitPeriod=" + exitPeriod +
                        ", isCancelable=" + cancelable +
                        ", isQuickCancelable=" + quickCancelable +
                        ", isRepeatable=" + repeatable +
                        ", forecastCycle=" + forecastCycle +
                        ", setProfitRates=" + profitRates +
                        '}';
            }

            /**
             * The four dates are kept as raw strings, so no date parsing happens here and the
             * format is whatever the JSON sends.
             */
            public static class ForecastCycle {

                @SerializedName("join_date")
                private String joinDate;
                @SerializedName("interst_start")
                private String interstStart;
                @SerializedName("interst_end")
                private String interstEnd;
                @SerializedName("grant_date")
                private String grantDate;

                @Override
                public String toString() {
                    return "ForecastCycleBean{" +
                            "joinDate='" + joinDate + '\'' +
                            ", interstStart='" + interstStart + '\'' +
                            ", interstEnd='" + interstEnd + '\'' +
                            ", grantDate='" + grantDate + '\'' +
                            '}';
                }
            }

            public static class LocalizedName {
                @SerializedName("zh-CN")
                private String zhCn;
                @SerializedName("en-US")
                private String enUs;

                @Override
                public String toString() {
                    return "NameBean{" +
                            "zhcn='" + zhCn + '\'' +
                            ", enus='" + enUs + '\'' +
                            '}';
                }
            }
        }
    }

    /**
     * Shared by InvestmentItem's pool and InvestmentResponse's pool detail; an unlisted running
     * type string deserializes to null in both.
     */
    public enum RunningType {
        DEMAND,
        FIXED,
        UNCERTAINTY
    }
}
