/*
 * Wraps the subscriptions array of a response. The list is null when the key is absent, and its
 * items are SubscriptionStatus.Subscription.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 订阅信息返回结果实体类
 */
public class SubscriptionList {
    @SerializedName("subscriptions")
    private List<SubscriptionStatus.Subscription> subscriptions;


    public List<SubscriptionStatus.Subscription> getSubscriptions() {
        return subscriptions;
    }
}
