/*
 * Plain holder filled through its constructor, which stores all seven values as given, nulls
 * included. No field carries a SerializedName, and only the order id has a getter.
 */
package com.jaltano.model;

public class OrderInfo {
    private String orderId;
    private String pairName;
    private CreateWithdrawalInput.WithdrawalAccountType side;
    private String price;
    private String amount;
    private String status;
    private String createdAt;

    public OrderInfo(String orderId, String pairName, CreateWithdrawalInput.WithdrawalAccountType side, String price, String amount,
                     String status, String createdAt) {
        this.orderId = orderId;
        this.pairName = pairName;
        this.side = side;
        this.price = price;
        this.amount = amount;
        this.status = status;
        this.createdAt = createdAt;
    }

    public String getOrderId() {
        return orderId;
    }
}
