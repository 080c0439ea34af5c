/*
 * Reads a subscription state response. state holds whether the user is subscribed and, if present,
 * the subscription itself with its id, type and the bound asset's display name. SubscriptionList
 * reuses the nested types, and AssetBindingRequest reuses SubscribeType for its subscription type.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

/**
 * 订阅状态实体类
 */
public class SubscriptionStatus {

    @SerializedName("state")
    private SubscriptionState state;

    public SubscriptionStatus() {
        //do nothing
    }

    public SubscriptionState getState() {
        return state;
    }

    public enum SubscribeType {
        DEPOSIT_ON, WITHDRAWAL_ON
    }

    /**
     * isSubscribed defaults to false and subscription to null when their keys are missing.
     */
    public class SubscriptionState {
        @SerializedName("is_subscribed")
        private boolean isSubscribed;
        @SerializedName("subscription")
        private Subscription subscription;

        public boolean isSubscribed() {
            return isSubscribed;
        }

        public Subscription getSubscription() {
            return subscription;
        }
    }

    public class AssetDisplay {
        @SerializedName("display_name")
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * id is an int, so Gson leaves it at 0 when it is absent.
     */
    public class Subscription {
        @SerializedName("binding_asset")
        private AssetDisplay bindingAsset;
        @SerializedName("id")
        private int id;
        @SerializedName("subscribe_type")
        private SubscribeType subscribeType;

        public AssetDisplay getBindingAsset() {
            return bindingAsset;
        }

        public int getId() {
            return id;
        }

        public SubscribeType getSubscribeType() {
            return subscribeType;
        }
    }
}
