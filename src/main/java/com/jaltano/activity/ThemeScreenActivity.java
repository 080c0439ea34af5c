/*
 * Full-screen overlay for a theme switch. It shows the screenshot held by ThemeScreenshotHolder,
 * then posts ChangeThemeEvent once its first layout pass is queued. When MainActivityRecreateEvent
 * arrives through EventBus, it hides the still image and plays a ripple built from the same
 * bitmap, then closes with no transition. Registration must happen before the post and last until
 * onDestroy, which also clears the held screenshot.
 */
package com.jaltano.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.account.event.MainActivityRecreateEvent;
import com.jaltano.account.event.ChangeThemeEvent;
import com.jaltano.util.RippleAnimation;
import com.jaltano.util.ThemeScreenshotHolder;

import one.big.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Transparent overlay that shows a captured screenshot, posts ChangeThemeEvent, then on
 * MainActivityRecreateEvent plays a ripple and closes itself.
 */
public class ThemeScreenActivity extends BaseActivity {
    @BindView(R.id.theme_screen_ima)
    ImageView mThemeScreenIma;
    @BindView(R.id.show_animation)
    View mShowAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_screen);
        ButterKnife.bind(this);
        // Registering before the event is posted ensures the recreate event that follows can reach
        // this screen.
        EventBus.getDefault().register(this);
        mThemeScreenIma.setImageBitmap(ThemeScreenshotHolder.getInstance().getBitmap());
        ignoreAction("action_token_has_expired");
        ignoreAction("action_new_version");
        // Posting through the image view's queue delays the event until after onCreate returns, so
        // the screenshot is already on screen when the theme change starts.
        mThemeScreenIma.post(() -> postChangeThemeEvent());
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private static void postChangeThemeEvent() {
        EventBus.getDefault().post(new ChangeThemeEvent());
    }

    @Subscribe
    public void onMainActivityRecreateEvent(MainActivityRecreateEvent event) {
        // The ripple runs for 500 ms on mShowAnimation using the held bitmap, and its end listener
        // closes the screen.
        RippleAnimation.from(mShowAnimation, ThemeScreenshotHolder.getInstance().getBitmap(), this)
                .setDuration(500L)
                .setAnimationEndListener(this::finishWithoutAnimation)
                .start();
        mThemeScreenIma.setVisibility(View.GONE);
    }

    private void finishWithoutAnimation() {
        finish();
        // Passing zero for both animations after finish() suppresses the exit transition, so the
        // overlay vanishes without a visible slide.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Clearing the holder here, after the ripple has finished, means the bitmap is not
        // released while the animation still uses it.
        ThemeScreenshotHolder.getInstance().clear();
        super.onDestroy();
    }

    @Override
    public int resolveTheme(int baseTheme) {
        // Returns the transparent theme for every base theme, so the screen beneath shows through.
        return R.style.AppTheme_Transparent;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored on this screen
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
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
}
