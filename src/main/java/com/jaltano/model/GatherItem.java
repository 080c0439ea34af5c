package com.jaltano.model;

/**
 * A payment account (bank, Alipay, WeChat, Pix) as a row of the merchant's payment picker, with
 * whether the merchant has picked it for the ad (select).
 */
public class GatherItem {
    private final String id;
    private final int paymentMethodId;
    private final String accountId;
    private final boolean isDefault;
    private final boolean on;
    private final String bank;
    private final String bankExt;
    private final String accountName;
    private final String picture;
    private boolean select;
    private final String taxNum;

    public GatherItem(String id, int paymentMethodId, String accountId, boolean isDefault, boolean on,
                      String bank, String bankExt, String accountName, String picture, boolean select,
                      String taxNum) {
        this.id = id;
        this.paymentMethodId = paymentMethodId;
        this.accountId = accountId;
        this.isDefault = isDefault;
        this.on = on;
        this.bank = bank;
        this.bankExt = bankExt;
        this.accountName = accountName;
        this.picture = picture;
        this.select = select;
        this.taxNum = taxNum;
    }

    public String getId() {
        return id;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean getOn() {
        return on;
    }

    public String getBank() {
        return bank;
    }

    public String getBankExt() {
        return bankExt;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getTaxNum() {
        return taxNum;
    }
}
