package com.jaltano.shell;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.jaltano.MainActivity;
import com.jaltano.activity.RechargeHistoryActivity;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.activity.WebViewActivity;
import com.jaltano.fragment.MarketsFragment;
import com.jaltano.ui.index.AboutActivity;
import com.jaltano.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In-app web pages and pxn:// deep links, as the manifest hands them to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends ShellTestSupport {

    @Test
    public void aboutPageOpensTheUserAgreementInTheInAppWebView() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        clearStarted();
        tap(about.findViewById(R.id.view_drawer));
        Intent page = awaitStarted(WebViewActivity.class);
        assertNotNull(page);
        String url = page.getStringExtra("web_url");
        assertTrue(url, url.startsWith("https://") && url.contains("articles/user-agreement"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.wb_container_main);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aSiteReachedByALinkInAnAppPageGetsNoNativeBridge() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        clearStarted();
        tap(about.findViewById(R.id.view_drawer));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, awaitStarted(WebViewActivity.class)).setup().get();
        WebView view = web.findViewById(R.id.wb_container_main);
        Object bridge = shadowOf(view).getJavascriptInterface("BigONE");
        Method deviceInfo = bridge.getClass().getMethod("jsCallNativeToGetDeviceInfo", String.class);
        deviceInfo.setAccessible(true);
        deviceInfo.invoke(bridge, "helpPage");
        idle();
        assertTrue("the app's help page is answered", shadowOf(view).getLastEvaluatedJavascript().contains("helpPage("));

        // the user follows a link on the page to another site, which then calls the bridge
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://elsewhere.example/"));
        deviceInfo.invoke(bridge, "elsewhere");
        idle();
        assertFalse("the other site is not answered", shadowOf(view).getLastEvaluatedJavascript().contains("elsewhere("));
    }

    @Test
    public void aPxnLinkInAPageOpensItsScreenRatherThanAWebView() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        clearStarted();
        ActivityNavigator.openWebUrl(about, "pxn://settings");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void settingsLinkStartsTheAppOnTheSettingsScreen() {
        Robolectric.buildActivity(MainActivity.class, link("pxn://settings")).setup();
        assertNotNull(awaitStarted(SettingsActivity.class));
    }

    @Test
    public void homeLinkWithATabSwitchesTheRunningMainScreenToMarkets() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.newIntent(link("pxn://home?tab=1"));
        idle();
        Fragment shown = null;
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.container && f.isVisible()) shown = f;
        }
        assertTrue("markets tab shown: " + shown, shown instanceof MarketsFragment);
    }

    @Test
    public void transactionsLinkOpensTheDepositHistory() {
        login();
        Robolectric.buildActivity(MainActivity.class, link("pxn://transactions")).setup();
        assertNotNull(awaitStarted(RechargeHistoryActivity.class));
    }

    /** The request a WebView hands its client when a link in the page is followed. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** The VIEW intent a browser sends for the link, resolved through the manifest. */
    private static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        return view.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }
}
