/*
 * Opens the login screen, either unconditionally or only when the stored session calls for it.
 */
package com.jaltano.account;

import android.app.Activity;
import android.content.Intent;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.ui.account.LoginActivity;

import one.big.R;

public class AccountNavigator {

    public static void redirectToLogin(Activity activity) {
        navigateToLogin(activity, false);
    }

    public static void navigateToLogin(Activity current, boolean replace) {
        if (replace) {
            current.startActivity(new Intent(current, LoginActivity.class));
            current.overridePendingTransition(R.anim.push_up_in, 0);
        } else {
            AccountSessionManager instance = AccountSessionManager.getInstance();
            // Without replace, login opens only when there is no token and either the token has
            // expired or fingerprint login is off. With no token, an unexpired token and
            // fingerprint login on, nothing happens.
            if (instance.hasToken()) {
                // A token is present; stay on the current screen
            } else if (instance.isTokenExpired() || !instance.isFingerprintLoginEnabled()) {
                current.startActivity(new Intent(current, LoginActivity.class));
                current.overridePendingTransition(R.anim.push_up_in, 0);
            }
        }
    }

}
