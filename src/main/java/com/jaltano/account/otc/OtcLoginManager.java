package com.jaltano.account.otc;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.otc.IOTCLoginStatus;

/**
 * The OTC login state of the session, as the OTC screens reach it; it is kept by
 * {@link AccountSessionManager}.
 */
public final class OtcLoginManager {

    private static final OtcLoginManager INSTANCE = new OtcLoginManager();

    private OtcLoginManager() {
    }

    public static OtcLoginManager getInstance() {
        return INSTANCE;
    }

    public IOTCLoginStatus getLoginStatus() {
        return AccountSessionManager.getInstance().getOtcLoginStatus();
    }

    /**
     * Stores the OTC login status; disabled=true marks OTC as refused for this account.
     */
    public void setLoginStatus(IOTCLoginStatus status, boolean disabled) {
        AccountSessionManager.getInstance().updateOtcLoginStatus(status, disabled);
    }
}
