/*
 * Decides whether an error from one of three API clients means the session token is no longer
 * valid. If so it logs out and sends a local broadcast with action "action_token_has_expired", and
 * returns true only in that case. HTTP errors are matched against a fixed set of error codes, OTC
 * errors against code 401, and BaseFex errors against five "anomaly.token/..." strings.
 */
package com.jaltano.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.jaltano.HttpStatusException;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.AppHolder;
import com.jaltano.basefex.BaseFexApiException;
import com.jaltano.otc.OTCApiException;

public class TokenExpiryHandler {

    public static boolean handleTokenExpiry(Throwable throwable) {
        if (throwable instanceof HttpStatusException) {
            HttpStatusException e = ((HttpStatusException) throwable);
            int code = e.getErrorCode();
            switch (code) {
                case 40004:
                case 40106:
                case 40107:
                case 40108:
                case 40109:
                case 40110:
                case 40399: {
                    // With no token held, the HTTP branch does nothing and returns false, so
                    // failing requests after a logout send no further broadcasts.
                    if (!AccountSessionManager.getInstance().hasToken()) {
                        break;
                    }
                    AccountSessionManager.getInstance().logout();
                    Intent intent = new Intent("action_token_has_expired");
                    // Only this branch adds "code" and an optional "msg", so receivers must also
                    // handle intents without them.
                    intent.putExtra("code", code);
                    String message = e.getErrorMessage();
                    if (!TextUtils.isEmpty(message)) {
                        intent.putExtra("msg", message);
                    }
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process.
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppHolder.app).sendBroadcast(intent);
                    return true;
                }
                default:
                    break;
            }
        } else if (throwable instanceof OTCApiException) {
            OTCApiException e = (OTCApiException) throwable;
            // Like the HTTP branch, this one acts only while a token is still held.
            if (e.getErrorCode() == 401 && AccountSessionManager.getInstance().hasToken()) {
                AccountSessionManager.getInstance().logout();
                Intent intent = new Intent("action_token_has_expired");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppHolder.app).sendBroadcast(intent);
                return true;
            }
        } else if (throwable instanceof BaseFexApiException) {
            BaseFexApiException e = (BaseFexApiException) throwable;
            String anomaly = e.getAnomaly();
            // This branch does not check hasToken, so each matching error logs out and broadcasts
            // again.
            if (anomaly.equals("anomaly.token/invalid") ||
                    anomaly.equals("anomaly.token/required") ||
                    anomaly.equals("anomaly.token/device-unauthorized") ||
                    anomaly.equals("anomaly.token/device-not-found") ||
                    anomaly.equals("anomaly.token/permission-denied")) {
                AccountSessionManager.getInstance().logout();
                Intent intent = new Intent("action_token_has_expired");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppHolder.app).sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }
}
