/*
 * Adapts a payment account read by Gson to the IOTCGather interface, mostly by returning its
 * fields under the interface's names.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;
import com.jaltano.otc.IOTCGather;

/**
 * 法币支付方式实体类
 */
public class OtcPaymentAccount implements IOTCGather {

    @SerializedName("id")
    private String id;
    @SerializedName("method")
    private PaymentMethodType method;
    @SerializedName("account")
    private String account;
    @SerializedName("account_name")
    private String accountName;
    @SerializedName("bank")
    private String bank;
    @SerializedName("bank_ext")
    private String bankExt;
    @SerializedName("picture_url")
    private String pictureUrl;
    @SerializedName("is_enabled")
    private boolean enabled;
    @SerializedName("tax_num")
    private String taxNumber;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Maps the method enum to a number: BANK_CARD gives 1, ALIPAY 2 and WECHAT 3. Anything else
     * gives 4, including PIX and a null method, which Gson produces when the key is missing or
     * names an unknown constant.
     */
    @Override
    public int getPaymentMethodId() {
        if (method == PaymentMethodType.BANK_CARD) {
            return 1;
        } else if (method == PaymentMethodType.ALIPAY) {
            return 2;
        } else if (method == PaymentMethodType.WECHAT) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Always false here, because this class has no field for a default flag.
     */
    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public String getAccountId() {
        return this.account;
    }

    /**
     * Reports is_enabled, which Gson leaves false when the key is absent.
     */
    @Override
    public boolean isOn() {
        return this.enabled;
    }

    @Override
    public String getBank() {
        return this.bank;
    }

    @Override
    public String getBankExt() {
        return bankExt;
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public String getPicture() {
        return this.pictureUrl;
    }

    @Override
    public String getTaxNum() {
        return this.taxNumber;
    }

    /**
     * The constants' order does not decide the numeric ids; getPaymentMethodId maps each constant
     * explicitly.
     */
    public enum PaymentMethodType {
        BANK_CARD, ALIPAY, WECHAT, PIX
    }
}
