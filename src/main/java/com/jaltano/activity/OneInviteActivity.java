/*
 * Hosts the invite-friends web page in a WebView and links it to native features. onCreate
 * configures the view. It wires a page client that re-sends the language header on each
 * navigation, a chrome client for progress and image picking, and a JavaScript bridge. It then
 * wipes web storage, cache and cookies before the first load. Through the bridge the page gets the
 * session token and hands over a deposit address, which the copy action later puts on the
 * clipboard. A data: download stores its URL and opens the share dialog, whose three image actions
 * return early while no such URL is stored.
 */
package com.jaltano.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSWebChromeClient;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;
import com.jaltano.JaltanoConfig;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.DeviceIdProvider;
import com.jaltano.app.DomainHolder;
import com.jaltano.ui.InviteShareDialog;
import com.jaltano.util.AppUtils;
import com.jaltano.view.snackbar.Snackbar;

import java.util.HashMap;

import kotlin.Unit;

import one.big.R;

public class OneInviteActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.wb_container_main)
    WebView wbContainerMain;
    @BindView(R.id.myProgressBar)
    ProgressBar progressBar;
    @BindView(R.id.close)
    ImageView close;
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.titleText)
    TextView titleText;

    /**
     * Pending receiver for the page's file input. At most one is held; it is completed and cleared
     * in onActivityResult, or given null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private com.tbruyelle.rxpermissions2.RxPermissions permissions;
    /**
     * Built in onCreate and reused by onResume; its host is also the one the bridge compares
     * against before replying with the token.
     */
    private String inviteUrl;
    /**
     * Set only when the page calls the bridge, so it is null until then, and copyDepositAddress
     * copies whatever it holds at that moment.
     */
    private String depositAddress;
    /**
     * onResume reloads the invite page once when this is true and then clears it.
     */
    private boolean needsReload = false;
    /**
     * Sent with every load this class makes; it holds only Accept-Language, filled from the
     * language_code string before the first load.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    /**
     * Last data: URL the page offered as a download; while it is null or empty the image share
     * actions do nothing.
     */
    private String dataUrl;
    private InviteShareDialog shareMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        permissions = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        this.extraHeaders.put("Accept-Language", getString(R.string.language_code));
        this.titleText.setText(R.string.one_invite_people);
        this.close.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_close_normal, -1, false));
        this.close.setOnClickListener(this);
        this.back.setOnClickListener(this);
        shareMenu = new InviteShareDialog(this);
        shareMenu.setOnWechatCallback(this::shareToWeChat);
        shareMenu.setOnMomentsCallback(this::shareToMoments);
        shareMenu.setOnQqCallback(this::saveImage);
        shareMenu.setOnSmsCallback(this::showFaceToFace);
        shareMenu.setOnCopyCallback(this::copyDepositAddress);
        this.inviteUrl = "https://" + DomainHolder.instance.getCurrentHost() + "/users/friends";
        WebSettings webSettings = wbContainerMain.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Appends the language code between marker dashes, so code xx yields the app agent
        // followed by " ---Language:xx---".
        webSettings.setUserAgentString(JaltanoConfig.getUserAgent() + " ---Language:" + getString(R.string.language_code) + "---");
        NBSWebViewClient webViewClient = new NBSWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loads each navigation itself so the extra headers go with every request;
                // returning true stops the WebView from also loading the URL without them.
                view.loadUrl(
                        request.getUrl().toString(),
                        OneInviteActivity.this.extraHeaders
                );
                return true;
            }
        };
        // Registers the client through the monitoring agent when the view is a WebView
        if (!(wbContainerMain instanceof WebView)) {
            wbContainerMain.setWebViewClient(webViewClient);
        } else {
            NBSWebLoadInstrument.setWebViewClient((WebView) wbContainerMain, webViewClient);
        }
        wbContainerMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                NBSWebChromeClient.initJSMonitor(view, newProgress);
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    // At 100 the bar is filled and hidden; any lower value makes it visible again,
                    // so a second page load shows it anew.
                    if (newProgress == 100) {
                        progressBar.setProgress(newProgress);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still open gets null first, so the page's earlier file request ends
                // before the new callback is stored.
                if (OneInviteActivity.this.filePathCallback != null) {
                    OneInviteActivity.this.filePathCallback.onReceiveValue(null);
                    OneInviteActivity.this.filePathCallback = null;
                }
                OneInviteActivity.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Without a picker app this returns false to the WebView, and the callback just
                // stored stays set until the next chooser or result.
                if (intent.resolveActivity(OneInviteActivity.this.getPackageManager()) != null) {
                    // Request code 100 is the one onActivityResult matches to hand the picked
                    // image back.
                    startActivityForResult(intent, 100);
                } else {
                    return false;
                }
                return true;
            }
        });
        // Bridge methods run on a WebView background thread, so each one hops to the UI thread
        // before touching the view or fields.
        wbContainerMain.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void jsCallNativeToGetUserToken(String callback) {
                runOnUiThread(() -> callJsBridge(callback));
            }

            private void callJsBridge(String callback) {
                // String.valueOf turns a null current URL into the text "null", whose parsed host
                // is null and so never matches the invite host.
                Uri page = Uri.parse(String.valueOf(wbContainerMain.getUrl()));
                Uri home = Uri.parse(OneInviteActivity.this.inviteUrl);
                // Replies only when the shown page is on the invite host and the callback is a
                // dotted identifier: "app.onToken" passes, "f();x" fails, and a null name sends
                // nothing.
                if (!TextUtils.equals(page.getHost(), home.getHost())
                        || callback == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                    return;
                }
                // JSON is built by concatenation; when signed out the token is empty, giving
                // {"token": "", "device_id": "d"} for device id d.
                String data = "{\"token\": \""
                        + (AccountSessionManager.getInstance().getToken() != null ? AccountSessionManager.getInstance().getToken() : "")
                        + "\", \"device_id\": \"" + DeviceIdProvider.instance.getDeviceId(OneInviteActivity.this) + "\"}";
                // Calls the named function on the page's bridge object with the JSON as one
                // single-quoted string argument; the return value is ignored.
                wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge." + callback + "('" + data + "')", null);
            }

            @JavascriptInterface
            public void jsCallNativetoCopyLink(String address) {
                runOnUiThread(() -> setDepositAddress(address));
            }

            private void setDepositAddress(String address) {
                OneInviteActivity.this.depositAddress = address;
            }
        }, "BigONE");
        wbContainerMain.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength));
        // Storage, cache and cookies are wiped before the first load, so the page never starts
        // from data left by an earlier visit.
        WebStorage.getInstance().deleteAllData();
        wbContainerMain.clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);
        this.wbContainerMain.loadUrl(this.inviteUrl, this.extraHeaders);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Does nothing until the page has offered a data: URL; otherwise it hands the follow-up action
     * to registerCallback.
     */
    private Unit shareToWeChat() {
        if (TextUtils.isEmpty(dataUrl)) return null;

        registerCallback(this::showSavedThenOpenWeChat);
        return null;
    }

    private Unit shareToMoments() {
        if (TextUtils.isEmpty(dataUrl)) return null;

        registerCallback(this::showSavedThenOpenWeChat);
        return null;
    }

    /**
     * Same guard as the share actions, with the save-success message as the follow-up.
     */
    private Unit saveImage() {
        if (TextUtils.isEmpty(dataUrl)) return null;

        registerCallback(this::showSaveSuccess);
        return null;
    }

    private void showSaveSuccess() {
        showSuccessMessageRes(R.string.str_save_image_success, Toast.LENGTH_SHORT);
    }

    /**
     * Asks the page's bridge object to show its face-to-face view; unlike the image actions it
     * runs whether or not an image was offered.
     */
    private Unit showFaceToFace() {
        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.jsCallH5toShowFaceToFace()", null);
        return null;
    }

    /**
     * Copies depositAddress as is, which is still null if the page never called the bridge, and
     * shows the success message either way.
     */
    private Unit copyDepositAddress() {
        AppUtils.copyToClipboard(this, depositAddress);
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT);
        return null;
    }

    /**
     * Only data: URLs are taken and any other download is dropped; each accepted one replaces the
     * previous dataUrl and opens the share menu again.
     */
    private void onDownloadStart(String url, String userAgent, String contentDisposition,
                                 String mimeType, long contentLength) {
        if (!url.startsWith("data:")) {
            return;
        }
        this.dataUrl = url;
        this.shareMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (this.filePathCallback == null) {
                return;
            }
            // parseResult gives null on cancel, and null is still delivered so the page's file
            // input finishes rather than waiting.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        if (this.needsReload) {
            this.needsReload = false;
            this.wbContainerMain.loadUrl(this.inviteUrl, this.extraHeaders);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the web history first and leaves the screen only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wbContainerMain.canGoBack()) {
            wbContainerMain.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the one that
        // first started the activity.
        setIntent(intent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy, and the field is nulled so no later code reaches
        // the destroyed view.
        if (this.wbContainerMain != null) {
            this.wbContainerMain.removeAllViews();
            wbContainerMain.destroy();
            wbContainerMain = null;
        }
    }

    /**
     * Deferred step run after an image share or save; the two implementations are
     * showSavedThenOpenWeChat and showSaveSuccess.
     */
    private interface ActionCallback {
        void run();
    }


    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.back:
                // The on-screen back arrow mirrors the back key: previous web page if any,
                // otherwise close.
                if (this.wbContainerMain.canGoBack()) {
                    wbContainerMain.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    // No-op: the given action is never run.
    private void registerCallback(ActionCallback action) {
    }


    /**
     * Shows a save-success snackbar; whatever event its callback reports, another app's launcher
     * screen is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void showSavedThenOpenWeChat() {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), getString(R.string.str_save_image_success), 0, -1);
        snackbar.setCallback(new Snackbar.SnackbarCallback() {
            @Override
            public void onEvent(Snackbar transientBottomBar, int event) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
            }
        }).show();
    }

}
