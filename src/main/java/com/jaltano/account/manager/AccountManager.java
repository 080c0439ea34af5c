package com.jaltano.account.manager;

import com.jaltano.account.session.AccountSessionManager;

/**
 * Older name of the session store, kept for the callers that still use it: it hands out the one
 * {@link AccountSessionManager}.
 */
public final class AccountManager {

    private AccountManager() {
    }

    public static AccountSessionManager getInstance() {
        return AccountSessionManager.getInstance();
    }
}
