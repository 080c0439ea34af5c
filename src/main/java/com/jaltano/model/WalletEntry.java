package com.jaltano.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Has no JSON annotations. It is filled by its setters or by fromWallet.
 */
public class WalletEntry implements Serializable {
    private String assetId;
    private String marketId;
    private String accountId;
    private String assetSymbol;
    private String quoteSymbol;
    private int precision;
    private String status;
    private BigDecimal balance;
    /**
     * Defaults: confirmed starts false and frozenBalance starts at zero.
     */
    private boolean confirmed = false;
    private BigDecimal frozenBalance = BigDecimal.ZERO;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    public void setAssetSymbol(String assetSymbol) {
        this.assetSymbol = assetSymbol;
    }

    public String getQuoteSymbol() {
        return quoteSymbol;
    }

    public void setQuoteSymbol(String quoteSymbol) {
        this.quoteSymbol = quoteSymbol;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }


    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Account choice: funding is used when FUNDING is asked for or there is no spot account;
     * otherwise spot is used when SPOT is asked for or there is no funding account. For example,
     * SPOT with a null spot account yields the funding account.
     * The withdraw screen reads the fields as: assetSymbol and status = the symbol (API key and unit
     * text), quoteSymbol = the full name, assetId = the asset uuid, precision = the scale, and
     * accountId / marketId = the default / white logo (light / dark theme).
     */
    public static WalletEntry fromWallet(FundAccounts fundAccounts, CreateWithdrawalInput.WithdrawalAccountType accountType) {
        FundAccounts.FundAccount fundAccount;
        if (accountType == CreateWithdrawalInput.WithdrawalAccountType.FUNDING || fundAccounts.getSpot() == null) {
            fundAccount = fundAccounts.getFunding();
        } else if (accountType == CreateWithdrawalInput.WithdrawalAccountType.SPOT || fundAccounts.getFunding() == null) {
            fundAccount = fundAccounts.getSpot();
        } else {
            fundAccount = null;
        }
        WalletEntry entry = new WalletEntry();
        entry.setAssetSymbol(fundAccount.getAsset().getSymbol());
        entry.setQuoteSymbol(fundAccount.getAsset().getName());
        entry.setAssetId(fundAccount.getAsset().getUuid());
        entry.setPrecision(fundAccount.getAsset().getScale());
        entry.setStatus(fundAccount.getAsset().getSymbol());
        entry.setMarketId(fundAccount.getAsset().getLogo().getWhiteLogo());
        entry.setAccountId(fundAccount.getAsset().getLogo().getDefaultLogo());
        // new BigDecimal throws NumberFormatException for a non-numeric string and
        // NullPointerException for null.
        entry.setBalance(new BigDecimal(fundAccount.getTransferableAmount()));
        return entry;
    }
}
