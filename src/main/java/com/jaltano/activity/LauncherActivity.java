/*
 * Shows the launch splash screen, waits a set time, then opens either the guide or the main
 * screen, in some cases with a gesture or fingerprint check on top. onCreate lays the screen out
 * full-screen and loads an optional splash image, which lengthens the wait and enables the skip
 * control. It then either starts the wait at once or first asks for storage permission and waits
 * only for the time left. The delayed post, the permission callback and the skip control all end
 * in navigateNext, and the navigated flag lets it run only once. Meanwhile a logo animation plays
 * and several shared caches and managers start loading.
 */
package com.jaltano.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orhanobut.hawk.Hawk;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.MainActivity;
import com.jaltano.JaltanoConfig;
import com.jaltano.account.FingerprintLoginActivity;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.ActivityTracker;
import com.jaltano.app.AppSettingsCache;
import com.jaltano.app.DeviceIdProvider;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.OnBoardingManager;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.symbol.SymbolCache;
import com.jaltano.ui.account.OperatGesturesPasswordActivity;
import com.jaltano.util.AppUtils;

import java.util.concurrent.TimeUnit;

import one.big.R;

import org.jetbrains.anko.ToastsKt;

public class LauncherActivity extends BaseActivity {

    @BindView(R.id.mainImageView)
    ImageView mainImageView;

    @BindView(R.id.bottomLogoLayout)
    View bottomLogoLayout;

    @BindView(R.id.skipTv)
    View skipTv;

    // set after the first launch in this process; later launches may ask for verification
    public static boolean hasLaunched;

    /**
     * Default wait of 3200 ms before leaving; onCreate raises it to 5000 ms when a splash image
     * loads. It is used for the immediate post and also as the budget the permission path
     * subtracts from.
     */
    private long splashDelay = 1500L + 1700L;

    /**
     * Guards navigateNext so the skip click, the delayed post and the permission callback start
     * the next screen at most once between them.
     */
    private boolean navigated = false;
    /**
     * Holds what loadOnBoardingImage returned; it decides the longer wait, whether skip is enabled
     * and whether skip fades in.
     */
    private boolean hasSplashAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        // Binding must come after setContentView, because the binder looks the views up in the
        // inflated layout and fails on a missing one.
        ButterKnife.bind(this);

        // Content is laid out behind the status and navigation bars and the navigation bar is
        // hidden; sticky immersive mode shows it only briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        skipTv.setOnClickListener(this::onSkipClicked);

        hasSplashAd = OnBoardingManager.INSTANCE.loadOnBoardingImage(mainImageView);
        if (hasSplashAd) {
            // With a splash image the wait grows from 3200 to 5000 ms and the skip control becomes
            // clickable.
            splashDelay = 3_000L + 2_000L;
            skipTv.setEnabled(true);
        }

        // With the permission already held no dialog is shown and the full wait runs from here.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The device ID is stored in the global config before navigation is scheduled.
            JaltanoConfig.setDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(this));
            // Handler() binds to the current looper, the main one in onCreate, so navigateNext
            // runs on the UI thread.
            new Handler().postDelayed(this::navigateNext, splashDelay);
        } else {
            requestStoragePermission();
        }

        // The root warning only shows a toast and does not stop the launch; it runs whichever
        // permission path was taken.
        if (AppUtils.isDeviceRooted()) {
            ToastsKt.longToast(this, R.string.device_root_tips);
        }

        // Cache loading and the logo animation start at once and do not wait for the permission
        // result.
        initManagers();
        scheduleLogoAnimation();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void onSkipClicked(View v) {
        navigateNext();
    }

    private void scheduleLogoAnimation() {
        // Posting on the view delays the animation by 800 ms and runs it on the UI thread.
        bottomLogoLayout.postDelayed(this::playLogoAnimation, 800);
    }

    private void playLogoAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The logo moves to translationY 10 and then to -2, one after the other; the end listener
        // settles it back at 0.
        animatorSet.playSequentially(
                ObjectAnimator.ofFloat(bottomLogoLayout, View.TRANSLATION_Y, 10),
                ObjectAnimator.ofFloat(bottomLogoLayout, View.TRANSLATION_Y, -2));
        animatorSet.addListener(new EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                ObjectAnimator.ofFloat(bottomLogoLayout, View.TRANSLATION_Y, 0).start();
                mainImageView.animate()
                        .alpha(1)
                        .setDuration(500)
                        .start();
                // The skip control fades in only when a splash image exists, which is also the
                // only case where it was enabled.
                if (hasSplashAd) {
                    skipTv.animate()
                            .alpha(1)
                            .setDuration(500)
                            .start();
                }
            }
        });
        animatorSet.start();
    }

    private void requestStoragePermission() {
        // The start time is taken before the dialog, so time the user spends answering counts
        // against the splash wait.
        final long start = System.currentTimeMillis();
        new com.tbruyelle.rxpermissions2.RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    // This is the time left to wait. With 3200 ms and 1200 ms spent in the dialog,
                    // 2000 ms remain; if 4000 ms were spent, the value is -800 and navigation
                    // happens at once.
                    long duration = splashDelay - (System.currentTimeMillis() - start);
                    // On this build type the grant result is ignored and the launch continues
                    // whether or not permission was given.
                    if (AppUtils.isGooglePlayBuild()) {
                        JaltanoConfig.setDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(this));
                        if (duration <= 0) {
                            navigateNext();
                        } else {
                            new Handler().postDelayed(this::navigateNext, duration);
                        }
                    } else {
                        if (granted) {
                            JaltanoConfig.setDeviceId(DeviceIdProvider.INSTANCE.getDeviceId(this));
                            if (duration <= 0) {
                                navigateNext();
                            } else {
                                new Handler().postDelayed(this::navigateNext, duration);
                            }
                        } else {
                            // permission denied: close the other screens, then end the process
                            Intent intent = new Intent("action_finish_right_now");
                            // The local broadcast reaches receivers in this process so other
                            // screens can close; the 800 ms delay comes before the process is
                            // ended.
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(LauncherActivity.this).sendBroadcast(intent);
                            new Handler().postDelayed(LauncherActivity::exitApp, 800);
                        }
                    }
                });
    }

    private static void exitApp() {
        System.exit(0);
    }

    private void navigateNext() {
        if (navigated) return;
        navigated = true;
        // If the activity is already finishing, it only closes with the fade and starts no next
        // screen.
        if (isFinishing()) {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            return;
        }

        Intent intent;
        // Until the guide-seen flag is stored, the guide opens instead of the main screen; both
        // Hawk lookups default to false when the key is absent.
        if (!(Hawk.get("have_show_guide_page", false))) {
            intent = new Intent(this, GuideActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        Intent gestureIntent;
        // The verification screen is gesture entry in login-verification mode when the gesture
        // flag is set, and fingerprint login otherwise.
        if (Hawk.get("isGesture", false)) {
            gestureIntent = new Intent(LauncherActivity.this, OperatGesturesPasswordActivity.class);
            gestureIntent.putExtra("GPwdType", OperatGesturesPasswordActivity.GesturesPassword.LOGINVERIFICATION);
        } else {
            gestureIntent = new Intent(LauncherActivity.this, FingerprintLoginActivity.class);
        }

        if (hasLaunched) {
            long lastExitTime = ActivityTracker.getInstance().getLastExitTime();
            long delta = System.currentTimeMillis() - lastExitTime;
            // ask for gesture or fingerprint verification after two hours or more away
            boolean needLogin = TimeUnit.MILLISECONDS.toHours(delta) >= 2 && !AccountSessionManager.getInstance().isTokenExpired()
                    && (AccountSessionManager.getInstance().isFingerprintLoginEnabled()
                    || Hawk.get("isGesture", false));
            // toHours truncates. Away 3 h with an unexpired token and fingerprint on gives true;
            // away 119 minutes counts as 1 hour and gives false.
            if (needLogin) {
                // startActivities puts the last intent on top, so the verification screen shows
                // first with the target screen beneath it.
                startActivities(new Intent[]{intent, gestureIntent});
            } else startActivity(intent);
        } else {
            // The first launch in a process never asks for verification.
            hasLaunched = true;
            startActivity(intent);
        }
        // Finishing here removes the launcher from the back stack, and the fade-out replaces the
        // default exit animation.
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Starts loading market lists, recommendations, symbols, settings and fiat conversions early;
     * the subscriptions pass no callbacks. Market names are refreshed only when none are cached,
     * and the user's markets are loaded only when a token exists.
     */
    private void initManagers() {
        MarketFavouriteManager manager = MarketFavouriteManager.getInstance();
        manager.getMarketListObservable().subscribe();
        manager.getRecommendedMarketsObservable().subscribe();
        if (manager.getMarketNames().isEmpty()) {
            manager.refreshMarketNames();
        }
        if (AccountSessionManager.getInstance().hasToken()) {
            manager.getMarketsObservable().subscribe();
        }
        FiatPriceManager.INSTANCE.convertAmount("BTC", "1");
        FiatPriceManager.INSTANCE.convertAmount("USDT", "1");
        SymbolCache.INSTANCE.refreshSymbols(null, null);
        AppSettingsCache.instance.refresh();
    }

    @Override
    public int resolveTheme(int globalColorMode) {
        // Ignores the colour mode and always returns the launcher theme.
        return R.style.AppTheme_Launcher;
    }

    @Override
    public boolean shouldSkipSystemBar() {
        return true;
    }

    /**
     * The empty body makes the back button do nothing while the splash shows.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Each lifecycle override below wraps its super call in performance-instrumentation begin
        // and end markers.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    /**
     * A no-op listener, so subclasses override only the callbacks they need, as the logo animation
     * does with onAnimationEnd.
     */
    private static class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

}
