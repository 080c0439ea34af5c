/*
 * Blocks the app behind a maintenance screen until the server is reported back online. The retry
 * button asks ServerStatusMonitor for a fresh check, shows a progress bar for at least two
 * seconds, and then restores the retry tip. Leaving happens only through a local broadcast
 * "action_server_status_online": the receiver registered in onCreate finishes this screen and
 * restarts MainActivity in a cleared task. The back key is swallowed, and the receiver is
 * unregistered in onDestroy.
 */
package com.jaltano.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.MainActivity;
import com.jaltano.app.ServerStatusMonitor;
import com.jaltano.util.AppUtils;

import one.big.R;

/**
 * 服务器故障或者维护界面
 */
public class ServerDownActivity extends BaseActivity {

    @BindView(R.id.reset_loading)
    View retryTip;
    @BindView(R.id.loading_progress)
    View loadingBar;
    @BindView(R.id.button_layout)
    View buttonLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy. The null check there covers a destroy
     * that happens before registration.
     */
    private ServerStatusReceiver statusReceiver=null;
    /**
     * Guards against overlapping status checks. It is set when a retry starts and cleared in the
     * callback, and while it is true further taps do nothing.
     */
    private boolean retrying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_down);
        ButterKnife.bind(this);

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A tap only starts a check when the device has a network connection and no check
                // is running. Otherwise the click just passes through the instrumentation hooks.
                if (AppUtils.isNetworkConnected(ServerDownActivity.this) && !retrying) {
                    retrying = true;
                    retryTip.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    // The start time is captured here so the callback can compute how long the
                    // loader has already been shown.
                    final long startTime = System.currentTimeMillis();
                    ServerStatusMonitor.getInstance(ServerDownActivity.this)
                            .checkServerStatus(new ServerStatusMonitor.StatusCallback() {
                                @Override
                                public void onStatusChecked() {
                                    // 加载动画至少显示 2 秒
                                    long duration = System.currentTimeMillis() - startTime;
                                    // Pads the check so the loader stays visible for at least 2000
                                    // ms. A check that returns after 500 ms sleeps for 1500 ms,
                                    // and one taking 2500 ms does not sleep at all.
                                    if (duration < 2000) {
                                        try {
                                            Thread.sleep(2000 - duration);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The flag is cleared before the isFinishing check, so it is
                                    // reset even when the screen is closing and the UI update is
                                    // skipped.
                                    retrying = false;
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // The view changes are posted with runOnUiThread so they run
                                    // on the main thread whatever thread delivered the callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryTip.setVisibility(View.VISIBLE);
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                }
                /**
                 * 方法插桩
                 */
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Registration uses the app's local broadcast manager, so only broadcasts sent through
        // that same manager with this action end the maintenance screen.
        statusReceiver = new ServerStatusReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(statusReceiver, new IntentFilter("action_server_status_online"));

        // These two action strings are passed to ignoreAction so that those events do not take the
        // user away from this screen.
        ignoreAction("action_token_has_expired");
        ignoreAction("action_new_version");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private class ServerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen finishes before MainActivity starts. NEW_TASK combined with CLEAR_TASK
            // also discards any other activities in the task, and the force_refresh extra is set
            // to true.
            ServerDownActivity.this.finish();
            launchMainActivity();
        }

        private void launchMainActivity() {
            Intent intent = new Intent(ServerDownActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("force_refresh", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (statusReceiver != null) {
            // Unregistering before super.onDestroy pairs with the registration in onCreate, so a
            // later broadcast cannot reach a destroyed activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    /**
     * The empty body means the back key never closes this screen. Only the online broadcast can
     * end it.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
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
