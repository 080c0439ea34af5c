package com.jaltano.account.session;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.account.event.LoginEvent;
import com.jaltano.account.event.LogoutEvent;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.account.session.store.OtcSetting;
import com.jaltano.model.UserProfile;
import com.jaltano.otc.IOTCLoginStatus;
import com.jaltano.ui.account.LoginActivity;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;

/**
 * The login session of the app: who is signed in, with which token, the OTC login status and the
 * lock settings (fingerprint / gesture). The session is kept with Hawk, so it outlives the
 * process; every screen reads it through {@link #getInstance()}.
 */
public class AccountSessionManager {

    /** How the user last identified at login. */
    public enum LoginType {
        MOBILE, EMAIL
    }

    private static final String KEY_CREDENTIALS = "account_session_credentials";
    private static final String KEY_TOKEN_EXPIRED = "account_session_token_expired";
    private static final String KEY_FINGERPRINT_LOGIN = "account_session_fingerprint_login";
    private static final String KEY_GESTURE_LOGIN = "account_session_gesture_login";
    private static final String KEY_LAST_LOGIN_IDENTITY = "account_session_last_login_identity";

    private static volatile AccountSessionManager instance;

    private AccountCredentials credentials;

    private AccountSessionManager() {
        credentials = read(KEY_CREDENTIALS, null);
    }

    public static AccountSessionManager getInstance() {
        if (instance == null) {
            synchronized (AccountSessionManager.class) {
                if (instance == null) {
                    instance = new AccountSessionManager();
                }
            }
        }
        return instance;
    }

    // ---- session ----

    public synchronized boolean hasToken() {
        return credentials != null && !TextUtils.isEmpty(credentials.getToken());
    }

    public synchronized String getToken() {
        return credentials == null ? null : credentials.getToken();
    }

    /**
     * True when the last session ended by logout or token expiry (or there never was one), so a
     * fingerprint / gesture unlock has no session to reopen.
     */
    public boolean isTokenExpired() {
        return read(KEY_TOKEN_EXPIRED, Boolean.TRUE);
    }

    public synchronized boolean isLogin() {
        return hasToken() && credentials.getCustomer() != null;
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public boolean isLoginRequired() {
        return !isLogin();
    }

    /**
     * Starts a session: stores the credentials, hands the token to the API clients and posts
     * {@link LoginEvent}.
     */
    public void login(AccountCredentials newCredentials) {
        saveAccount(newCredentials);
        write(KEY_TOKEN_EXPIRED, false);
        EventBus.getDefault().post(new LoginEvent());
    }

    /**
     * Ends the session: the stored credentials, the OTC status and the API token are dropped and
     * {@link LogoutEvent} is posted. The lock settings stay, they belong to the device.
     */
    public void logout() {
        synchronized (this) {
            credentials = null;
            delete(KEY_CREDENTIALS);
        }
        write(KEY_TOKEN_EXPIRED, true);
        JaltanoConfig.setToken(null);
        EventBus.getDefault().post(new LogoutEvent());
    }

    /**
     * Stores the credentials without a login event. An OTC status already known is kept when
     * the new credentials carry none.
     */
    public void saveAccount(AccountCredentials newCredentials) {
        if (newCredentials == null) {
            return;
        }
        synchronized (this) {
            if (credentials != null && newCredentials.getOtcLoginStatus() == null
                    && TextUtils.equals(credentials.getToken(), newCredentials.getToken())) {
                newCredentials.setOtcLoginStatus(credentials.getOtcLoginStatus());
                newCredentials.setOtcDisabled(credentials.isOtcDisabled());
            }
            credentials = newCredentials;
            write(KEY_CREDENTIALS, credentials);
        }
        JaltanoConfig.setToken(newCredentials.getToken());
    }

    /**
     * Replaces the stored profile (and token) of the running session.
     */
    public void updateUser(AccountCredentials newCredentials) {
        saveAccount(newCredentials);
    }

    /**
     * The signed-in profile; an empty profile when nobody is signed in, so field reads are safe.
     */
    public synchronized UserProfile getCustomer() {
        UserProfile customer = credentials == null ? null : credentials.getCustomer();
        return customer == null ? new UserProfile() : customer;
    }

    /**
     * The signed-in profile, or null when nobody is signed in.
     */
    public synchronized UserProfile getUser() {
        return credentials == null ? null : credentials.getCustomer();
    }

    public String getUserId() {
        return getCustomer().getId();
    }

    /**
     * The name to greet the user with: name, else username, else e-mail, else mobile.
     */
    public String getDisplayName() {
        UserProfile customer = getCustomer();
        String[] candidates = {customer.getName(), customer.getUsername(), customer.getEmail(), customer.getMobile()};
        for (String candidate : candidates) {
            if (!TextUtils.isEmpty(candidate)) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * True for a signed-in sub-account, whose balances and margin / OTC / contract entries are
     * hidden.
     */
    public boolean hasCustomerFlag() {
        return isLogin() && getCustomer().isSubaccount();
    }

    // ---- lock settings ----

    public boolean isFingerprintLoginEnabled() {
        return read(KEY_FINGERPRINT_LOGIN, Boolean.FALSE);
    }

    public void setFingerprintLogin(boolean enabled) {
        write(KEY_FINGERPRINT_LOGIN, enabled);
    }

    /** Setter of the isFingerprintLoginEnabled property. */
    public void setFingerprintLoginEnabled(boolean enabled) {
        setFingerprintLogin(enabled);
    }

    public void setGestureLogin(boolean enabled) {
        write(KEY_GESTURE_LOGIN, enabled);
    }

    public boolean isGestureLoginEnabled() {
        return read(KEY_GESTURE_LOGIN, Boolean.FALSE);
    }

    /**
     * Whether the app asks for fingerprint or gesture before a secured action.
     */
    public boolean isLockEnabled() {
        return isFingerprintLoginEnabled() || isGestureLoginEnabled();
    }

    // ---- OTC ----

    public synchronized IOTCLoginStatus getOtcLoginStatus() {
        return credentials == null ? null : credentials.getOtcLoginStatus();
    }

    /**
     * Stores the OTC login status of the session. disabled=true records that OTC refused this
     * account (the status is then usually null).
     */
    public synchronized void updateOtcLoginStatus(IOTCLoginStatus status, boolean disabled) {
        if (credentials == null) {
            return;
        }
        credentials.setOtcLoginStatus(status);
        credentials.setOtcDisabled(disabled);
        write(KEY_CREDENTIALS, credentials);
    }

    public void setOtcLoginStatus(IOTCLoginStatus status, boolean disabled) {
        updateOtcLoginStatus(status, disabled);
    }

    public synchronized OtcSetting getOtcSetting() {
        boolean disabled = credentials != null && credentials.isOtcDisabled();
        boolean loginRequired = credentials == null || credentials.getOtcLoginStatus() == null;
        return new OtcSetting(loginRequired, disabled);
    }

    public boolean isOtcDisabled() {
        return getOtcSetting().getDisabled();
    }

    // ---- last login identity ----

    public static void setLastLoginIdentity(String identity) {
        getInstance().write(KEY_LAST_LOGIN_IDENTITY, identity == null ? "" : identity);
    }

    public static String getLastLoginIdentity() {
        return getInstance().read(KEY_LAST_LOGIN_IDENTITY, "");
    }

    /**
     * E-mail when the last identity holds an '@', mobile otherwise.
     */
    public static LoginType getLastLoginType() {
        return getLastLoginIdentity().contains("@") ? LoginType.EMAIL : LoginType.MOBILE;
    }

    // ---- logout with navigation ----

    public static void logoutAndRedirect(Activity activity, boolean tokenExpired) {
        logoutAndRedirectWithMessage(activity, tokenExpired, -1, null);
    }

    /**
     * Logs out and returns to the main screen (which drops the account tabs on "log_out"); for an
     * expired token the login screen is opened on top with the server's code and message.
     */
    public static void logoutAndRedirectWithMessage(Activity activity, boolean tokenExpired, int code, String msg) {
        getInstance().logout();
        Intent main = new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("log_out", true);
        if (tokenExpired) {
            Intent login = new Intent(activity, LoginActivity.class)
                    .putExtra("intent_from", 1)
                    .putExtra("error_code", code)
                    .putExtra("error_msg", msg);
            activity.startActivities(new Intent[]{main, login});
        } else {
            activity.startActivity(main);
        }
    }

    // ---- storage ----

    private <T> T read(String key, T defaultValue) {
        if (!Hawk.isBuilt()) {
            return defaultValue;
        }
        T value = Hawk.get(key, defaultValue);
        return value == null ? defaultValue : value;
    }

    private void write(String key, Object value) {
        if (Hawk.isBuilt()) {
            Hawk.put(key, value);
        }
    }

    private void delete(String key) {
        if (Hawk.isBuilt()) {
            Hawk.delete(key);
        }
    }
}
