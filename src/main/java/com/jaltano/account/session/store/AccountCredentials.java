package com.jaltano.account.session.store;

import com.jaltano.model.UserProfile;
import com.jaltano.otc.IOTCLoginStatus;
import com.jaltano.otc.OTCLoginStatus;

/**
 * The login session as it is kept on the device: the signed-in user's profile, the API token and,
 * once known, the OTC login status. Stored with Hawk by AccountSessionManager, so every field is a
 * concrete Gson-serialisable type.
 */
public class AccountCredentials {

    private UserProfile customer;

    private String token;

    private OTCLoginStatus otcLoginStatus;

    /**
     * True once the OTC side refused this account (error 400001/400002); cleared when a fresh
     * OTC login status is stored.
     */
    private boolean otcDisabled;

    public AccountCredentials(UserProfile customer, String token) {
        this(customer, token, null);
    }

    public AccountCredentials(UserProfile customer, String token, IOTCLoginStatus otcLoginStatus) {
        this.customer = customer;
        this.token = token;
        setOtcLoginStatus(otcLoginStatus);
    }

    public UserProfile getCustomer() {
        return customer;
    }

    public String getToken() {
        return token;
    }

    public IOTCLoginStatus getOtcLoginStatus() {
        return otcLoginStatus;
    }

    /**
     * Keeps a concrete copy of the status, since an interface cannot be read back by Gson.
     */
    public void setOtcLoginStatus(IOTCLoginStatus status) {
        if (status == null || status instanceof OTCLoginStatus) {
            this.otcLoginStatus = (OTCLoginStatus) status;
        } else {
            this.otcLoginStatus = new OTCLoginStatus(status.getCid(), status.getExpire(),
                    status.getShouldInitName(), status.getShouldInitPhone(), status.getName(),
                    status.getRole(), status.getToken());
        }
    }

    public boolean isOtcDisabled() {
        return otcDisabled;
    }

    public void setOtcDisabled(boolean otcDisabled) {
        this.otcDisabled = otcDisabled;
    }
}
