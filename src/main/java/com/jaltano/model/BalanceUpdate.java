package com.jaltano.model;

/**
 * A spot account balance pushed by the market socket.
 */
public class BalanceUpdate {

    private String asset;
    private String balance;
    private String lockedBalance;

    private BalanceUpdate(BalanceUpdateBuilder builder) {
        this.asset = builder.asset;
        this.balance = builder.balance;
        this.lockedBalance = builder.lockedBalance;
    }

    public String getAsset() {
        return asset;
    }

    public String getBalance() {
        return balance;
    }

    public String getLockedBalance() {
        return lockedBalance;
    }

    public static final class BalanceUpdateBuilder {
        private String asset;
        private String balance;
        private String lockedBalance;

        public BalanceUpdateBuilder setAsset(String asset) {
            this.asset = asset;
            return this;
        }

        public BalanceUpdateBuilder setBalance(String balance) {
            this.balance = balance;
            return this;
        }

        public BalanceUpdateBuilder setLockedBalance(String lockedBalance) {
            this.lockedBalance = lockedBalance;
            return this;
        }

        public BalanceUpdate build() {
            return new BalanceUpdate(this);
        }
    }
}
