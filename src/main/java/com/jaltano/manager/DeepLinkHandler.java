/*
 * Routes deep-link URIs with the "pxn" scheme to screens of the app, picking a handler from the
 * URI host. handleDeepLink returns false for other schemes, missing or unknown hosts, or any
 * exception (passed to AppUtils.handleError), and true once a handler has run. The order, deposit
 * and transaction routes go through AccountActions.checkSecurityAndLogin and only open their
 * screen inside its callback. The transactions route may also fetch the asset over the network
 * before opening the history screen.
 */
package com.jaltano.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltano.MainActivity;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.activity.BaseActivity;
import com.jaltano.activity.RechargeHistoryActivity;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.WalletAsset;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.UiUtilsKt;

import kotlin.Unit;

public class DeepLinkHandler {

    public static boolean handleDeepLink(Activity context, String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme) || !scheme.equals("pxn")) {
                return false;
            }
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // Host and handler names differ: "deposits" goes to handleAssetUri, which opens the
            // deposit screen, and "transactions" goes to handleDepositsUri, which opens recharge
            // history.
            switch (host) {
                case "asset_pairs":
                    handleAssetPairUri(context, uri);
                    break;
                case "home":
                    handleHomeTab(context, uri);
                    break;
                case "deposits":
                    handleAssetUri(context, uri);
                    break;
                case "orders":
                    handleOrdersUri(context, uri);
                    break;
                case "transactions":
                    handleDepositsUri(context, uri);
                    break;
                case "settings":
                    openSettings(context);
                    break;
                default:
                    return false;
            }
            // True only means the host was known. A handler may still have done nothing, for
            // example when its query parameter was empty.
            return true;
        } catch (Exception e) {
            AppUtils.handleError(e);
        }
        return false;
    }

    private static void openSettings(Activity context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    private static void handleOrdersUri(Activity context, Uri uri) {
        String assetPairId = uri.getQueryParameter("asset_pair_uuid");
        if (!TextUtils.isEmpty(assetPairId)) {
            // The lambda runs only if and when the security and login check calls it back; the id
            // is captured for that later call.
            AccountActions.checkSecurityAndLogin(context, () -> openAssetPair(context, assetPairId));
        }
    }

    /**
     * Returns Unit as null so it fits the Kotlin callback type. It requires context to be a
     * BaseActivity because of the cast.
     */
    private static Unit openAssetPair(Activity context, String assetPairId) {
        ActivityNavigator.loadAndOpenAssetPairOrders((BaseActivity) context, assetPairId);
        return null;
    }

    private static void handleHomeTab(Activity context, Uri uri) {
        String queryValue = uri.getQueryParameter("tab");
        // Only MainActivity has tabs; from any other activity this host still counts as handled
        // but changes nothing.
        if (context instanceof MainActivity) {
            // A missing or unparsable "tab" uses the fallback 0 passed to parseIntOr, and values
            // outside 0 to 4 are ignored. For example "tab=abc" selects tab 0 and "tab=7" selects
            // nothing.
            int tabIndex = CommonExtKt.parseIntOr(queryValue, 0);
            if (tabIndex >= 0 && tabIndex <= 4) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.selectTab(tabIndex);
            }
        }
    }

    private static void handleAssetUri(Activity context, Uri uri) {
        String assetUuid = uri.getQueryParameter("asset_uuid");
        if (!TextUtils.isEmpty(assetUuid)) {
            AccountActions.checkSecurityAndLogin(context, () -> openAssetDetail(context, assetUuid));
        }
    }

    private static Unit openAssetDetail(Activity context, String assetUuid) {
        // When isCustomerWithdrawOnly() is true the callback completes without opening the deposit
        // screen.
        if (!UiUtilsKt.isCustomerWithdrawOnly()) {
            ActivityNavigator.openDepositForAsset(context, assetUuid);
        }
        return null;
    }

    private static void handleDepositsUri(Activity context, Uri uri) {
        String assetUuid = uri.getQueryParameter("asset_uuid");
        // Unlike the other routes, an empty asset_uuid is passed on too; openRechargeHistory then
        // opens the unfiltered history.
        AccountActions.checkSecurityAndLogin(context, () -> openRechargeHistory(assetUuid, context));
    }

    private static Unit openRechargeHistory(String assetUuid, Activity context) {
        if (TextUtils.isEmpty(assetUuid)) {
            context.startActivity(new Intent(context, RechargeHistoryActivity.class));
            return null;
        }
        // The asset is fetched only to get its symbol for the history screen; the dialog ignores
        // outside taps while the request runs.
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        JaltanoApi.getInstance().getAsset(assetUuid, new ResultCallback<WalletAsset>() {
            @Override
            public void onSuccess(WalletAsset walletAsset) {
                // If the dialog is no longer showing when the result arrives, the result is
                // dropped and no screen opens.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    context.startActivity(new Intent(context, RechargeHistoryActivity.class)
                            .putExtra("asset_uuid", assetUuid)
                            .putExtra("asset_name", walletAsset.getSymbol()));
                }
            }

            @Override
            public void onFailure(JaltanoException exception) {
                // On failure the dialog closes and the error is shown, and no screen opens.
                dialog.dismiss();
                ErrorToaster.showError(exception, context, null);
            }
        });
        return null;
    }

    private static void handleAssetPairUri(Activity context, Uri uri) {
        final String assetPairId = uri.getQueryParameter("asset_pair_uuid");
        if (!TextUtils.isEmpty(assetPairId)) {
            // Opens the trade screen directly, without the security and login check used by the
            // orders route.
            ActivityNavigator.openMarketTradeDetailByCode(context, assetPairId);
        }
    }
}
