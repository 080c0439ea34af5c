/*
 * Profile of a user as parsed by Gson, exposed through getters plus a few derived or renamed
 * checks. Flags declared as primitive boolean read as false when their key is absent, while the
 * boxed Boolean and Integer fields read as null, so callers of getAssetPinEnabled, getOtpEnabled
 * and getSecurityLevel must handle null. isVerified derives its answer from kycState, and
 * isEtfAgreed and hasSignedLiquidityAgreement only forward to the plain flag getters.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    @SerializedName("id")
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("name")
    private String name;

    @SerializedName("security_level")
    private Integer securityLevel;

    /**
     * Boxed, unlike invalid and the agreement flags below, so an absent key gives null here rather
     * than false.
     */
    @SerializedName("asset_pin_enabled")
    private Boolean assetPinEnabled;

    @SerializedName("is_otp_enabled")
    private Boolean otpEnabled;

    @SerializedName("kyc_state")
    private KycInfo.KycState kycState;

    /**
     * Primitive, so it is false whenever the JSON has no is_invalid key.
     */
    @SerializedName("is_invalid")
    private boolean invalid;

    @SerializedName("leverage_agreement_status")
    private LeverageAgreementStatus leverageAgreementStatus;

    @SerializedName("contract_agreement_status")
    private ContractAgreementStatus contractAgreementStatus;

    /**
     * Gson reads any value other than DISABLED, ALWAYS or TWO_HOURS as null.
     */
    @SerializedName("trade_verify_pin_interval")
    private TradeVerifyPinInterval tradeVerifyPinInterval;

    @SerializedName("is_agreed_etf")
    private boolean agreedEtf;

    @SerializedName("is_subaccount")
    private boolean subaccount;

    @SerializedName("username")
    private String username;

    @SerializedName("kyc_nation")
    private String kycNation;

    @SerializedName("is_agreed_amm")
    private boolean agreedAmm;

    @SerializedName("is_withdraw_only")
    private boolean withdrawOnly;

    public UserProfile() {
        // ignore
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public Integer getSecurityLevel() {
        return securityLevel;
    }

    public Boolean getAssetPinEnabled() {
        return assetPinEnabled;
    }

    public Boolean getOtpEnabled() {
        return otpEnabled;
    }

    public KycInfo.KycState getKycState() {
        return kycState;
    }

    /**
     * Basic identity verification is passed: the KYC state is ACCEPTED or one of the advanced
     * states, which only follow an accepted basic check. A null (unknown) state is not verified.
     */
    public boolean isVerified() {
        // Comparing enum constants with == needs no null guard, since null equals none of the
        // four; any KycState not listed here yields false.
        return kycState == KycInfo.KycState.ACCEPTED
                || kycState == KycInfo.KycState.ADV_SUBMITTED
                || kycState == KycInfo.KycState.ADV_ACCEPTED
                || kycState == KycInfo.KycState.ADV_REJECTED;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public LeverageAgreementStatus getLeverageAgreementStatus() {
        return leverageAgreementStatus;
    }

    public ContractAgreementStatus getContractAgreementStatus() {
        return contractAgreementStatus;
    }

    public TradeVerifyPinInterval getTradeVerifyPinInterval() {
        return tradeVerifyPinInterval;
    }

    public boolean isAgreedEtf() {
        return agreedEtf;
    }

    /** The ETF agreement flag under the name the trade screen reads (Kotlin: isEtfAgreed). */
    public boolean isEtfAgreed() {
        // Delegates rather than reading the field itself, so both names always agree.
        return isAgreedEtf();
    }

    public boolean isSubaccount() {
        return subaccount;
    }

    public String getUsername() {
        return username;
    }

    public String getKycNation() {
        return kycNation;
    }

    public boolean isAgreedAmm() {
        return agreedAmm;
    }

    /** Whether the liquidity (AMM) agreement is signed. */
    public boolean hasSignedLiquidityAgreement() {
        // Same value as isAgreedAmm.
        return isAgreedAmm();
    }

    public boolean isWithdrawOnly() {
        return withdrawOnly;
    }

    public enum TradeVerifyPinInterval {
        DISABLED, ALWAYS, TWO_HOURS
    }

    /**
     * Both agreement enums use the same two constant names but are separate types, so their values
     * cannot be compared with each other directly.
     */
    public enum ContractAgreementStatus {
        AGREED, NOT_AGREED
    }

    public enum LeverageAgreementStatus {
        AGREED, NOT_AGREED,
    }
}
