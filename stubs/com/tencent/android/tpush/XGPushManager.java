// Stand-in for Tencent XG push (com.tencent.android.tpush), which no registry serves: a local
// push client that registers the device with a generated token and keeps accounts and tags on the
// device, so the app's push code runs without the vendor service.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Registers the device and binds accounts and tags, all kept in the app's preferences. */
public class XGPushManager {

    private static final String PREFS = "xg_push_stand_in";

    public static class AccountInfo {
        public final int accountType;
        public final String account;

        public AccountInfo(int accountType, String account) {
            this.accountType = accountType;
            this.account = account;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Gives the device a token (made once and kept) and reports it to the callback. */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void clearAccounts(Context context) {
        prefs(context).edit().remove("accounts").apply();
    }

    public static void upsertAccounts(Context context, List<AccountInfo> accounts, XGIOperateCallback callback) {
        Set<String> stored = new HashSet<>(prefs(context).getStringSet("accounts", new HashSet<>()));
        for (AccountInfo info : accounts) {
            stored.add(info.accountType + ":" + info.account);
        }
        prefs(context).edit().putStringSet("accounts", stored).apply();
        if (callback != null) {
            callback.onSuccess(new ArrayList<>(stored), 0);
        }
    }

    public static void appendTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        Set<String> stored = new HashSet<>(prefs(context).getStringSet("tags", new HashSet<>()));
        stored.addAll(tags);
        prefs(context).edit().putStringSet("tags", stored).apply();
        if (callback != null) {
            callback.onSuccess(operateName, 0);
        }
    }

    public static void delTags(Context context, String operateName, Set<String> tags, XGIOperateCallback callback) {
        Set<String> stored = new HashSet<>(prefs(context).getStringSet("tags", new HashSet<>()));
        stored.removeAll(tags);
        prefs(context).edit().putStringSet("tags", stored).apply();
        if (callback != null) {
            callback.onSuccess(operateName, 0);
        }
    }
}
