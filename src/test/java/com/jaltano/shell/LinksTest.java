package com.jaltano.shell;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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

import java.util.List;

import one.big.R;

import static org.junit.Assert.assertEquals;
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

    /** The VIEW intent a browser sends for the link, resolved through the manifest. */
    private static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        return view.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }
}
