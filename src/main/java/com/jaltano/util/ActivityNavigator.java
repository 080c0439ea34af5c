/*
 * Opens the app's screens through static methods, either by packing arguments into an Intent at
 * once or by loading data first. Direct routes put values as extras, often a Gson JSON string, and
 * add FLAG_ACTIVITY_NEW_TASK when given a non-Activity Context. Most loading routes share one
 * RxJava shape: fetch inside create, take firstElement, show a LoadingDialog on subscribe whose
 * cancel disposes the stream, dismiss it in doFinally, then start the screen on the main thread,
 * with errors going to TokenExpiryHandler before ErrorToaster. Some routes first check the
 * session, OTC access or SymbolCache and may return without opening anything.
 */
package com.jaltano.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jaltano.HttpStatusException;
import com.jaltano.MainActivity;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.JaltanoException;
import com.jaltano.ResultCallback;
import com.jaltano.account.AccountNavigator;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.BaseActivity;
import com.jaltano.activity.DepositActivity;
import com.jaltano.activity.MarketTradePriceWarningActivity;
import com.jaltano.activity.MarketTradeWarningActivity;
import com.jaltano.activity.WebViewActivity;
import com.jaltano.activity.WithdrawActivity;
import com.jaltano.app.DomainHolder;
import com.jaltano.basefex.Instrument;
import com.jaltano.basefex.Symbol;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.fragment.AbsFragment;
import com.jaltano.index.IndexRepository;
import com.jaltano.kline.ContractKlineIndexBollActivity;
import com.jaltano.kline.ContractKlineIndexEmaActivity;
import com.jaltano.kline.ContractKlineIndexKdjActivity;
import com.jaltano.kline.ContractKlineIndexMaActivity;
import com.jaltano.kline.ContractKlineIndexMacdActivity;
import com.jaltano.kline.ContractKlineIndexRsiActivity;
import com.jaltano.kline.ContractKlineIndexSettingActivity;
import com.jaltano.kline.KlineIndexBollActivity;
import com.jaltano.kline.KlineIndexEmaActivity;
import com.jaltano.kline.KlineIndexKdjActivity;
import com.jaltano.kline.KlineIndexMaActivity;
import com.jaltano.kline.KlineIndexMacdActivity;
import com.jaltano.kline.KlineIndexRsiActivity;
import com.jaltano.kline.KlineIndexSettingActivity;
import com.jaltano.kline.MarketTradeDetailActivity;
import com.jaltano.manager.DeepLinkHandler;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.AssetPair;
import com.jaltano.model.AccountBalance;
import com.jaltano.model.ValuatedAccount;
import com.jaltano.model.AccountsResponse;
import com.jaltano.model.WalletAsset;
import com.jaltano.model.FundAssetDetail;
import com.jaltano.model.BindingAssetBalance;
import com.jaltano.model.CofferAssetDetail;
import com.jaltano.model.ContractAssetDetail;
import com.jaltano.model.CreateWithdrawalInput;
import com.jaltano.model.FundAccounts;
import com.jaltano.model.HomeConfig;
import com.jaltano.model.KycInfo;
import com.jaltano.model.LoanInfo;
import com.jaltano.model.LoanRepaymentInfo;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.MixinAssetDetail;
import com.jaltano.model.OTCMarkets;
import com.jaltano.model.OtcAssetDetail;
import com.jaltano.model.SpotAssetDetail;
import com.jaltano.model.TradingPair;
import com.jaltano.model.VerificationTokens;
import com.jaltano.model.WalletEntry;
import com.jaltano.otc.Constants;
import com.jaltano.otc.IONETradeAssetReferPrice;
import com.jaltano.otc.IOTCComplainReason;
import com.jaltano.otc.IOTCOrder;
import com.jaltano.otc.IOTCSummaryData;
import com.jaltano.otc.OTCApiException;
import com.jaltano.symbol.SymbolCache;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.account.AssetPinInfoActivity;
import com.jaltano.ui.account.IdentityActivity;
import com.jaltano.ui.account.ScanActivity;
import com.jaltano.ui.asset.coffer.CofferAssetDetailActivity;
import com.jaltano.ui.asset.coffer.CofferAssetInformationActivity;
import com.jaltano.ui.asset.contract.ContractAssetDetailActivity;
import com.jaltano.ui.asset.contract.ContractAssetInformationActivity;
import com.jaltano.ui.asset.fund.FundAssetDetailActivity;
import com.jaltano.ui.asset.fund.FundAssetInformationActivity;
import com.jaltano.ui.asset.mixin.MixinAssetDetailActivity;
import com.jaltano.ui.asset.mixin.MixinAssetInformationActivity;
import com.jaltano.ui.asset.otc.OtcAssetDetailActivity;
import com.jaltano.ui.asset.otc.OtcAssetInformationActivity;
import com.jaltano.ui.asset.spot.SpotAssetDetailActivity;
import com.jaltano.ui.asset.spot.SpotAssetInformationActivity;
import com.jaltano.ui.index.SearchMarketActivity;
import com.jaltano.ui.kyc.AdvKYCActivity;
import com.jaltano.ui.loan.LoanAndPaybackActivity;
import com.jaltano.ui.loan.LoanOperation;
import com.jaltano.ui.market.ContractMarketDetailActivity;
import com.jaltano.ui.merchants.OTCMerchantsActivity;
import com.jaltano.ui.order.AllOrdersActivity;
import com.jaltano.ui.trade.ONETradeExchangeActivity;
import com.jaltano.ui.trade.ONETradeOrderDetailActivity;
import com.jaltano.ui.trade.OTCComplainActivity;
import com.jaltano.ui.trade.OTCMerchantActivity;
import com.jaltano.ui.trade.OTCOrderDetailActivity;
import com.jaltano.ui.trade.OTCTradeFragment;
import com.jaltano.ui.trade.WebViewPostUrlActivity;
import com.jaltano.ui.transfer.TransferHelper;
import com.jaltano.ui.transfer.TransferType;
import com.jaltano.widget.MarketManageActivity;
import com.jaltano.widget.MarketSearchDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import one.big.R;

/**
 * Holds no state of its own; every method is static and reads shared state only through singletons
 * such as AccountSessionManager, SymbolCache, IndexRepository and MarketFavouriteManager. Loading
 * routes that take a BaseActivity hand their Disposable to addDisposable, while those given a
 * plain Activity keep no reference to the subscription, so only the dialog's cancel can stop them.
 */
public class ActivityNavigator {

    /**
     * The pair travels as a Gson JSON string rather than as a Serializable extra, so
     * MarketTradeDetailActivity must read "asset_pair_json" and parse it back with a compatible
     * Gson mapping of TradingPair. Renaming a TradingPair field changes the JSON and must be
     * matched on the reading side.
     */
    public static void openMarketTradeDetail(Context context, TradingPair pair) {
        Intent intent = new Intent(context, MarketTradeDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        // CLEAR_TOP is set on both branches, so an existing detail screen in the task is brought
        // back with the screens above it finished. Only a non-Activity Context, such as the
        // application context, also gets NEW_TASK, which Android requires when starting an
        // activity from outside an activity.
        if (context instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The screen opens only if AccountActions.checkSecurityAndLogin runs the lambda; when it does
     * not, this method has no other effect. The lambda returns null because the callback type
     * expects a return value.
     */
    public static void openPriceWarningWithAuth(Activity activity, TradingPair pair) {
        AccountActions.checkSecurityAndLogin(activity, () -> {
            Intent intent = new Intent(activity, MarketTradePriceWarningActivity.class);
            Gson gson = new Gson();
            String json = gson.toJson(pair);
            intent.putExtra("asset_pair_json", json);
            activity.startActivity(intent);
            return null;
        });
    }

    /**
     * Unlike openPriceWarningWithAuth this route does no login or security check, so any caller
     * that needs a signed-in user must check before calling.
     */
    public static void startMarketTradeWarning(Activity activity, TradingPair pair) {
        Intent intent = new Intent(activity, MarketTradeWarningActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    /**
     * Without a session token the user is sent to login and the camera permission is never
     * requested. RxPermissions is tied to the fragment, and its result is handled asynchronously,
     * so ScanActivity starts only when the user grants CAMERA.
     */
    public static void startScanWithCameraPermission(AbsFragment fragment) {
        if (!AccountSessionManager.getInstance().hasToken()) {
            AccountNavigator.redirectToLogin(fragment.requireActivity());
            return;
        }
        RxPermissions rxPermissions = new RxPermissions(fragment);
        rxPermissions.request(Manifest.permission.CAMERA)
            .subscribe((Boolean granted) -> {
                // On denial the message is shown through BaseActivity, so the fragment's host
                // activity must be a BaseActivity or the cast throws.
                if (granted) {
                    fragment.startActivity(new Intent(fragment.requireActivity(), ScanActivity.class));
                } else {
                    ((BaseActivity) fragment.requireActivity()).showSuccessMessage(
                        fragment.getString(R.string.str_common_permission_acquisition_failed_message),
                        Toast.LENGTH_LONG);
                }
            });
    }

    /**
     * Returns silently, with no message, when the session carries the customer flag, so every
     * deposit route in this class is blocked in that state.
     */
    public static void startDepositActivity(Activity activity, String symbol, String name, String assetUuid, boolean isGraphene) {
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            return;
        }
        Intent intent = new Intent(activity, DepositActivity.class);
        // The extra keys do not follow the parameter names: the symbol goes under "name" and the
        // display name under "full_name", which DepositActivity must read the same way.
        intent.putExtra("name", symbol);
        intent.putExtra("full_name", name);
        intent.putExtra("asset_uuid", assetUuid);
        intent.putExtra("graphene", isGraphene);
        activity.startActivity(intent);
    }

    /**
     * Fetches the asset first so the deposit screen gets its symbol, name and memo flag; an empty
     * or null uuid, or the customer flag, makes the call do nothing.
     */
    public static void openDepositForAsset(Activity context, String assetUuid) {
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            return;
        }
        if (!TextUtils.isEmpty(assetUuid)) {
            LoadingDialog loadingDialog = new LoadingDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
            // No subscribeOn is needed because getAsset reports through a callback instead of
            // blocking; observeOn moves the result to the main thread before startActivity.
            Observable
                .<WalletAsset>create(emitter ->
                    JaltanoApi.getInstance().getAsset(assetUuid, new ResultCallback<WalletAsset>() {
                        @Override
                        public void onSuccess(WalletAsset asset) {
                            // The callback can arrive after the user cancelled the dialog and the
                            // stream was disposed, so the emitter is checked before emitting.
                            if (!emitter.isDisposed()) {
                                emitter.onNext(asset);
                            }
                        }

                        @Override
                        public void onFailure(JaltanoException e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    })
                )
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // Showing the dialog here ties it to subscription time, and its cancel
                    // listener disposes the stream, which in turn runs doFinally and dismisses it;
                    // outside touches are already blocked, so back press is the cancel path.
                    loadingDialog.show();
                    loadingDialog.setOnCancelListener(dialog -> {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });
                })
                .doFinally(loadingDialog::dismiss)
                .subscribe(asset -> {
                    // The asset's memoRequired flag is passed as isGraphene, so it lands in the
                    // "graphene" extra. For example, an asset with memoRequired true opens
                    // DepositActivity with graphene set to true.
                    startDepositActivity(
                        context,
                        asset.getSymbol(),
                        asset.getName(),
                        assetUuid,
                        asset.getMemoRequired());
                }, e -> {
                    // On error
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        ErrorToaster.showError(e, context, "");
                    }
                });
        }
    }

    /**
     * open web url
     *
     * @param activity activity
     * @param url      url
     */
    public static void openWebUrl(Activity activity, String url) {
        // Uses an empty title, so the web screen receives "" rather than null under "title".
        openWebUrlWithTitle(activity, url, "");
    }

    /**
     * open web url with give title
     *
     * @param activity activity
     * @param url      url
     * @param title    title
     */
    public static void openWebUrlWithTitle(Activity activity, String url, String title) {
        // Keeps the top bar visible; use openWebPage directly to hide it.
        openWebPage(activity, url, title, false);
    }

    /**
     * open web page
     *
     * @param activity    activity
     * @param url         address
     * @param title       title
     * @param hideTopBar  hide top bar
     */
    public static void openWebPage(Activity activity, String url, String title, boolean hideTopBar) {
        // A null or empty url opens nothing. DeepLinkHandler gets the url first, and
        // WebViewActivity is started only when it reports that it did not handle the link, so
        // in-app links never load in the web view.
        if (!TextUtils.isEmpty(url)) {
            boolean handled = DeepLinkHandler.handleDeepLink(activity, url);
            if (!handled) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("web_url", url);
                intent.putExtra("title", title);
                intent.putExtra("hide_top_bar", hideTopBar);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * open external url
     * @param activity activity
     * @param url      url
     */
    public static void openExternalUrl(Activity activity, String url) {
        // Hands the url to whatever app handles ACTION_VIEW. Any exception from parsing or
        // starting, such as no app able to handle the url, is only printed, so the caller gets no
        // result or message either way.
        if (TextUtils.isEmpty(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the Rx routes, this shows the dialog at once and uses the callback directly. An empty
     * code does nothing.
     */
    public static void openMarketTradeDetailByCode(Activity activity, String code) {
        if (!TextUtils.isEmpty(code)) {
            LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            JaltanoApi.getInstance().getAssetPairAsync(code, new ResultCallback<AssetPair>() {
                @Override
                public void onSuccess(AssetPair assetPair) {
                    // Cancelling the dialog by back press hides it, so a result that arrives
                    // afterwards is dropped instead of opening a screen the user backed out of.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        openMarketTradeDetail(activity, new TradingPair(assetPair));
                    }
                }

                @Override
                public void onFailure(JaltanoException e) {
                    // Failure dismisses the dialog whether or not it was cancelled and passes null
                    // as the fallback text, where the Rx routes pass "".
                    loadingDialog.dismiss();
                    ErrorToaster.showError(e, activity, null);
                }
            });
        }
    }

    /**
     * Same as openIdentityWithCallback with no callback.
     */
    public static void openIdentityVerification(final Activity activity) {
        openIdentityWithCallback(activity, null);
    }

    /**
     * getIdentity is a blocking call, so the work is moved to Schedulers.io and the result back to
     * the main thread. The callback runs in doFinally, after the dialog is dismissed, on success,
     * error and cancel alike, and on success only after IdentityActivity has been started.
     */
    public static void openIdentityWithCallback(final Activity activity, final Runnable callback) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        Observable
            .create((ObservableOnSubscribe<KycInfo>) emitter -> {
                // An exception thrown here is caught by Observable.create and delivered as
                // onError, so API failures reach the error consumer below.
                KycInfo identityInfo = JaltanoApi.getInstance().getIdentity();
                if (!emitter.isDisposed()) {
                    emitter.onNext(identityInfo);
                }
            })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                loadingDialog.show();
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(() -> {
                loadingDialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
            })
            .subscribe(identityInfo -> {
                Intent intent = new Intent(activity, IdentityActivity.class).putExtra("identity_info", identityInfo);
                activity.startActivity(intent);
            }, e -> {
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, activity, "");
                }
            });
    }

    /**
     * Loads the complaint reasons before the complaint screen opens, so that screen needs no fetch
     * of its own; the subscription is registered with the activity through addDisposable.
     */
    public static void openComplainReasons(final BaseActivity activity, String orderNo) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        activity.addDisposable(Observable
            .create((ObservableOnSubscribe<List<IOTCComplainReason>>) emitter -> {
                List<IOTCComplainReason> reason = JaltanoConfig.getOtcApi().getComplainReason();
                if (!emitter.isDisposed()) {
                    emitter.onNext(reason);
                }
            })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                loadingDialog.show();
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(loadingDialog::dismiss)
            .subscribe(iotcComplainReasonList -> {
                // The list is copied into an ArrayList because the interface type List is not
                // Serializable, while ArrayList can go through putExtra as one.
                Intent intent = new Intent(activity, OTCComplainActivity.class)
                    .putExtra("complain_reason", new ArrayList<>(iotcComplainReasonList))
                    .putExtra("order_number", orderNo);
                activity.startActivity(intent);
            }, e -> {
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, activity, "");
                }
            }));
    }

    /**
     * Opens in the current task and keeps the calling activity.
     */
    public static void openOrderDetail(final Activity activity, String orderSn, boolean otcOrder) {
        openOrderDetailWithFlags(activity, orderSn, otcOrder, false);
    }

    /**
     * With isNewTask true, the calling activity is finished after the detail screen starts; no
     * callback is used.
     */
    public static void openOrderDetailWithFlags(final Activity activity, String orderSn,
        boolean otcOrder, boolean isNewTask) {
        loadOrderAndOpenDetail(activity, orderSn, otcOrder, isNewTask, null);
    }

    /**
     * fetchOrderDetail supplies an array whose first element is the order and, for lightning
     * orders, whose second element is the OTC markets. The callback runs in doFinally, after
     * dismissal, on success, error and cancel.
     */
    public static void loadOrderAndOpenDetail(final Activity activity, String orderSn, boolean otcOrder,
        boolean isNewTask, final Runnable callback) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        AccountActions
            .fetchOrderDetail(orderSn)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                loadingDialog.show();
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(() -> {
                loadingDialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
            })
            .subscribe(objects -> {
                // The cast assumes element 0 is an IOTCOrder; element 1 is read only in the
                // LIGHTNING branch, so other orders do not depend on it.
                IOTCOrder order = (IOTCOrder) objects[0];
                Intent intent = new Intent();
                intent.putExtra("order", order);
                // "is_buy" is derived from whether the order belongs to the current user, as
                // decided by CommonExtKt.isSelfOrder.
                intent.putExtra("is_buy", CommonExtKt.isSelfOrder(order));
                // The order's business type picks the screen: LIGHTNING orders go to
                // ONETradeOrderDetailActivity with the markets, every other type to
                // OTCOrderDetailActivity without them.
                if (order.getBu() == Constants.OTCOrderBu.LIGHTNING) {
                    intent.putExtra("otcMarkets", (Serializable) objects[1]);
                    intent.setClass(activity, ONETradeOrderDetailActivity.class);
                } else {
                    intent.setClass(activity, OTCOrderDetailActivity.class);
                }
                activity.startActivity(intent);
                // Finishing after startActivity removes the caller from the back stack, so back
                // from the order detail does not return to it.
                if (isNewTask) {
                    activity.finish();
                }
            }, e -> {
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, activity, "");
                }
            });
    }

    /**
     * Starts advanced KYC by asking the server for verification tokens and handing them to
     * AdvKYCActivity. The callback is used only for one error code, so a caller that can meet that
     * code must pass a non-null callback.
     */
    public static void openAdvKyc(final BaseActivity activity, final Callback callback) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        activity.addDisposable(
            Observable
                .create((ObservableOnSubscribe<VerificationTokens>) emitter -> {
                    VerificationTokens advInfo = JaltanoApi.getInstance().startAdvancedKyc();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(advInfo);
                    }
                })
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    loadingDialog.show();
                    loadingDialog.setOnCancelListener(dialog -> {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });
                })
                .doFinally(loadingDialog::dismiss)
                .subscribe(advInfo -> {
                    activity.startActivity(
                        new Intent(activity, AdvKYCActivity.class)
                            .putExtra("adv_info", advInfo));
                }, e -> {
                    // Error routing after the token check: HttpStatusException code 42212 shows
                    // the identity-format message, code 40017 hands control to the caller's
                    // callback with no message, and any other code or any non-HTTP error goes to
                    // ErrorToaster.
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        if (e instanceof HttpStatusException) {
                            HttpStatusException exception = (HttpStatusException) e;
                            switch (exception.getErrorCode()) {
                                case 42212:
                                    activity.showSuccessMessageRes(R.string.account_identity_format_error, Toast.LENGTH_LONG);
                                    break;
                                case 40017:
                                    callback.call();
                                    break;
                                default:
                                    ErrorToaster.showError(e, activity, "");
                                    break;
                            }
                        } else {
                            ErrorToaster.showError(e, activity, "");
                        }
                    }
                })
        );
    }

    /**
     * Opens the simple OTC transfer for the given account with an empty final argument.
     */
    public static void openTransferOtc(BaseActivity activity, String accountUUid) {
        TransferHelper.instance.openTransferSimple(activity, TransferType.OTC, accountUUid, "");
    }

    /**
     * MainActivity reads "open_trade_page" to pick its page; CLEAR_TOP brings back an existing
     * MainActivity and finishes screens above it instead of stacking a new one. The pair goes as
     * an object extra here, not as JSON.
     */
    public static void openMainTradePage(Activity activity, TradingPair pair, boolean isBuy) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("open_trade_page", true);
        intent.putExtra("asset_pair", pair);
        intent.putExtra("is_buy", isBuy);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same shape as openMainTradePage, with "open_margin_page" and the market under
     * "margin_asset_pair".
     */
    public static void openMarginPage(Activity activity, MarginMarket pair, boolean isBuy) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("open_margin_page", true);
        intent.putExtra("margin_asset_pair", pair);
        intent.putExtra("is_buy", isBuy);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same shape as openMainTradePage, with "open_contract_page" and the symbol under
     * "contract_symbol".
     */
    public static void openContractPage(Activity activity, Symbol symbol, boolean isBuy) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("open_contract_page", true);
        intent.putExtra("contract_symbol", symbol);
        intent.putExtra("is_buy", isBuy);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Loads the pair by uuid and opens the current spot orders for it. The AssetPair is wrapped
     * into a TradingPair inside the callback, so the stream already carries the type the orders
     * screen needs.
     */
    public static void loadAndOpenAssetPairOrders(final BaseActivity activity, String assetPairUuid) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        activity.addDisposable(
            Observable
                .create((ObservableOnSubscribe<TradingPair>) emitter ->
                    JaltanoApi.getInstance().getAssetPairAsync(assetPairUuid, new ResultCallback<AssetPair>() {
                        @Override
                        public void onSuccess(AssetPair result) {
                            TradingPair pair = new TradingPair(result);
                            if (!emitter.isDisposed()) {
                                emitter.onNext(pair);
                            }
                        }

                        @Override
                        public void onFailure(JaltanoException error) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(error);
                            }
                        }
                    })
                )
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    loadingDialog.show();
                    loadingDialog.setOnCancelListener(dialog -> {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });
                })
                .doFinally(loadingDialog::dismiss)
                .subscribe(tradingPair -> openAllOrdersForPair(activity, tradingPair), e -> {
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        ErrorToaster.showError(e, activity, "");
                    }
                })
        );
    }

    private static void openAllOrdersForPair(BaseActivity activity, TradingPair tradingPair) {
        // Fixes the order type to Coin, the symbol to "" and, through openAllOrders, the tab to
        // Present.
        openAllOrders(activity, tradingPair, AllOrdersActivity.OrderType.Coin, "");
    }

    public static void openAllOrders(BaseActivity activity, TradingPair tradingPair,
                                     AllOrdersActivity.OrderType orderType, String symbol) {
        // Defaults the tab to Present.
        openAllOrdersWithState(activity, tradingPair, orderType, symbol, AllOrdersActivity.EntrustTab.Present);
    }

    public static void openAllOrdersWithState(BaseActivity activity, TradingPair tradingPair, AllOrdersActivity.OrderType orderType,
        String symbol, AllOrdersActivity.EntrustTab state) {
        // A given pair always wins: its uuid and names are sent and the symbol argument is
        // ignored.
        if (tradingPair != null) {
            activity.startActivity(new Intent(activity, AllOrdersActivity.class)
                .putExtra("uuid", tradingPair.getAssetPairUuid())
                .putExtra("base_name", tradingPair.getBaseName())
                .putExtra("quote_name", tradingPair.getQuoteName())
                .putExtra("current", state)
                .putExtra("orderType", orderType)
            );

        } else if (SymbolCache.INSTANCE.getLoaded()){
            // With no pair and loaded symbols, the All type is opened with no symbol, while every
            // other type carries the symbol as its filter.
            if (orderType == AllOrdersActivity.OrderType.All) {
                activity.startActivity(new Intent(activity, AllOrdersActivity.class)
                    .putExtra("orderType", orderType)
                    .putExtra("current", state)
                );
            } else {
            // 筛选跳转, 只有symbol有值
                activity.startActivity(new Intent(activity, AllOrdersActivity.class)
                    .putExtra("symbol", symbol)
                    .putExtra("current", state)
                    .putExtra("orderType", orderType)
                );
            }
        } else {
            // When symbols are not yet loaded, this call only starts a refresh with no callbacks
            // and opens nothing; a later call can take the loaded branch.
            SymbolCache.INSTANCE.refreshSymbols(null, null);
        }
    }

    /**
     * Loads both sides of a margin market before opening the loan or repayment screen, so the
     * screen starts with data for base and quote.
     */
    public static void openLoanOrPayback(final BaseActivity activity, String market_uuid,
        String baseUuid, String baseName, String quoteUuid, String quoteName,
        final LoanOperation operation) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        activity.addDisposable(
            Observable
                .create((ObservableOnSubscribe<Object[]>) emitter -> {
                    // The two requests run one after the other on the io thread, base first, and
                    // the array keeps that order; the same operation check in the consumer decides
                    // whether the elements are cast to LoanInfo or LoanRepaymentInfo, so both
                    // checks must stay in step.
                    if (operation == LoanOperation.LOAN) {
                        LoanInfo base = JaltanoApi.getInstance().getLoanInfo(market_uuid, baseUuid);
                        LoanInfo quote = JaltanoApi.getInstance().getLoanInfo(market_uuid, quoteUuid);
                        if (!emitter.isDisposed()) {
                            emitter.onNext(new Object[]{base, quote});
                        }
                    } else {
                        LoanRepaymentInfo base = JaltanoApi.getInstance().getLoanRepaymentInfo(market_uuid, baseUuid);
                        LoanRepaymentInfo quote = JaltanoApi.getInstance().getLoanRepaymentInfo(market_uuid, quoteUuid);
                        if (!emitter.isDisposed()) {
                            emitter.onNext(new Object[]{base, quote});
                        }
                    }
                })
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    loadingDialog.show();
                    loadingDialog.setOnCancelListener(dialog -> {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });
                })
                .doFinally(loadingDialog::dismiss)
                .subscribe(objects -> {
                    Intent intent = new Intent(activity, LoanAndPaybackActivity.class);
                    intent.putExtra("type", operation);
                    intent.putExtra("market_uuid", market_uuid);
                    intent.putExtra("base_uuid", baseUuid);
                    intent.putExtra("base_name", baseName);
                    intent.putExtra("quote_uuid", quoteUuid);
                    intent.putExtra("quote_name", quoteName);
                    // For example, LOAN sends the two LoanInfo objects as "base_loan_info" and
                    // "quote_loan_info"; any other operation sends the repayment info as
                    // "base_payback_info" and "quote_payback_info".
                    if (operation == LoanOperation.LOAN) {
                        intent.putExtra("base_loan_info", (LoanInfo) objects[0]);
                        intent.putExtra("quote_loan_info", (LoanInfo) objects[1]);
                    } else {
                        intent.putExtra("base_payback_info", (LoanRepaymentInfo) objects[0]);
                        intent.putExtra("quote_payback_info", (LoanRepaymentInfo) objects[1]);
                    }
                    activity.startActivity(intent);
                }, e -> {
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        ErrorToaster.showError(e, activity, "");
                    }
                })
        );
    }

    public static void openOtcMerchant(BaseActivity activity, String cneId, String targetType, String currency) {
        // Everything inside runs only if checkOtcAndRun calls the lambda, so without OTC access no
        // request is made and no dialog shown; the lambda returns null to meet the callback's
        // return type.
        OTCTradeFragment.Companion.checkOtcAndRun(activity, () -> {
            LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(false);
            activity.addDisposable(
                Observable
                    .create((ObservableOnSubscribe<IOTCSummaryData>) emitter -> {
                        IOTCSummaryData cneBaseData = JaltanoConfig
                            .getOtcApi()
                            .getOTCSummaryData(cneId);
                        if (!emitter.isDisposed()) {
                            emitter.onNext(cneBaseData);
                        }
                    })
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        loadingDialog.show();
                        loadingDialog.setOnCancelListener(dialog -> {
                            if (!disposable.isDisposed()) {
                                disposable.dispose();
                            }
                        });
                    })
                    .doFinally(loadingDialog::dismiss)
                    .subscribe(cneBaseData -> {
                        Intent intent = new Intent(activity, OTCMerchantActivity.class);
                        Bundle bundle = new Bundle();
                        // The merchant data is nested in a Bundle stored under "bundle", so
                        // OTCMerchantActivity must read the Bundle first and then "merchant" from
                        // it.
                        bundle.putSerializable("merchant", cneBaseData);
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("cid", cneId);
                        intent.putExtra("type", targetType);
                        intent.putExtra("currency", currency);
                        activity.startActivity(intent);
                    }, e -> {
                        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                            ErrorToaster.showError(e, activity, "");
                        }
                    })
            );
            return null;
        });
    }

    public static void openOtcMerchants(BaseActivity activity, String cneId) {
        OTCTradeFragment.Companion.checkOtcAndRun(activity, () -> {
            LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(false);
            activity.addDisposable(
                Observable
                    .create((ObservableOnSubscribe<List<Object>>) emitter -> {
                        // Three blocking requests run in sequence and their results are stored by
                        // position: 0 merchant summary, 1 OTC accounts, 2 OTC markets. The
                        // consumer reads them by the same indices, so the order of the add calls
                        // is part of the contract.
                        List<Object> objectList = new ArrayList<>();
                        IOTCSummaryData cneBaseData = JaltanoConfig
                            .getOtcApi()
                            .getOTCSummaryData(cneId);
                        AccountsResponse otcAccount = JaltanoApi.getInstance()
                            .getOtcValuatedAccounts();
                        List<OTCMarkets> otcMarkets = JaltanoApi.getInstance().getOtcMarketList();
                        objectList.add(cneBaseData);
                        objectList.add(otcAccount);
                        objectList.add(otcMarkets);
                        if (!emitter.isDisposed()) {
                            emitter.onNext(objectList);
                        }
                    })
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        loadingDialog.show();
                        loadingDialog.setOnCancelListener(dialog -> {
                            if (!disposable.isDisposed()) {
                                disposable.dispose();
                            }
                        });
                    })
                    .doFinally(loadingDialog::dismiss)
                    .subscribe(objects -> {
                        Intent intent = new Intent(activity, OTCMerchantsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("merchant", (IOTCSummaryData) objects.get(0));
                        // Only the accounts list is sent, not the whole AccountsResponse; the
                        // casts to Serializable hold only if the returned lists are Serializable
                        // at runtime.
                        bundle.putSerializable("otcAccount", (Serializable) ((AccountsResponse) objects.get(1)).getAccounts());
                        bundle.putSerializable("otcMarkets", (Serializable) objects.get(2));
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("cid", cneId);
                        activity.startActivity(intent);
                    }, e -> {
                        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                            ErrorToaster.showError(e, activity, "");
                        }
                    })
            );
            return null;
        });
    }

    /**
     * Fetches the reference price for the asset before opening the exchange screen, so the screen
     * starts with "last_price" set.
     */
    public static void openOneTradeExchange(final BaseActivity activity, Constants.ONETradeExchangeType exchangeType, String assetCode, String assetUuidName, int assetScale) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);

        activity.addDisposable(Observable
            .create((ObservableOnSubscribe<IONETradeAssetReferPrice>) emitter -> {
                IONETradeAssetReferPrice price = JaltanoConfig.getOtcApi().getONETradeAssetReferPrice(exchangeType, assetCode, assetUuidName);
                if (!emitter.isDisposed()) {
                    emitter.onNext(price);
                }
            })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                loadingDialog.show();
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(loadingDialog::dismiss)
            .subscribe(price -> {
                Intent intent = new Intent(activity, ONETradeExchangeActivity.class);
                intent.putExtra("exchange_type", exchangeType);
                intent.putExtra("asset_name", assetCode);
                intent.putExtra("last_price", price);
                intent.putExtra("currency", assetUuidName);
                intent.putExtra("assetScale", assetScale);
                activity.startActivity(intent);
            }, e -> {
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    // After the token check, OTCApiException code 200018 shows the
                    // no-reference-price message; every other OTC code and every other error type
                    // goes to ErrorToaster.
                    if (e instanceof OTCApiException) {
                            switch (((OTCApiException) e).getErrorCode()) {
                                case 200018:
                                    activity.showSuccessMessageRes(R.string.otc_merchants_errorcode_no_reference_price_as_of_now, Toast.LENGTH_LONG);
                                    break;
                                default:
                                    ErrorToaster.showError(e, activity, "");
                                    break;
                            }
                    } else {
                        ErrorToaster.showError(e, activity, "");
                    }
                }
            })
        );
    }

    public static void openContractMarketDetail(BaseActivity activity, Instrument instrument) {
        // The fast path opens at once only when the cache is loaded, holds the instrument's symbol
        // and that symbol is enabled; any other case refreshes first.
        if (SymbolCache.INSTANCE.getLoaded() && SymbolCache.INSTANCE.getSymbolMap().containsKey(instrument.getSymbol()) && SymbolCache.INSTANCE.getSymbolMap().get(instrument.getSymbol()).getEnable()) {
            activity.startActivity(new Intent(activity, ContractMarketDetailActivity.class).putExtra("instrument", instrument));
        } else {
            LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // The dialog is shown by hand here and dismissed in both callbacks. After the refresh
            // the same check is repeated, and if the symbol is still missing or disabled the
            // method returns with no screen and no message.
            activity.addDisposable(SymbolCache.INSTANCE.refreshSymbols(list -> {
                loadingDialog.dismiss();
                if (SymbolCache.INSTANCE.getSymbolMap().containsKey(instrument.getSymbol()) && SymbolCache.INSTANCE.getSymbolMap().get(instrument.getSymbol()).getEnable()) {
                    activity.startActivity(new Intent(activity, ContractMarketDetailActivity.class).putExtra("instrument", instrument));
                }
                return null;
            }, e -> {
                loadingDialog.dismiss();
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, activity, "");
                }
                return null;
            }));
        }
    }

    public static void openStarDataBoard(Activity activity) {
        // Built on the current host from DomainHolder and sent through openWebUrl, so
        // DeepLinkHandler sees it before WebViewActivity.
        openWebUrl(activity, "https://" + DomainHolder.INSTANCE.getCurrentHost() + "/star/data/board");
    }

    public static void openWalletPage(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // MainActivity reads "open_wallet_page" to select its page; CLEAR_TOP reuses an existing
        // instance.
        intent.putExtra("open_wallet_page", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openAssetPinInfo(BaseActivity activity) {
        AssetPinInfoActivity.Companion.start(activity);
    }

    /**
     * The asset detail screens all take the account as a Gson JSON string under "asset_pair_json",
     * even though the value is an account rather than a pair; the receiving screen must parse the
     * same type.
     */
    public static void openSpotAssetDetail(Activity activity, ValuatedAccount assetDetailBean) {
        Intent intent = new Intent(activity, SpotAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    public static void openFundAssetDetail(Activity activity, ValuatedAccount assetDetailBean) {
        Intent intent = new Intent(activity, FundAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    public static void openOtcAssetDetail(Activity activity, ValuatedAccount assetDetailBean) {
        Intent intent = new Intent(activity, OtcAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    /**
     * "canBorrow" is the only extra here beyond the JSON, and only the coffer screen gets it.
     */
    public static void openCofferAssetDetail(Activity activity, ValuatedAccount assetDetailBean, boolean canBorrow) {
        Intent intent = new Intent(activity, CofferAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_pair_json", json);
        intent.putExtra("canBorrow", canBorrow);
        activity.startActivity(intent);
    }

    public static void openMixinAssetDetail(Activity activity, BindingAssetBalance bindingAssetBalance) {
        Intent intent = new Intent(activity, MixinAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(bindingAssetBalance);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    public static void openContractAssetDetail(Activity activity, AccountBalance assetDetailBean) {
        Intent intent = new Intent(activity, ContractAssetDetailActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_pair_json", json);
        activity.startActivity(intent);
    }

    /**
     * The asset information screens take their model as JSON under "asset_detail_json", a
     * different key from the detail screens above.
     */
    public static void openSpotAssetInformation(Activity activity, SpotAssetDetail assetDetailBean) {
        Intent intent = new Intent(activity, SpotAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_detail_json", json);
        activity.startActivity(intent);
    }

    /**
     * Fund and coffer information also receive "scale" as an int, passed through unchanged.
     */
    public static void openFundAssetInformation(Activity activity, FundAssetDetail assetDetailBean, int scale) {
        Intent intent = new Intent(activity, FundAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_detail_json", json);
        intent.putExtra("scale", scale);
        activity.startActivity(intent);
    }

    public static void openOtcAssetInformation(Activity activity, OtcAssetDetail assetDetailBean) {
        Intent intent = new Intent(activity, OtcAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_detail_json", json);
        activity.startActivity(intent);
    }

    public static void openCofferAssetInformation(Activity activity, CofferAssetDetail assetDetailBean, int scale) {
        Intent intent = new Intent(activity, CofferAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_detail_json", json);
        intent.putExtra("scale", scale);
        activity.startActivity(intent);
    }

    public static void openMixinAssetInformation(Activity activity, MixinAssetDetail.MixinAssetItem assetDetailBean) {
        Intent intent = new Intent(activity, MixinAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(assetDetailBean);
        intent.putExtra("asset_detail_json", json);
        activity.startActivity(intent);
    }

    public static void openContractAssetInformation(Activity activity, ContractAssetDetail contractAssetDetail) {
        Intent intent = new Intent(activity, ContractAssetInformationActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(contractAssetDetail);
        intent.putExtra("asset_detail_json", json);
        activity.startActivity(intent);
    }

    /**
     * Requires a home mid-button config with a search entry; without either, the method returns
     * with no message. The favourites market list is loaded before SearchMarketActivity opens.
     */
    public static void openSearchMarket(BaseActivity activity) {
        IndexRepository repository = IndexRepository.getInstance();
        if (repository.getMidButtonConfig() == null) {
            return;
        }
        HomeConfig.ConfigBundle.SearchConfig searchConfig = repository.getMidButtonConfig().getConfigs().getSearch();
        if (searchConfig == null) {
            return;
        }
        MarketFavouriteManager manager = MarketFavouriteManager.getInstance();
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before subscribing, so doOnSubscribe only wires its cancel to
        // dispose. There is no observeOn here, so the thread of the callbacks is whatever
        // getMarketListObservable emits on.
        loadingDialog.show();
        activity.addDisposable(manager
            .getMarketListObservable()
            .doOnSubscribe(disposable -> {
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(loadingDialog::dismiss)
            .subscribe(marketWithPairsList -> {
                // The check reads the manager's stored markets, not the emitted list; when it is
                // empty the dialog closes and nothing opens.
                if (manager.getMarkets().isEmpty()) return;
                activity.startActivity(new Intent(activity, SearchMarketActivity.class).putExtra("hot_search", searchConfig));
            }, e -> {
                // Errors here go straight to ErrorToaster with no token-expiry check.
                ErrorToaster.showError(e, activity, "");
            }));
    }

    public static void openMarketsPage(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity reads "open_markets_page"; a non-Activity Context also gets NEW_TASK,
        // needed to start from outside an activity.
        intent.putExtra("open_markets_page", true);
        if (context instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * otcId, serial and jwt are concatenated without encoding, so the values must already be
     * URL-safe. The host comes from JaltanoConfig.getOtcHost().
     */
    public static void openOtcOrderChat(Activity activity, String jwt, String otcId, String serial) {
        String url = "https://" + JaltanoConfig.getOtcHost() + "/otc/order/chat?cid=" + otcId + "&serial=" + serial + "&token=" + jwt;
        // Goes through openWebUrl, so DeepLinkHandler is tried before the web view.
        openWebUrl(activity, url);
    }

    /**
     * Loads the transferable account and the asset, then opens WithdrawActivity. It returns with
     * nothing shown when the customer flag is set or when both asset arguments are empty.
     */
    public static void openWithdraw(Activity context, String baseAsset, String quoteAsset, CreateWithdrawalInput.WithdrawalAccountType type, Runnable callback) {
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            return;
        }
        if (TextUtils.isEmpty(baseAsset) && TextUtils.isEmpty(quoteAsset)) {
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setCanceledOnTouchOutside(false);
        Observable
            .create((ObservableOnSubscribe<Object[]>) emitter -> {
                FundAccounts fundAccounts = null;
                WalletAsset asset = null;
                // A non-empty baseAsset always wins and quoteAsset is then ignored; for example, a
                // null baseAsset with a set quoteAsset loads both requests for the quote asset.
                if (!TextUtils.isEmpty(baseAsset)) {
                    fundAccounts = JaltanoApi.getInstance().getTransferableAccount(baseAsset);
                    asset = JaltanoApi.getInstance().getAsset(baseAsset);
                } else {
                    fundAccounts = JaltanoApi.getInstance().getTransferableAccount(quoteAsset);
                    asset = JaltanoApi.getInstance().getAsset(quoteAsset);
                }
                if (!emitter.isDisposed()) {
                    emitter.onNext(new Object[]{fundAccounts, asset});
                }
            })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                loadingDialog.show();
                loadingDialog.setOnCancelListener(dialog -> {
                    if (!disposable.isDisposed()) {
                        disposable.dispose();
                    }
                });
            })
            .doFinally(loadingDialog::dismiss)
            .subscribe(objects -> {
                FundAccounts fundAccounts = (FundAccounts) objects[0];
                WalletAsset asset = (WalletAsset) objects[1];
                // An asset with no bound gateway shows the not-withdrawable message and opens
                // nothing, so the callback does not run in that case.
                if (!asset.hasBoundGateway()) {
                    // BaseActivity has its own message method; any other Activity falls back to a
                    // plain Anko toast with the same string.
                    if (context instanceof BaseActivity) {
                        ((BaseActivity)context).showSuccessMessageRes(R.string.str_not_withdraw, Toast.LENGTH_LONG);
                    } else {
                        org.jetbrains.anko.ToastsKt.toast(context, R.string.str_not_withdraw);
                    }
                } else {
                    Intent intent = new Intent(context, WithdrawActivity.class);
                    intent.putExtra("model_param", WalletEntry.fromWallet(fundAccounts, type));
                    intent.putExtra("fresh_asset", asset);
                    context.startActivity(intent);
                    // Unlike openIdentityWithCallback, the callback runs only after
                    // WithdrawActivity has been started, not on error or cancel.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }, e -> {
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    ErrorToaster.showError(e, context, "");
                }
            });
    }

    public static void openMarketManage(Context activity) {
        Intent intent = new Intent(activity, MarketManageActivity.class);
        // CLEAR_TOP in both branches; NEW_TASK only for a non-Activity Context.
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Shows the market search dialog with an optional preset list, and only when the home search
     * config exists.
     */
    public static void showMarketSelectDialog(Context activity, List<TradingPair> pairList) {
        IndexRepository repository = IndexRepository.getInstance();
        List<TradingPair> selectPairList = new ArrayList<>();
        if (repository.getMidButtonConfig() == null) {
            return;
        }
        HomeConfig.ConfigBundle.SearchConfig searchConfig = repository.getMidButtonConfig().getConfigs().getSearch();
        if (searchConfig == null) {
            return;
        }

        // The caller's list is copied, so the dialog does not share the caller's list object.
        if (!AppUtils.isEmptyCollection(pairList)) {
            selectPairList.addAll(pairList);
        }

        // The dialog gets either a non-empty list or null, never an empty list; a null or empty
        // input both become null.
        if (!AppUtils.isEmptyCollection(selectPairList)) {
            new MarketSearchDialog(activity, searchConfig, selectPairList).show();
        } else {
            new MarketSearchDialog(activity, searchConfig, null).show();
        }
    }

    /**
     * Spot K-line screens take the pair as JSON under "asset_pair_json", while their contract
     * versions take the Instrument object under "instrument"; the flag rule is the same for all of
     * them.
     */
    public static void openKlineIndexSettings(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexSettingActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract version of openKlineIndexSettings: the Instrument goes as an object extra, not as
     * JSON.
     */
    public static void openContractKlineIndexSettings(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexSettingActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot MA settings; same extras and flags as openKlineIndexSettings.
     */
    public static void openKlineMa(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexMaActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract MA settings; same extras and flags as openContractKlineIndexSettings.
     */
    public static void openContractKlineMa(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexMaActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot EMA settings, same pattern as openKlineMa.
     */
    public static void openKlineEma(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexEmaActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract EMA settings, same pattern as openContractKlineMa.
     */
    public static void openContractKlineEma(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexEmaActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot BOLL settings, same pattern as openKlineMa.
     */
    public static void openKlineBoll(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexBollActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract BOLL settings, same pattern as openContractKlineMa.
     */
    public static void openContractKlineBoll(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexBollActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot MACD settings, same pattern as openKlineMa.
     */
    public static void openKlineMacd(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexMacdActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract MACD settings, same pattern as openContractKlineMa.
     */
    public static void openContractKlineMacd(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexMacdActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot KDJ settings, same pattern as openKlineMa.
     */
    public static void openKlineKdj(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexKdjActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract KDJ settings, same pattern as openContractKlineMa.
     */
    public static void openContractKlineKdj(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexKdjActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Spot RSI settings, same pattern as openKlineMa.
     */
    public static void openKlineRsi(Context activity, TradingPair pair) {
        Intent intent = new Intent(activity, KlineIndexRsiActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(pair);
        intent.putExtra("asset_pair_json", json);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Contract RSI settings, same pattern as openContractKlineMa.
     */
    public static void openContractKlineRsi(Context activity, Instrument instrument) {
        Intent intent = new Intent(activity, ContractKlineIndexRsiActivity.class);
        intent.putExtra("instrument", instrument);
        if (activity instanceof Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    public static void openWebViewPost(Activity activity, String postUrl, byte[] postData) {
        // Passes the url and the raw POST body as extras with no checks, so a null or empty url
        // still opens WebViewPostUrlActivity.
        activity.startActivity(new Intent(activity, WebViewPostUrlActivity.class).putExtra("url", postUrl).putExtra("post_data", postData));
    }

    /**
     * Used by openAdvKyc, which calls it only for HTTP error code 40017.
     */
    public interface Callback {
        void call();
    }
}
