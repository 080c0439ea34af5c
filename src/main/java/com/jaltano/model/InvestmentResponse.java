/*
 * Models the single investment held under the investment key: amount, asset with logo, pool
 * settings, status, repeat flag, start and distribution times, exit damages and per-symbol
 * profits. Every nested class is Serializable, so the whole object graph can be written with Java
 * serialization. The pool settings reuse InvestmentsData.RunningType instead of declaring their
 * own enum, so both models share one set of running types.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class InvestmentResponse implements Serializable {

    @SerializedName("investment")
    private Investment investment;

    public Investment getInvestment() {
        return investment;
    }

    public static class Investment implements Serializable {
        @SerializedName("amount")
        private String amount;

        @SerializedName("asset")
        private InvestAsset asset;

        @SerializedName("mining_pool_detail")
        private MiningPoolDetail miningPoolDetail;

        @SerializedName("status")
        private InvestmentStatus status;

        /**
         * A primitive boolean, so a missing is_repeat reads as false and cannot be told apart from
         * an explicit false.
         */
        @SerializedName("is_repeat")
        private boolean repeat;

        @SerializedName("started_at")
        private Date startedAt;

        @SerializedName("distributed_at")
        private Date distributedAt;

        /**
         * Kept as a string like every other amount here, so no precision is lost before the caller
         * parses it.
         */
        @SerializedName("exit_damages")
        private String exitDamages;

        @SerializedName("profits")
        private List<InvestProfit> profits;

        public String getAmount() {
            return amount;
        }

        public InvestAsset getAsset() {
            return asset;
        }

        public InvestmentStatus getStatus() {
            return status;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public Date getStartedAt() {
            return startedAt;
        }

        public Date getDistributedAt() {
            return distributedAt;
        }

        public String getExitDamages() {
            return exitDamages;
        }

        public MiningPoolDetail getMiningPoolDetail() {
            return miningPoolDetail;
        }

        public List<InvestProfit> getProfits() {
            return profits;
        }

        /**
         * exitPeriod is an int here, while InvestmentsData.MiningPool reads the same exit_period
         * key as a string. The three flags are primitives and read as false when their keys are
         * missing.
         */
        public static class MiningPoolDetail implements Serializable {

            @SerializedName("running_type")
            private InvestmentsData.RunningType runningType;

            @SerializedName("exit_period")
            private int exitPeriod;

            @SerializedName("is_cancelable")
            private boolean cancelable;

            @SerializedName("is_quick_cancelable")
            private boolean quickCancelable;

            @SerializedName("is_repeatable")
            private boolean repeatable;

            /**
             * When principal and profits arrive after a normal exit, as display text.
             */
            @SerializedName("exit_arrival_time")
            private String exitArrivalTime;

            public InvestmentsData.RunningType getRunningType() {
                return runningType;
            }

            public int getExitPeriod() {
                return exitPeriod;
            }

            public boolean isCancelable() {
                return cancelable;
            }

            public boolean isQuickCancelable() {
                return quickCancelable;
            }

            public boolean isRepeatable() {
                return repeatable;
            }

            public String getExitArrivalTime() {
                return exitArrivalTime;
            }
        }

        /**
         * rate is a string here, whereas InvestmentsData.InvestmentProfit parses rate as a double.
         * manage_fee is also kept as a string.
         */
        public static class InvestProfit implements Serializable {
            @SerializedName("symbol")
            private String symbol;
            @SerializedName("amount")
            private String amount;
            @SerializedName("rate")
            private String rate;
            @SerializedName("manage_fee")
            private String manageFee;

            public String getManageFee() {
                return manageFee;
            }

            public String getSymbol() {
                return symbol;
            }

            public String getAmount() {
                return amount;
            }

            public String getRate() {
                return rate;
            }
        }

        /**
         * Only the white logo variant is mapped; Gson ignores any other keys in the logo object.
         */
        public static class InvestAsset implements Serializable {
            @SerializedName("symbol")
            private String symbol;

            @SerializedName("logo")
            private InvestAssetLogo logo;

            public String getSymbol() {
                return symbol;
            }

            public InvestAssetLogo getLogo() {
                return logo;
            }

            public static class InvestAssetLogo implements Serializable {

                @SerializedName("white")
                private String white;

                public String getWhite() {
                    return white;
                }
            }
        }
    }

    /**
     * Uses the same constant names as InvestmentsData.InvestmentRecordStatus but is a distinct
     * type, so converting between them needs valueOf(other.name()). An unlisted status string
     * deserializes to null.
     */
    public enum InvestmentStatus {
        COLLECTED,
        ACTIVATED,
        FINISH_SETTLED,
        CANCEL_SETTLED,
        QUICK_CANCEL_SETTLED,
        FINISHED,
        CANCELLED,
        QUICK_CANCELLED
    }

}
