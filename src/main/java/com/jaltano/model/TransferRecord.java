/*
 * Collects a deposit or withdrawal that callers build through setters. It implements Serializable,
 * so every field type must stay serializable. Strings default to empty text, while amount, fee,
 * both dates, block height and block index start null, so readers must null-check those. The class
 * reuses the state enums from Deposit and WithdrawalItem and an account type from
 * AccountTypeHolder.
 */
package com.jaltano.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Describes a transfer transaction (either deposit or withdrawal).
 */
public class TransferRecord implements Serializable {

    /**
     * Because of these empty-string defaults, the text getters return "" rather than null unless a
     * caller sets null explicitly.
     */
    private String id = "";
    private String name = "";
    private String remark = "";
    private String txHash = "";
    /**
     * These stay null until set, which keeps an unknown amount or fee distinct from zero.
     */
    private BigDecimal amount = null;
    private BigDecimal fee = null;
    private Date createdAt = null;
    private Date confirmedAt = null;
    private String address = "";
    private String memo = "";
    private int serialNumber;
    private String reason = "";
    /**
     * direction says deposit or withdrawal, side holds a deposit state and status holds a
     * withdrawal state. Nothing here keeps them consistent, so one record can carry both states.
     */
    private TransferType direction;
    private Deposit.DepositState side;
    private WithdrawalItem.WithdrawalState status;
    private String network = "";
    private String explorerUrl = "";
    /**
     * Starts false and changes only through setConfirmed, independently of confirmedAt.
     */
    private boolean confirmed = false;
    /**
     * These are boxed Longs, so an unknown block position stays null instead of 0.
     */
    private Long blockHeight = null;
    private Long blockIndex = null;
    private AccountTypeHolder.AccountType txType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public TransferType getDirection() {
        return direction;
    }

    public void setDirection(TransferType direction) {
        this.direction = direction;
    }

    public Deposit.DepositState getSide() {
        return side;
    }

    public void setSide(Deposit.DepositState side) {
        this.side = side;
    }

    public void setStatus(WithdrawalItem.WithdrawalState status) {
        this.status = status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public void setExplorerUrl(String explorerUrl) {
        this.explorerUrl = explorerUrl;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public void setConfirmedAt(Date confirmedAt) {
        this.confirmedAt = confirmedAt;
    }

    /**
     * Gives the record's direction, while Deposit.DepositState and WithdrawalItem.WithdrawalState
     * hold the finer states.
     */
    public enum TransferType {
        DEPOSIT, WITHDRAWAL;
    }

    public String getExplorerUrl() {
        return explorerUrl;
    }

    public String getMemo() {
        return memo;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * Passing null clears a previously known block height.
     */
    public void setBlockHeight(Long blockHeight) {
        this.blockHeight = blockHeight;
    }

    public Long getBlockHeight() {
        return blockHeight;
    }

    public void setBlockIndex(Long blockIndex) {
        this.blockIndex = blockIndex;
    }

    public Long getBlockIndex() {
        return blockIndex;
    }

    public AccountTypeHolder.AccountType getTxType() {
        return txType;
    }

    public void setTxType(AccountTypeHolder.AccountType txType) {
        this.txType = txType;
    }
}
