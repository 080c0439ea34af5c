package com.jaltano.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.activity.GuideActivity;
import com.jaltano.activity.ThemeScreenActivity;
import com.jaltano.app.AppTheme;
import com.jaltano.ui.ChangeThemeDialog;
import com.jaltano.ui.contractshare.ShareScreenshotDialog;
import com.jaltano.ui.index.SearchMarketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as Android makes it, against the stand-in exchange: the launcher goes on to the guide
 * on a first run, the guide to the main screen, whose home tab is filled from the server; the five
 * tabs open, and the home tab's search bar and drawer button are tapped through the OTC order tip
 * laid over the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a bitmap as a device's: a recycled one can't be compressed
    public void launcherGoesThroughTheGuideToTheMainScreenWithTheHomeTabFilled() {
        com.orhanobut.hawk.Hawk.delete("show_v20_feature_dialog");   // a new install
        // the user grants the storage permission the launcher asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(loadActivity(launch), launch).setup().get();
        idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent guide = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        Activity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        tap(guideScreen.findViewById(R.id.skip));
        Intent main = shadowOf(guideScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity mainScreen = mainController.get();
        // the Hot list: the pairs the stand-in promotes, BTC-USDT at its last price
        View hot = mainScreen.findViewById(R.id.top_hot_container);
        idleUntil(() -> textShown(hot, "42000.00"));
        assertTrue("the home tab's Hot list shows the stand-in's promoted markets", textShown(hot, "42000.00"));
        // the pair box's texts fill it, leaving no blank band above the Hot list
        ViewGroup pairs = mainScreen.findViewById(R.id.topAssetPairViewPager);
        assertEquals(pairs.getHeight(), pairs.getChildAt(0).findViewById(R.id.pairName).getHeight());
        // this version's (97) first start shows its theme dialog, whose Switch and share switches the running
        // screen as the drawer's switch does (the picture laid over it, the reveal), then offers the picture
        Dialog theme = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ChangeThemeDialog).findFirst().get();
        boolean wasLight = AppTheme.manager.isLightTheme();
        try {
            tap(theme.findViewById(R.id.changeThemeConfirm));
            idle();
            Intent overlay = shadowOf(mainScreen).getNextStartedActivity();
            assertNotNull("the picture is laid over the screen", overlay);
            ActivityController<ThemeScreenActivity> reveal = Robolectric.buildActivity(ThemeScreenActivity.class, overlay).setup();
            idleUntil(reveal.get()::isFinishing);
            reveal.pause().stop().destroy();   // Android destroys the overlay the reveal finished
            MainActivity recreated = mainController.get();
            assertEquals(!wasLight, AppTheme.manager.isLightTheme());
            assertEquals("the recreated drawer's switch reads the new theme", wasLight, ((SwitchCompat) recreated.findViewById(R.id.themeSwitch)).isChecked());
            ShareScreenshotDialog share = (ShareScreenshotDialog) ShadowDialog.getLatestDialog();
            assertTrue(share.isShowing());
            assertSame("the recreated main screen offers the picture", recreated, share.getAct());
            assertTrue("the picture is shown", idleUntil(() -> share.findViewById(R.id.screenshotImage).getHeight() > 0));
            ResolveInfo sheet = new ResolveInfo();   // the system's share sheet, which answers a chooser on a device
            sheet.activityInfo = new ActivityInfo();
            sheet.activityInfo.packageName = "android";
            sheet.activityInfo.name = "com.android.internal.app.ChooserActivity";
            shadowOf(recreated.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), sheet);
            // More saves the picture in the background; on a loaded device that starts after the dialog has gone
            RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(work -> new Handler(Looper.getMainLooper()).postDelayed(() -> io.scheduleDirect(work), 1)));
            tap(share.findViewById(R.id.shareOther));
            assertTrue("the share sheet comes", idleUntil(() -> shadowOf(recreated).peekNextStartedActivity() != null));
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(recreated).getNextStartedActivity().getAction());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
            if (AppTheme.manager.isLightTheme() != wasLight) AppTheme.manager.toggleTheme();
        }
    }

    @Test
    public void theFiveTabsOpenAndTheHomeTabsSearchBarAndDrawerButtonAreTapped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        int[] tabs = {R.id.tab_index, R.id.tab_markets, R.id.tab_trade, R.id.tab_contract, R.id.tab_wallet};
        for (int i = 0; i < tabs.length; i++) {
            tap(main.findViewById(tabs[i]));
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertNotNull("tab " + i + " shows a page", shown);
        }
        tap(main.findViewById(R.id.tab_index));
        idle();
        // the home tab's search bar opens the market search
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(main.findViewById(R.id.searchHintTv));
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the search opens", search);
        assertEquals(SearchMarketActivity.class.getName(), search.getComponent().getClassName());

        // the home tab's drawer button; the drawer slides in as frames are drawn
        openDrawer(main);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
