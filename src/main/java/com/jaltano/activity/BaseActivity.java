/*
 * Base for the app's activities: it applies the saved locale and a light or dark theme before the
 * activity is created, colours the system bars from that theme, and listens for three app-wide
 * local broadcasts for as long as the activity exists. onCreate registers the receiver, and
 * onDestroy unregisters it and clears the shared CompositeDisposable. onResume and onPause set and
 * clear the resumed flag that the receiver reads. Subclasses adjust behaviour through
 * resolveTheme, shouldSkipSystemBar and ignoreAction, and get helpers for snackbars, toasts and
 * holding Rx subscriptions.
 */
package com.jaltano.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hjq.toast.config.IToastStyle;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.AppUpdater;
import com.jaltano.app.toast.ToastHelper;
import com.jaltano.util.LanguageUtils;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.snackbar.Snackbar;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashSet;

import one.big.R;

public abstract class BaseActivity extends AppCompatActivity {
    // Handles app-wide local broadcasts unless the action was ignored by the subclass.
    private class ActionReceiver extends BroadcastReceiver {
        /**
         * Set to the enclosing activity in onCreate right after construction, and passed to the
         * logout call.
         */
        Activity activity = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches none of the branches below and is dropped, unless null itself
            // was passed to ignoreAction.
            String action = intent.getAction();
            if (ignoredActions.contains(action)) {
                return;
            }

            if ("action_token_has_expired".equals(action)) {
                // Every live activity receives this broadcast, but only the resumed one logs out,
                // so the logout and its message run once; the code extra defaults to -1 and msg
                // may be null.
                if (resumed) {
                    AccountSessionManager.logoutAndRedirectWithMessage(activity, true,
                            intent.getIntExtra("code", -1), intent.getStringExtra("msg"));
                }
            } else if ("action_new_version".equals(action)) {
                // Only the resumed activity checks for the update and shows its dialog.
                if (resumed) {
                    addDisposable(AppUpdater.Companion.checkForUpdate(BaseActivity.this, false));
                }
            } else if ("action_finish_right_now".equals(action)) {
                // Not gated on resumed, so each created activity that has not ignored this action
                // finishes, including ones in the back stack.
                finish();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before anything reads resources, so strings
        // resolve in the chosen language.
        super.attachBaseContext(LanguageUtils.applyLocale(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only the override's uiMode and takes everything else from the base context's
        // configuration, including the locale set in attachBaseContext, so the override cannot
        // reset the language; a null override is passed on unchanged.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Public so callers can add subscriptions directly; clear() in onDestroy disposes all of them
     * but leaves the container usable.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    private ActionReceiver actionReceiver = null;
    /**
     * Actions a subclass asked this activity to skip; it is checked on every broadcast, so entries
     * can be added at any time.
     */
    private final HashSet<String> ignoredActions = new HashSet<>();
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and any inflated views use it.
        applyTheme();

        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy rather than in onResume and onPause, so the
        // receiver also hears broadcasts while the activity is paused or in the back stack.
        actionReceiver = new ActionReceiver();
        actionReceiver.activity = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_token_has_expired");
        filter.addAction("action_new_version");
        filter.addAction("action_finish_right_now");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // Runs after applyTheme so the b1_background attribute resolves against the chosen theme.
        applySystemBarStyle();
    }

    private void applySystemBarStyle() {
        if (shouldSkipSystemBar()) {
            return;
        }

        // Status and navigation bar colours only take effect when the window draws the bar
        // backgrounds and the status bar is not translucent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        int backgroundColor = UiUtilsKt.resolveThemeAttr(this, R.attr.b1_background);
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);

        // Uses the same resolveTheme result as applyTheme, so a subclass override keeps the icons
        // and colours consistent; any style other than AppLightTheme counts as dark.
        boolean lightMode = (resolveTheme(getDefaultTheme()) == R.style.AppLightTheme);
        View decorView = getWindow().getDecorView();
        // Light navigation bar icons need API 26 and light status bar icons need API 23; below 23
        // the flags are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decorView.setSystemUiVisibility(lightMode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorView.setSystemUiVisibility(lightMode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate never reached the registration.
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }

        disposables.clear();

        super.onDestroy();
    }

    private void applyTheme() {
        int theme = resolveTheme(getDefaultTheme());
        setTheme(theme);
        // The b1_* colours of the chosen theme (kept in styles_shared.xml).
        getTheme().applyStyle(theme == R.style.AppLightTheme ? R.style.ThemeColorsLight_shared : R.style.ThemeColorsDark_shared, false);
    }

    private int getDefaultTheme() {
        return UiUtilsKt.isLightTheme() ? R.style.AppLightTheme : R.style.AppDarkTheme;
    }

    /**
     * Hook for subclasses: it receives the light or dark default and returns the style to use, and
     * that result drives both the theme and the bar icon colours.
     */
    public int resolveTheme(int defaultTheme) {
        return defaultTheme;
    }

    /**
     * Return true in a subclass to leave the system bars as the theme sets them.
     */
    public boolean shouldSkipSystemBar() {
        return false;
    }

    public void ignoreAction(String key) {
        ignoredActions.add(key);
    }

    public void showLongErrorMessageRes(@StringRes int resId) {
        // The Long helpers pass duration 1 and the Short helper passes 0 to the same methods.
        showErrorMessageRes(resId, 1);
    }

    public void showLongErrorMessage(String message) {
        showErrorMessage(message, 1);
    }

    public void showShortSuccessMessageRes(@StringRes int resId) {
        showSuccessMessageRes(resId, 0);
    }

    public void showSuccessMessageRes(@StringRes int resId, int duration) {
        showSuccessMessage(getString(resId), duration);
    }

    public void showSuccessMessage(String message, int duration) {
        // Success snackbars pass Color.WHITE as the last argument where error snackbars pass 0;
        // both attach to the decor view, so they cover the whole window.
        Snackbar.make(getWindow().getDecorView(), message, duration, Color.WHITE).show();
    }

    public void showErrorMessageRes(@StringRes int resId, int duration) {
        showErrorMessage(getString(resId), duration);
    }

    public void showErrorMessage(String message, int duration) {
        Snackbar.make(getWindow().getDecorView(), message, duration, 0).show();
    }

    public void showToastRes(@StringRes int resId, IToastStyle<View> style) {
        String text = getString(resId);
        ToastHelper.INSTANCE.show(text, style);
    }

    public void showToast(String text, IToastStyle<View> style) {
        ToastHelper.INSTANCE.show(text, style);
    }

    /** A plain toast; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    /**
     * Behaves the same as showToastRes(int, int): both resolve the string and show a plain Toast.
     */
    public void showToast(@StringRes int resId, int duration) {
        showToast(getString(resId), duration);
    }

    public void showToastRes(@StringRes int resId, int duration) {
        showToast(getString(resId), duration);
    }

    /**
     * Ties the subscription to this activity's lifetime, since it is disposed in onDestroy.
     */
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}
