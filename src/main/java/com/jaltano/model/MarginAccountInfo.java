package com.jaltano.model;

/**
 * A margin market account pushed by the market socket: the market's risk and its base and quote balances.
 * status and borrowStatus ("0" = normal) stay null when the push carries none.
 */
public class MarginAccountInfo {

    private String name;
    private String riskRate;
    private String liquidationPrice;
    private String baseAsset;
    private String baseBalance;
    private String baseLockedBalance;
    private String baseLoanBalance;
    private String quotaAsset;
    private String quotaBalance;
    private String quotaLockedBalance;
    private String quotaLoanBalance;
    private String status;
    private String borrowStatus;

    private MarginAccountInfo(MarginAccountInfoBuilder builder) {
        this.name = builder.name;
        this.riskRate = builder.riskRate;
        this.liquidationPrice = builder.liquidationPrice;
        this.baseAsset = builder.baseAsset;
        this.baseBalance = builder.baseBalance;
        this.baseLockedBalance = builder.baseLockedBalance;
        this.baseLoanBalance = builder.baseLoanBalance;
        this.quotaAsset = builder.quotaAsset;
        this.quotaBalance = builder.quotaBalance;
        this.quotaLockedBalance = builder.quotaLockedBalance;
        this.quotaLoanBalance = builder.quotaLoanBalance;
        this.status = builder.status;
        this.borrowStatus = builder.borrowStatus;
    }

    public String getName() {
        return name;
    }

    public String getRiskRate() {
        return riskRate;
    }

    public String getLiquidationPrice() {
        return liquidationPrice;
    }

    public String getBaseAsset() {
        return baseAsset;
    }

    public String getBaseBalance() {
        return baseBalance;
    }

    public String getBaseLockedBalance() {
        return baseLockedBalance;
    }

    public String getBaseLoanBalance() {
        return baseLoanBalance;
    }

    public String getQuotaAsset() {
        return quotaAsset;
    }

    public String getQuotaBalance() {
        return quotaBalance;
    }

    public String getQuotaLockedBalance() {
        return quotaLockedBalance;
    }

    public String getQuotaLoanBalance() {
        return quotaLoanBalance;
    }

    public String getStatus() {
        return status;
    }

    public String getBorrowStatus() {
        return borrowStatus;
    }

    public static final class MarginAccountInfoBuilder {
        private String name;
        private String riskRate;
        private String liquidationPrice;
        private String baseAsset;
        private String baseBalance;
        private String baseLockedBalance;
        private String baseLoanBalance;
        private String quotaAsset;
        private String quotaBalance;
        private String quotaLockedBalance;
        private String quotaLoanBalance;
        private String status;
        private String borrowStatus;

        public MarginAccountInfoBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public MarginAccountInfoBuilder setRiskRate(String riskRate) {
            this.riskRate = riskRate;
            return this;
        }

        public MarginAccountInfoBuilder setLiquidationPrice(String liquidationPrice) {
            this.liquidationPrice = liquidationPrice;
            return this;
        }

        public MarginAccountInfoBuilder setBaseAsset(String baseAsset) {
            this.baseAsset = baseAsset;
            return this;
        }

        public MarginAccountInfoBuilder setBaseBalance(String baseBalance) {
            this.baseBalance = baseBalance;
            return this;
        }

        public MarginAccountInfoBuilder setBaseLockedBalance(String baseLockedBalance) {
            this.baseLockedBalance = baseLockedBalance;
            return this;
        }

        public MarginAccountInfoBuilder setBaseLoanBalance(String baseLoanBalance) {
            this.baseLoanBalance = baseLoanBalance;
            return this;
        }

        public MarginAccountInfoBuilder setQuotaAsset(String quotaAsset) {
            this.quotaAsset = quotaAsset;
            return this;
        }

        public MarginAccountInfoBuilder setQuotaBalance(String quotaBalance) {
            this.quotaBalance = quotaBalance;
            return this;
        }

        public MarginAccountInfoBuilder setQuotaLockedBalance(String quotaLockedBalance) {
            this.quotaLockedBalance = quotaLockedBalance;
            return this;
        }

        public MarginAccountInfoBuilder setQuotaLoanBalance(String quotaLoanBalance) {
            this.quotaLoanBalance = quotaLoanBalance;
            return this;
        }

        public MarginAccountInfoBuilder setStatus(String status) {
            this.status = status;
            return this;
        }

        public MarginAccountInfoBuilder setBorrowStatus(String borrowStatus) {
            this.borrowStatus = borrowStatus;
            return this;
        }

        public MarginAccountInfo build() {
            return new MarginAccountInfo(this);
        }
    }
}
