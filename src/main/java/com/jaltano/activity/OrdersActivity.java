/*
 * Shows the order list for one market, taking its id and display name from the launching intent.
 * When only the id is given, it shows a blocking loading dialog, fetches the asset pair and builds
 * the name as base / quote before adding the fragment. A failed fetch or a cancelled dialog closes
 * the screen. Otherwise the fragment is added at once, even when both extras are missing.
 */
package com.jaltano.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.fragment.OrdersFragment;
import com.jaltano.model.AssetPair;
import com.jaltano.model.TradingPair;

import one.big.R;

public class OrdersActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        String marketName = getIntent().getStringExtra("market_name");
        String marketUuid = getIntent().getStringExtra("market_uuid");

        // Example: id u1 with no name triggers a fetch; id u1 with a name, or no id at all, skips
        // it.
        if (!TextUtils.isEmpty(marketUuid) && TextUtils.isEmpty(marketName)) {
            final LoadingDialog dialog = new LoadingDialog(this);
            // Outside taps cannot dismiss the dialog, but back still cancels it, which calls
            // onLoadingCancel and finishes the screen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this::onLoadingCancel);
            dialog.show();
            JaltanoApi.getInstance().getAssetPairAsync(marketUuid, new ResultCallback<AssetPair>() {
                @Override
                public void onSuccess(AssetPair assetPair) {
                    // Cancelled (finishing) or recreated (destroyed) meanwhile: nothing to show here.
                    if (isFinishing() || isDestroyed()) return;
                    dialog.dismiss();
                    TradingPair tradingPair = new TradingPair(assetPair);
                    // A pair with base B and quote Q is shown under the name "B / Q".
                    showOrdersFragment(marketUuid, tradingPair.getBaseName() + " / " + tradingPair.getQuoteName());
                }

                @Override
                public void onFailure(JaltanoException error) {
                    if (isFinishing() || isDestroyed()) return;
                    dialog.dismiss();
                    // A failed fetch closes the screen without any message to the user.
                    finish();
                }
            });
        } else {
            showOrdersFragment(marketUuid, marketName);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void onLoadingCancel(DialogInterface dialog) {
        finish();
    }

    private void showOrdersFragment(String marketUuid, String marketName) {
        OrdersFragment fragment = OrdersFragment.newInstance(marketName, marketUuid, true);
        // replace keeps one orders fragment in the container; commit applies it asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
