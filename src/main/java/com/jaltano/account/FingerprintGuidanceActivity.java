/*
 * Screen that offers to turn on fingerprint login. The enable button runs a fingerprint prompt
 * and, on success, switches the setting on in the session manager and closes the screen. Cancel
 * and the back arrow just close it. The lifecycle overrides wrap each super call in tracing hooks
 * and otherwise add nothing.
 */
package com.jaltano.account;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.view.FingerprintDialog;
import com.jaltano.activity.BaseActivity;
import com.jaltano.util.AppUtils;

import one.big.R;

public class FingerprintGuidanceActivity extends BaseActivity {

    @BindView(R.id.back)
    ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured, and it is closed
        // at the end of this method.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_guidance);
        // Binding must follow setContentView, since it looks the views up in the inflated layout.
        ButterKnife.bind(this);
        mBack.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white));
        // The back arrow is wired here rather than through an @OnClick binding, and it simply
        // closes the screen.
        mBack.setOnClickListener(this::onBackClick);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void onBackClick(View view) {
        finish();
    }

    @OnClick(R.id.btn_enable)
    public void onClickEnable() {
        new FingerprintDialog.FingerprintDialogBuilder(this)
                .setTitle(getString(R.string.enable_fingerprint_login))
                .show(new FingerprintDialog.FingerprintCallback() {

                    @Override
                    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Only a successful scan turns the setting on; the screen then closes.
                        AccountSessionManager.getInstance().setFingerprintLogin(true);
                        Toast.makeText(FingerprintGuidanceActivity.this, getString(R.string.fingerprint_guidance_enable_succeed), Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        // On error the screen stays open, so the user can press enable again.
                        Toast.makeText(FingerprintGuidanceActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @OnClick(R.id.btn_cancel)
    public void onClickCancel() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Each lifecycle override begins its trace before the super call and ends it after, so the
        // timing covers the framework's work.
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
        // Start and stop of this screen are reported to the application state monitor by class
        // name.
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
