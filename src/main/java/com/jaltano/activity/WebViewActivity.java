/*
 * Hosts a web page in a WebView and links it to native features through a JavaScript bridge.
 * onCreate reads the title and URL extras, configures the WebView, registers the bridge object and
 * loads the URL with an Accept-Language header that is also attached to every later navigation.
 * Each public bridge method moves to the UI thread and acts only while the shown page is on an app
 * host (isAppDomainUrl), then answers by evaluating a named callback on the page's bridge object
 * with a string or boolean argument. Share state (shareTarget, shareCallbackName, the share
 * panel's visibility) is shared between the bridge, the panel's click handlers, onResume and
 * ShareResultReceiver.
 */
package com.jaltano.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSWebChromeClient;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.account.AccountNavigator;
import com.jaltano.account.event.LoginEvent;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.AppSettingsCache;
import com.jaltano.app.AppTheme;
import com.jaltano.app.DeviceIdProvider;
import com.jaltano.app.DomainHolder;
import com.jaltano.basefex.Symbol;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.AssetPair;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.TradingPair;
import com.jaltano.symbol.SymbolCache;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.AppUtils;
import com.jaltano.util.AppVersionUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.LanguageUtils;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.util.WeChatShareHelper;
import com.jaltano.view.LollipopFixedWebView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import one.big.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.messaging.MessagingActivity;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * First path segment of a URL handed to tryExecuteAction, selecting which trade page to open;
     * the next two constants work the same way, and any other segment is answered with false.
     */
    private static final String ASSET_PAIR_PATH = "spot";
    private static final String MARGIN_MARKET_PATH = "margin";
    private static final String SYMBOL_PATH = "contract";

    /**
     * Views bound by ButterKnife.bind in onCreate; they stay null until that call.
     */
    @BindView(R.id.title_text)
    TextView titleText;
    @BindView(R.id.close)
    ImageView close;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.share_layout)
    View shareLayout;
    /**
     * onDestroy sets this to null after destroying it, which is why the bridge callbacks check it
     * for null before use.
     */
    @BindView(R.id.wbContainerMain)
    LollipopFixedWebView wbContainerMain;
    @BindView(R.id.top_background_view)
    View topBackgroundView;
    @BindView(R.id.back)
    ImageView back;
    @BindView(R.id.wbLayoutContainer)
    View wbLayoutContainer;
    /**
     * Pending answer to the page's file input; set in onShowFileChooser and cleared once
     * onActivityResult or a newer chooser request answers it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Taken from the web_url extra and loaded once at the end of onCreate.
     */
    private String webUrl;
    /**
     * Page callback waiting for the outcome of a share started by wechatTimeline or wechatSession;
     * whichever of ShareResultReceiver or onResume sees it first reports and clears it.
     */
    private String shareCallbackName;
    /**
     * Sent with the first load and with every load re-issued by shouldOverrideUrlLoading or
     * onUserLoginEvent; holds only Accept-Language.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    /**
     * URL the page asked to return to after native login; onUserLoginEvent loads it when
     * non-empty.
     */
    private String pendingLoginUrl = "";
    private ShareResultReceiver shareReceiver;
    /**
     * Target chosen in the share panel: mobile, wechatTimeline, wechatSession, or empty for the
     * system share chooser; handleShareImage switches on it.
     */
    private String shareTarget = "";
    /**
     * Every bitmap decoded for a panel share, kept so onDestroy can recycle them.
     */
    private List<Bitmap> shareBitmaps = new ArrayList<>();
    /**
     * Scratch state of sendDeviceInfo held as fields, so values from one call remain visible to
     * the next.
     */
    private String hostsJson;
    private String hostItemJson;
    private boolean isCurrentHost;
    /**
     * Created in onCreate; used to ask for storage write permission below Android Q.
     */
    private RxPermissions permissionRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Paired with the activityCreateEndIns call at the end of onCreate.
        NBSTraceEngine.startTracing(this.getClass().getName());

        super.onCreate(savedInstanceState);

        // A static switch that applies to every WebView in the process, so pages here cannot be
        // inspected with remote debugging.
        WebView.setWebContentsDebuggingEnabled(false);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        // Needed for onUserLoginEvent to receive LoginEvent; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        permissionRequester = new RxPermissions(this);

        // The language code from resources, so each page is requested in the app's language.
        extraHeaders.put("Accept-Language", getString(R.string.language_code));

        close.setOnClickListener(this);
        back.setOnClickListener(this);

        // Light theme tints both back and close grey; otherwise only close is tinted white and
        // back keeps its layout drawable.
        if (AppTheme.INSTANCE.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            back.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_back_arrow_left_white, getResources().getColor(R.color.gray_A8B4BF_light), true));
            close.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_close_normal, getResources().getColor(R.color.gray_A8B4BF_light), true));
        } else {
            close.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_close_normal, Color.WHITE, false));
        }

        // Kept as a local so the chrome client below can test it; an empty or missing extra lets
        // the page's own title take its place.
        String title = getIntent().getStringExtra("title");
        titleText.setText(title);

        initShareLayout();

        webUrl = getIntent().getStringExtra("web_url");

        WebSettings settings = wbContainerMain.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // The agent becomes the configured agent followed by " ---Language:" plus the code and
        // "---", so the language also travels in the user agent.
        settings.setUserAgentString(JaltanoConfig.getUserAgent() + " ---Language:" + getString(R.string.language_code) + "---");

        wbContainerMain.setWebViewClient(new NBSWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Re-issues each navigation with extraHeaders and returns true to cancel the
                // WebView's own load, which would go out without the header.
                view.loadUrl(request.getUrl().toString(), extraHeaders);
                return true;
            }
        });

        wbContainerMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String s) {
                super.onReceivedTitle(view, s);
                // title is the intent extra, not the page title; only when it is empty does the
                // page's title replace the text.
                if (TextUtils.isEmpty(title)) {
                    titleText.setText(s);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Instrumentation hook run before the normal progress handling.
                NBSWebChromeClient.initJSMonitor(view, newProgress);
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    // At 100 the bar is filled and hidden; any lower value shows it again, so the
                    // next navigation brings it back.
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
                // A request still pending is answered with null, as cancelled, before the new one
                // replaces it, so no callback is left unanswered.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }

                fileChooserCallback = filePathCallback;
                // Asks for a picker app handling images or videos; request code 100 is matched in
                // onActivityResult.
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("*/*");
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

                // true tells the WebView the chooser is shown here; false means no app can handle
                // the pick.
                if (pickIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(pickIntent, 100);
                    return true;
                }
                return false;
            }
        });

        wbContainerMain.addJavascriptInterface(new Object() {
            /* runs a call of the page on the UI thread, only while the page shown is on one of the app's own hosts */
            private void runOnAppPage(Runnable call) {
                // Bridge methods are called on a WebView background thread, so the work is posted
                // to the UI thread where getUrl may be read; the host check runs then against the
                // page shown at that moment, and the call is dropped silently if it fails or the
                // WebView is gone.
                runOnUiThread(() -> {
                    if (wbContainerMain != null && isAppDomainUrl(wbContainerMain.getUrl())) {
                        call.run();
                    }
                });
            }

            /*js call native to get user token*/
            /*@Params: callBackName: call js's method name*/
            @JavascriptInterface
            public void jsCallNativeToGetUserToken(String callBackName) {
                // The one-argument form keeps the security check on by passing needPinCode true.
                jsCallNativeToGetUserToken(callBackName, true);
            }

            /*@Params: needPinCode: if true and the user has a token, runs the account security check first*/
            @JavascriptInterface
            public void jsCallNativeToGetUserToken(String callBackName, boolean needPinCode) {
                runOnAppPage(() -> sendToken(needPinCode, callBackName));
            }

            private void sendToken(boolean needPinCode, String callBackName) {
                // A logged-in user with needPinCode set must pass checkSecurityAndLogin, which
                // posts the token from its callback; with no token or needPinCode false the token
                // is posted at once, empty when logged out.
                if (needPinCode) {
                    if (AccountSessionManager.getInstance().hasToken()) {
                        AccountActions.checkSecurityAndLogin(WebViewActivity.this, () -> postToken(callBackName));
                        return;
                    }
                }
                postToken(callBackName);
            }

            private Unit postToken(String callBackName) {
                // The checks are repeated because this can run as the callback of
                // checkSecurityAndLogin, later than the check made in runOnAppPage.
                if (!isFinishing() && wbContainerMain != null && isAppDomainUrl(wbContainerMain.getUrl())) {
                    String userToken = "";
                    String token = AccountSessionManager.getInstance().getToken();
                    // A null token becomes an empty string, so the JSON still has a token field.
                    if (token != null) {
                        userToken = AccountSessionManager.getInstance().getToken();
                    }
                    // For example token abc and device id d1 give {"token": "abc", "device_id":
                    // "d1"}, passed to the page as one single-quoted string.
                    String userInfo = "{"
                            + "\"token\": \"" + userToken + "\", "
                            + "\"device_id\": \"" + DeviceIdProvider.INSTANCE.getDeviceId(WebViewActivity.this) + "\""
                            + "}";
                    // Calls callBackName on the page's bridge object; the script's return value is
                    // ignored through the null callback.
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + "'" + userInfo + "'" + ")", null);
                }
                return null;
            }

            /*get native device info*/
            @JavascriptInterface
            public void jsCallNativeToGetDeviceInfo(String callBackName) {
                runOnAppPage(() -> sendDeviceInfo(callBackName));
            }

            private void sendDeviceInfo(String callBackName) {
                final String deviceName = Build.MODEL;
                final String systemVersion = "Android " + Build.VERSION.RELEASE;
                // Maps the saved language key to its value through getLanguageMap.
                final String language = LanguageUtils.getLanguageMap(WebViewActivity.this).get(LanguageUtils.getSavedLanguage(WebViewActivity.this));
                final String appVersionName = AppVersionUtils.getVersionName(WebViewActivity.this);
                final String appVersionCode = String.valueOf(AppVersionUtils.getVersionCode(WebViewActivity.this));
                final String appVersion = "v " + appVersionName + " (" + appVersionCode + ")";

                String webViewCurrentHost = DomainHolder.instance.getCurrentHost();
                webViewCurrentHost = "https://" + webViewCurrentHost;

                final List<DomainHolder.Domain> domainList = DomainHolder.instance.getDomainList();

                final StringBuilder hostitems = new StringBuilder();
                for (int i = 0; i < domainList.size(); i++) {
                    DomainHolder.Domain domain = domainList.get(i);
                    String current = domain.getName();
                    String lastDomainName = DomainHolder.instance.getLastDomain().getName();

                    // An item counts as current when its name equals the name of DomainHolder's
                    // last domain; names are compared, not host values.
                    isCurrentHost = current.equals(lastDomainName);
                    String value = domain.getValue();
                    value = "https://" + value;
                    if (i != domainList.size() - 1) {
                        hostItemJson = "{\"name\": \"" + current + "\",\"host\": \"" + value + "\",\"isCurrent\": " + isCurrentHost + "},";
                    } else {
                        hostItemJson = "{\"name\": \"" + current + "\",\"host\": \"" + value + "\",\"isCurrent\": " + isCurrentHost + "}";
                    }
                    hostsJson = "[" + hostitems.append(hostItemJson) + "]";
                }

                // hosts is inserted as a raw JSON array, not a string; with an empty domain list
                // it carries whatever hostsJson held before, which on the first call is null and
                // concatenates as null.
                String deviceInfo = "{"
                        + "\"deviceName\": \"" + deviceName + "\", "
                        + "\"deviceVersion\": \"" + systemVersion + "\","
                        + "\"language\":\"" + language + "\","
                        + "\"appVersion\":\"" + appVersion + "\","
                        + "\"webviewHost\": \"" + webViewCurrentHost + "\","
                        + "\"hosts\": " + hostsJson
                        + "}";

                if (!isFinishing() && wbContainerMain != null) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + "'" + deviceInfo + "'" + ")", null);
                    Log.e("info", deviceInfo);
                }
            }

            /*open native login */
            @JavascriptInterface
            public void PeatiojsCallNativeToOpenLogin(String webUrl) {
                runOnAppPage(() -> openLogin(webUrl));
            }

            private void openLogin(String webUrl) {
                // Remembered for onUserLoginEvent, which reloads it once a LoginEvent arrives.
                pendingLoginUrl = webUrl;
                AccountNavigator.navigateToLogin(WebViewActivity.this, true);
            }

            /*share image to wechat timeline*/
            @JavascriptInterface
            public void wechatTimeline(String imageSource, String weChatData) {
                runOnAppPage(() -> shareTimeline(weChatData, imageSource));
            }

            private void shareTimeline(String weChatData, String imageSource) {
                // The callback name is stored, not called now; ShareResultReceiver or onResume
                // answers it when the share returns. The last argument is 1 here and 0 in
                // shareSession.
                shareCallbackName = weChatData;
                // decodeBase64Bitmap returns null if decoding throws, and that null is passed on
                // as is.
                WeChatShareHelper.shareImage(WebViewActivity.this, UiUtilsKt.getWechatAppId(), decodeBase64Bitmap(imageSource), 1);
            }

            /*share image to wechat session*/
            @JavascriptInterface
            public void wechatSession(String imageSource, String weChatData) {
                runOnAppPage(() -> shareSession(weChatData, imageSource));
            }

            private void shareSession(String weChatData, String imageSource) {
                shareCallbackName = weChatData;
                WeChatShareHelper.shareImage(WebViewActivity.this, UiUtilsKt.getWechatAppId(), decodeBase64Bitmap(imageSource), 0);
            }

            /*save base64 image locally;callBackName*/
            @JavascriptInterface
            public void saveLocalImage(String imageSource, String callBackName) {
                runOnAppPage(() -> saveImageData(imageSource, callBackName));
            }

            private void saveImageData(String imageSource, String callBackName) {
                // Below Android Q writing to public storage needs the storage permission; from Q
                // on a MediaStore insert needs none.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The grant result goes to writeImageToDownloads; only an error from the
                    // request itself reports false to the page.
                    permissionRequester.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                            .subscribe((Consumer<Boolean>) granted -> writeImageToDownloads(imageSource, callBackName, granted),
                                    (Consumer<Throwable>) throwable -> wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + false + ")", null));
                } else {
                    // Q and later: the image goes into a subfolder of Pictures through MediaStore,
                    // named by the current time in milliseconds with a .jpg suffix whatever the
                    // data's format.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BigONE/");
                    ContentResolver contentResolver = getContentResolver();
                    try {
                        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // With no row created the method returns without calling the page back.
                        if (uri == null) {
                            return;
                        }
                        // Drops everything up to the first comma, the data URL prefix; with no
                        // comma indexOf gives -1, so the whole string is decoded.
                        byte[] bytes = Base64.decode(imageSource.substring(imageSource.indexOf(",") + 1), Base64.DEFAULT);
                        OutputStream outputStream = contentResolver.openOutputStream(uri);
                        outputStream.write(bytes);
                        outputStream.flush();
                        outputStream.close();
                        showSuccessMessageRes(R.string.str_save_image_success, Toast.LENGTH_SHORT);
                        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + true + ")", null);

                    } catch (Exception e) {
                        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + false + ")", null);
                    }


                }
            }

            private void writeImageToDownloads(String imageSource, String callBackName, Boolean result) throws Exception {
                // Only when permission was granted: a file named by the current time with a .png
                // suffix goes into the public Downloads folder; when denied nothing is written and
                // the page gets no callback.
                if (result) {
                    File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    String imageFileName = System.currentTimeMillis() + ".png";
                    File imageFile = new File(parentFile, imageFileName);

                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    if (!imageFile.exists()) {
                        imageFile.createNewFile();
                    }
                    byte[] bytes = Base64.decode(imageSource.substring(imageSource.indexOf(",") + 1), Base64.DEFAULT);
                    OutputStream outputStream = new FileOutputStream(imageFile);
                    outputStream.write(bytes);
                    outputStream.close();

                    // Adds the new file to the media index so gallery apps list it.
                    MediaScannerConnection.scanFile(WebViewActivity.this, new String[]{imageFile.toString()}, null, null);
                    showSuccessMessageRes(R.string.str_save_image_success, Toast.LENGTH_SHORT);
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + callBackName + "(" + true + ")", null);
                }
            }

            /*bigone js api */
            /*@Params : str: base64 image data, bigoneImageShareCallBack: call js's method name*/
            @JavascriptInterface
            public void bigoneImageShare(String str, String bigoneImageShareCallBack) {
                runOnAppPage(() -> handleShareImage(str, bigoneImageShareCallBack));
            }

            private void handleShareImage(String str, String bigoneImageShareCallBack) {
                // A two-step exchange: the first call, with the panel hidden, only opens the panel
                // and reports its size; after the user picks a target there, the click handler
                // asks the page for the image, and the page's second call, with the panel visible,
                // carries the image to share.
                if (shareLayout.getVisibility() == View.VISIBLE) {
                    // An empty image while the panel is open is ignored with no reply.
                    if (TextUtils.isEmpty(str)) {
                        return;
                    }
                    // Here the data URL prefix is stripped before CommonExtKt's decoder is called,
                    // unlike the local decodeBase64Bitmap which strips it itself.
                    Bitmap shareBitmap = CommonExtKt.decodeBase64Bitmap(str.substring(str.indexOf(",") + 1), WebViewActivity.this);

                    switch (shareTarget) {
                        case "mobile":
                            CommonExtKt.saveImageToGallery(shareBitmap, WebViewActivity.this);
                            break;
                        case "wechatTimeline":
                            WeChatShareHelper.shareImage(WebViewActivity.this, UiUtilsKt.getWechatAppId(), shareBitmap, 1);
                            break;
                        case "wechatSession":
                            WeChatShareHelper.shareImage(WebViewActivity.this, UiUtilsKt.getWechatAppId(), shareBitmap, 0);
                            break;
                        default:
                            // Empty target: the bitmap is written to the cache, exposed through a
                            // content URI with read permission granted, and offered in the system
                            // chooser if any app can receive it.
                            CommonExtKt.saveBitmapToCache(shareBitmap, WebViewActivity.this, file -> {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                                        .putExtra(Intent.EXTRA_STREAM, CommonExtKt.getUriForFile(file, WebViewActivity.this))
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("image/*");
                                shareIntent = Intent.createChooser(shareIntent, "");
                                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(shareIntent);
                                }
                                return null;
                            });
                            break;
                    }
                    // Tells the page which target was used, an empty string for the chooser path.
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneImageShareCallBack + "(" + "'" + shareTarget + "'" + ")", null);
                    // Kept so onDestroy can recycle it.
                    shareBitmaps.add(shareBitmap);
                } else {
                    shareLayout.setVisibility(View.VISIBLE);
                    // Posted so the panel has been laid out and has a real height when measured.
                    shareLayout.post(() -> reportShareLayoutRatio(bigoneImageShareCallBack));
                }


            }

            private void reportShareLayoutRatio(String bigoneImageShareCallBack) {
                float wbHeight = wbContainerMain.getHeight();
                float shareLayoutHeight = shareLayout.getHeight();
                // The reported value is the share of the WebView left above the panel: a
                // 2000-pixel WebView with a 500-pixel panel gives 1500 / 2000 = 0.75, sent as
                // 'data:0.75'.
                float topHeight = wbHeight - shareLayoutHeight;
                float sprit = topHeight / wbHeight;
                wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneImageShareCallBack + "(" + "'" + "data:" + sprit + "'" + ")", null);
            }

            @JavascriptInterface
            public void jsCallNativeToGotoContractTrade(String data) {
                // data is not read; the contract page opens without a symbol.
                runOnAppPage(() -> openContractTrade());
            }

            private void openContractTrade() {
                // Logged-in users pass checkSecurityAndLogin first; logged-out users go straight
                // to the contract page.
                if (AccountSessionManager.getInstance().hasToken()) {
                    AccountActions.checkSecurityAndLogin(WebViewActivity.this, () -> openContractTradeUnchecked());
                } else {
                    ActivityNavigator.openContractPage(WebViewActivity.this, null, true);
                }
            }

            // Returns Unit so it can serve as the body of the callback handed to
            // checkSecurityAndLogin.
            private Unit openContractTradeUnchecked() {
                ActivityNavigator.openContractPage(WebViewActivity.this, null, true);
                return null;
            }


            // Reached only through jsCallNativeToCloseWebview, whose path argument is not read.
            private void closeWebviewPage() {
                finish();
            }

            @JavascriptInterface
            public void jsCallNativeToCloseWebview(String path) {
                runOnAppPage(() -> closeWebviewPage());
            }

            @JavascriptInterface
            public void JaltanoJSCallNativeTryToExecute(String campaignUrl, String bigoneActivityCallBack) {
                runOnAppPage(() -> tryExecuteAction(campaignUrl, bigoneActivityCallBack));
            }

            // Reads URLs shaped /action/.../value: the first path segment picks the page and the
            // last names the pair, symbol or market. For example /spot/X opens spot pair X, while
            // /contract alone makes action and value both contract, since the one segment is also
            // the last. A parse failure, no segments, an empty value or an unknown action reply
            // 'false' to the page.
            private void tryExecuteAction(String url, String bigoneActivityCallBack) {
                Uri uri = null;
                try {
                    uri = Uri.parse(url);
                } catch (Exception ignored) {
                }

                if (uri == null) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                    return;
                }

                List<String> segments = uri.getPathSegments();
                if (segments.isEmpty()) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                    return;
                }

                String action = segments.get(0);
                String value = uri.getLastPathSegment();
                if (TextUtils.isEmpty(value)) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                    return;
                }

                switch (action) {
                    case ASSET_PAIR_PATH:
                        openAssetPairTrade(value, success -> reportSpotResult(bigoneActivityCallBack, success));
                        break;
                    case SYMBOL_PATH:
                        openSymbolTrade(value, success -> reportContractResult(bigoneActivityCallBack, success));
                        break;
                    case MARGIN_MARKET_PATH:
                        openMarketTrade(value, success -> reportMarginResult(bigoneActivityCallBack, success));
                        break;
                    default:
                        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                        break;
                }
            }

            // Only a failure is sent back; on success the trade page opens and the page gets no
            // callback. The contract and margin reporters below behave the same way.
            private void reportSpotResult(String bigoneActivityCallBack, boolean success) {
                if (!success) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                }
            }

            private void reportContractResult(String bigoneActivityCallBack, boolean success) {
                if (!success) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                }
            }

            private void reportMarginResult(String bigoneActivityCallBack, boolean success) {
                if (!success) {
                    wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + bigoneActivityCallBack + "(" + "'" + false + "'" + ")", null);
                }
            }


            /*copy text to clipboard*/
            @JavascriptInterface
            public void jsCallNativeCopyToClipboard(String copyText) {
                runOnAppPage(() -> copyText(copyText));
            }

            // Copies whatever text the page passes, unchanged.
            private void copyText(String copyText) {
                AppUtils.copyToClipboard(WebViewActivity.this, copyText);
            }

            // Opens the Zendesk messaging screen with the chat engine; the pre-chat form is off,
            // name, email and phone fields are hidden, and the department field is required.
            private void openCustomerService() {
                MessagingActivity
                        .builder()
                        .withEngines(ChatEngine.engine())
                        .withToolbarTitle(getString(R.string.account_online_customer_service))
                        .withBotLabelString(getString(R.string.account_online_bigone_little_helper))
                        .show(WebViewActivity.this, ChatConfiguration.builder()
                                .withPreChatFormEnabled(false)
                                .withNameFieldStatus(PreChatFormFieldStatus.HIDDEN)
                                .withEmailFieldStatus(PreChatFormFieldStatus.HIDDEN)
                                .withPhoneFieldStatus(PreChatFormFieldStatus.HIDDEN)
                                .withDepartmentFieldStatus(PreChatFormFieldStatus.REQUIRED)
                                .build());
            }

            @JavascriptInterface
            public void JaltanoJSCallNativeContactCustomerService() {
                runOnAppPage(() -> openCustomerService());
            }
        }, "BigONE");


        // Hands every download to saveDownloadedImage, which acts only on data: URLs.
        wbContainerMain.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> saveDownloadedImage(url, userAgent, contentDisposition, mimeType, contentLength));

        // With hide_top_bar the title bar is drawn over the page and starts fully transparent.
        if (getIntent().getBooleanExtra("hide_top_bar", false)) {
            findViewById(R.id.title_bar).bringToFront();
            topBackgroundView.setAlpha(0);
            titleText.setAlpha(0);
            // -1 is MATCH_PARENT for both sides, and removing BELOW lets the page start under the
            // title bar instead of after it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.removeRule(RelativeLayout.BELOW);
            wbLayoutContainer.setLayoutParams(layoutParams);

            // The bar fades in over the first 72 dp of scroll, converted to pixels once here; see
            // onScrollChanged.
            float maxAlphaHeight = AppUtils.dpToPx(this, 72.0F);
            wbContainerMain.setScrollChangedCallback((x, y, oldX, oldY) -> onScrollChanged(maxAlphaHeight, x, y, oldX, oldY));
        }


        // Loaded only after the clients, the bridge and the download listener are set, so the
        // first page already has the bridge.
        wbContainerMain.loadUrl(webUrl, extraHeaders);
        // Receives share results sent as local broadcasts with the two actions below; unregistered
        // in onDestroy.
        shareReceiver = new ShareResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_wechat_share_success");
        intentFilter.addAction("action_wechat_share_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(shareReceiver, intentFilter);

        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Only data: URLs are saved; other downloads return at once. The version split and MediaStore
     * path match saveImageData, but errors appear as a toast with the exception text instead of a
     * page callback.
     */
    private void saveDownloadedImage(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (!url.startsWith("data:")) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionRequester.request(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                    .subscribe((Consumer<Boolean>) granted -> saveDataUrlImage(url, granted),
                            (Consumer<Throwable>) throwable -> Toast.makeText(WebViewActivity.this, throwable.toString(), Toast.LENGTH_SHORT).show());
        } else {
            try {
                // For data:image/png;base64,... the text between the first / and the first ; is
                // png, giving a file named by the current time plus .png; with no ; substring
                // throws and the catch below shows it.
                String mineType = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
                String fileName = System.currentTimeMillis() + "." + mineType;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BigONE/");
                ContentResolver contentResolver = getContentResolver();
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return;
                }
                byte[] bytes = Base64.decode(url.substring(url.indexOf(",") + 1), Base64.DEFAULT);
                OutputStream outputStream = contentResolver.openOutputStream(uri);
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                showSuccessMessageRes(R.string.str_save_image_success, Toast.LENGTH_SHORT);

            } catch (Exception e) {
                Toast.makeText(WebViewActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs with the permission result; when denied nothing happens. Uses the same suffix rule as
     * saveDownloadedImage, writes to the public Downloads folder and adds the file to the media
     * index.
     */
    private void saveDataUrlImage(String url, Boolean aBoolean) throws Exception {
        if (aBoolean) {
            File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String mineType = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
            String imageFileName = System.currentTimeMillis() + "." + mineType;
            File imageFile = new File(parentFile, imageFileName);

            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            byte[] bytes = Base64.decode(url.substring(url.indexOf(",") + 1), Base64.DEFAULT);
            OutputStream outputStream = new FileOutputStream(imageFile);
            outputStream.write(bytes);
            outputStream.close();

            MediaScannerConnection.scanFile(this, new String[]{imageFile.toString()}, null, null);
            showSuccessMessageRes(R.string.str_save_image_success, Toast.LENGTH_SHORT);
        }
    }

    /**
     * A URL belongs to the app only if it is https with a host, and that host (with its port when
     * one is given), compared in lower case, equals an app host or ends with a dot plus one. For
     * example host h on port 8443 becomes h:8443, matching the entries h:8443 or, for sub.h:8443,
     * h:8443 as well, but not the entry h.
     */
    private boolean isAppDomainUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(host)) {
            return false;
        }
        // with its port, as a host setting such as 127.0.0.1:8080 names it
        host = (uri.getPort() == -1 ? host : host + ":" + uri.getPort()).toLowerCase(Locale.ROOT);
        // Rebuilt on every call, so changes in DomainHolder or the settings cache take effect on
        // the next check.
        List<String> appHosts = new ArrayList<>();
        appHosts.add(DomainHolder.instance.getCurrentHost());
        for (DomainHolder.Domain domain : DomainHolder.instance.getDomainList()) {
            appHosts.add(domain.getValue());
        }
        // the help centre and the network diagnosis page that SettingsActivity opens
        appHosts.add(AppSettingsCache.instance.getZendeskDomain());
        appHosts.add("b.jaltano.com");
        for (String appHost : appHosts) {
            // Empty entries are skipped so they can never match.
            if (TextUtils.isEmpty(appHost)) {
                continue;
            }
            String expected = appHost.toLowerCase(Locale.ROOT);
            if (host.equals(expected) || host.endsWith("." + expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alpha grows linearly with scroll, so at half of maxAlphaHeight it is 0.5; the passed
     * coordinates are ignored in favour of getScrollY.
     */
    private void onScrollChanged(float maxAlphaHeight, int x, int y, int oldX, int oldY) {
        float scrollY = wbContainerMain.getScrollY();
        float alpha = scrollY / maxAlphaHeight;
        topBackgroundView.setAlpha(alpha);
        titleText.setAlpha(alpha);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used by onShowFileChooser.
        if (requestCode == 100) {
            if (fileChooserCallback == null) return;
            // parseResult turns the picker's result into the Uri array; clearing the field
            // afterwards lets the next chooser request start fresh.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    @Subscribe
    public void onUserLoginEvent(LoginEvent event) {
        // Only a page that asked for login through the bridge is reloaded, with the same headers
        // as other loads.
        if (!TextUtils.isEmpty(pendingLoginUrl)) {
            wbContainerMain.loadUrl(pendingLoginUrl, extraHeaders);
        }
    }

    private void initShareLayout() {
        // Each panel button sets shareTarget and asks the page for the image; cancel only hides
        // the panel.
        shareLayout.findViewById(R.id.wechatLayout).setOnClickListener(this::onWechatShareClick);
        shareLayout.findViewById(R.id.wechatMomentLayout).setOnClickListener(this::onMomentShareClick);
        shareLayout.findViewById(R.id.savePhotoLayout).setOnClickListener(this::onSavePhotoClick);
        shareLayout.findViewById(R.id.moreLayout).setOnClickListener(this::onMoreShareClick);
        shareLayout.findViewById(R.id.cancelTv).setOnClickListener(this::onCancelShareClick);
    }

    private void onWechatShareClick(View view) {
        shareTarget = "wechatSession";
        // Asks the page, through its image-requirement function, to send the image back through
        // the image-share bridge call, which then shares it to shareTarget.
        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.BigONEjsImageRequirement()", null);
    }

    private void onMomentShareClick(View view) {
        shareTarget = "wechatTimeline";
        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.BigONEjsImageRequirement()", null);
    }

    private void onSavePhotoClick(View view) {
        shareTarget = "mobile";
        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.BigONEjsImageRequirement()", null);
    }

    private void onMoreShareClick(View view) {
        // Empty selects the system share chooser in handleShareImage.
        shareTarget = "";
        wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.BigONEjsImageRequirement()", null);
    }

    private void onCancelShareClick(View view) {
        hideShareLayout();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());

        super.onResume();

        // Returning to the screen counts as a successful share: a callback still pending, not yet
        // answered by ShareResultReceiver, is answered true here.
        if (!TextUtils.isEmpty(shareCallbackName)) {
            wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + shareCallbackName + "(" + true + ")", null);
            showSuccessMessageRes(R.string.str_share_success, Toast.LENGTH_SHORT);
            shareCallbackName = null;
        }


        // Panel shares to either chat target also show the success toast on return, then
        // shareTarget is reset to empty.
        if (shareTarget.equals("wechatSession") || shareTarget.equals("wechatTimeline")) {
            showSuccessMessageRes(R.string.str_share_success, Toast.LENGTH_SHORT);
            shareTarget = "";
        }

        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the share panel, then steps back in the page history, and only then
        // falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideShareLayout()) {
                return true;
            } else {
                if (wbContainerMain.canGoBack()) {
                    wbContainerMain.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; the extras are read in onCreate, so this affects later
        // getIntent calls only.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // EventBus and the receiver are released and the bitmaps recycled before super; the
        // WebView is destroyed afterwards and nulled, so later null checks in bridge callbacks
        // skip their work.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareReceiver);
        for (Bitmap bitmap : shareBitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

        }
        super.onDestroy();
        if (wbContainerMain != null) {
            wbContainerMain.removeAllViews();
            wbContainerMain.destroy();
            wbContainerMain = null;
        }

    }

    @Override
    public void onClick(View view) {
        // Every return path below calls onClickEventExit to match this enter call.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.back:
                // Back button: close the panel, else go back in page history, else finish.
                if (hideShareLayout()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                } else {
                    if (wbContainerMain.canGoBack()) {
                        wbContainerMain.goBack();
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    } else {
                        finish();
                    }
                }
                break;

            case R.id.close:
                // Close button: hide the panel if open, otherwise finish regardless of page
                // history.
                if (hideShareLayout()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                } else {
                    finish();
                }
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    /**
     * Tells a trade-opening method's caller whether the page could be opened.
     */
    private interface ResultCallback {
        void call(boolean success);
    }

    /**
     * Fetches the pair on an io thread and delivers on the main thread; a loading dialog shows on
     * subscription, cancelling it disposes the request, and doFinally dismisses it on success,
     * error or disposal. On success the callback gets true before the trade page opens; any thrown
     * error gives false.
     */
    private void openAssetPairTrade(String assetPairName, ResultCallback callback) {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        addDisposable(
                Single.create((SingleOnSubscribe<Object>) emitter -> {
                    AssetPair assetPair = JaltanoApi.getInstance().getAssetPair(assetPairName);
                    // Skips emitting when the request was disposed meanwhile, for example by
                    // cancelling the dialog.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(new TradingPair(assetPair));
                    }
                })
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) disposable -> {
                            loadingDialog.show();
                            loadingDialog.setOnCancelListener(dialog -> {
                                if (!disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            });
                        })
                        .doFinally(loadingDialog::dismiss)
                        .subscribe((Consumer<Object>) tradingPair -> {
                            callback.call(true);
                            ActivityNavigator.openMainTradePage(WebViewActivity.this, (TradingPair) tradingPair, true);
                        }, (Consumer<Throwable>) throwable -> callback.call(false))
        );
    }

    /**
     * Same shape as openAssetPairTrade, fetching a margin market instead of a pair.
     */
    private void openMarketTrade(String marketName, ResultCallback callback) {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        addDisposable(
                Single.create((SingleOnSubscribe<Object>) emitter -> {
                    MarginMarket marginMarket = JaltanoApi.getInstance().getLoanAssetPair(marketName);
                    if (!emitter.isDisposed()) {
                        // A null market is turned into an error so the callback receives false.
                        if (marginMarket != null) {
                            emitter.onSuccess(marginMarket);
                        } else {
                            emitter.onError(new Throwable());
                        }
                    }
                })
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe((Consumer<Disposable>) disposable -> {
                            loadingDialog.show();
                            loadingDialog.setOnCancelListener(dialog -> {
                                if (!disposable.isDisposed()) {
                                    disposable.dispose();
                                }
                            });
                        })
                        .doFinally(loadingDialog::dismiss)
                        .subscribe((Consumer<Object>) m -> {
                            callback.call(true);
                            ActivityNavigator.openMarginPage(WebViewActivity.this, (MarginMarket) m, true);
                        }, (Consumer<Throwable>) throwable -> callback.call(false))
        );
    }

    private void openSymbolTrade(String symbolName, ResultCallback callback) {
        // A cached symbol opens at once, with no dialog.
        Symbol symbol = SymbolCache.INSTANCE.getSymbol(symbolName);
        if (symbol != null) {
            callback.call(true);
            ActivityNavigator.openContractPage(WebViewActivity.this, symbol, true);
        } else {
            // Symbol not cached yet: refresh the symbol list, then look it up again
            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
            // Both result paths dismiss the dialog themselves; a symbol still missing after the
            // refresh reports false.
            Disposable disposable = SymbolCache.INSTANCE.refreshSymbols(
                    symbols -> {
                        loadingDialog.dismiss();
                        Symbol symbol1 = SymbolCache.INSTANCE.getSymbol(symbolName);
                        if (symbol1 != null) {
                            callback.call(true);
                            ActivityNavigator.openContractPage(WebViewActivity.this, symbol1, true);
                        } else {
                            callback.call(false);
                        }
                        return null;
                    },
                    throwable -> {
                        loadingDialog.dismiss();
                        callback.call(false);
                        return null;
                    }
            );

            // Set after refreshSymbols returns its Disposable so cancelling the dialog can dispose
            // the refresh; the dialog is shown only after that.
            loadingDialog.setOnCancelListener(dialog -> {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            });
            loadingDialog.show();
            addDisposable(disposable);
        }
    }

    /* Base64 image data passed from js, e.g. data:image/jpeg;base64,... */
    public Bitmap decodeBase64Bitmap(String base64) {
        // Returns null when decoding throws; with no comma in the input the whole string is
        // decoded.
        Bitmap bitmap = null;
        try {
            byte[] imageBytes = Base64.decode(base64.substring(base64.indexOf(",") + 1), Base64.DEFAULT);
            bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private boolean hideShareLayout() {
        // Returns true only when the panel was open, after telling the page it is hidden; callers
        // use the result to stop further back or close handling.
        if (shareLayout.getVisibility() == View.VISIBLE) {
            wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge.BigONEjsImageShareHidden()", null);
            shareLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private class ShareResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when no share callback is pending, as for panel shares, which never set one.
            if (shareCallbackName == null) {
                return;
            }
            // Any action other than the success action counts as failure and reports false.
            if (intent.getAction().equals("action_wechat_share_success")) {
                wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + shareCallbackName + "(" + true + ")", null);
                showSuccessMessageRes(R.string.str_share_success, Toast.LENGTH_SHORT);
            } else {
                wbContainerMain.evaluateJavascript("javascript:WebViewBigONEBridge" + "." + shareCallbackName + "(" + false + ")", null);
                showErrorMessageRes(R.string.str_share_failed, Toast.LENGTH_LONG);
            }
            shareCallbackName = null;
        }
    }

    @Override
    public void onRestart() {
        // Instrumentation calls bracket super here and in onStart and onStop, for lifecycle
        // tracing.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());

        super.onRestart();

        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());

        super.onStart();

        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());

        super.onStop();
    }
}
