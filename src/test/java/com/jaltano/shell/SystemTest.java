package com.jaltano.shell;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jaltano.MainActivity;
import com.jaltano.activity.LauncherActivity;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.activity.ServerDownActivity;
import com.jaltano.app.AppUpdater;
import com.jaltano.app.ServerStatusMonitor;
import com.jaltano.dialog.CommonDialog;
import com.jaltano.ui.index.AboutActivity;
import com.jaltano.util.AppVersionUtils;
import com.orhanobut.hawk.Hawk;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app update check and the server maintenance screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends ShellTestSupport {

    @After
    public void serverBackOnline() {
        server.exchange.setSystemStatus("ok");
    }

    @Test
    public void aStartOffersANewerBuildAndNothingForTheCurrentOne() {
        int installed = AppVersionUtils.getVersionCode(RuntimeEnvironment.getApplication());
        server.exchange.publishRelease(installed + 1, "9.9.9", true);
        // a returning user (the guide seen) starts the app from the launcher
        Hawk.put("have_show_guide_page", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitStarted(MainActivity.class)).setup().get();
        idleUntil(() -> shownUpdateDialog() != null);
        CommonDialog dialog = shownUpdateDialog();
        assertNotNull("a newer build is offered", dialog);
        assertTrue(AppUpdater.Companion.haveNewVersion());
        clearStarted();
        tap(dialog.findViewById(R.id.ok));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
        tap(dialog.findViewById(R.id.cancel));

        // the drawer marks the new version, and its about page shows the installed version and the update row
        openDrawer(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.newVersionIcon).getVisibility());
        tap(main.findViewById(R.id.aboutItem));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, awaitStarted(AboutActivity.class)).setup().get();
        assertEquals("Version v 2.0.0 (97)", text(about.getWindow().getDecorView(), R.id.tv_cur_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.order_item_top_six_ll).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.tv_zuixin_version).getVisibility());

        ShadowDialog.reset();
        server.exchange.publishRelease(installed, "current", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> !AppUpdater.Companion.haveNewVersion());
        idle();
        assertFalse(AppUpdater.Companion.haveNewVersion());
        assertNull("no update is offered for the installed build", shownUpdateDialog());
    }

    @Test
    public void aNewVersionNoticeOffersTheUpdateOnTheScreenInFront() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        server.exchange.publishRelease(AppVersionUtils.getVersionCode(settings) + 1, "9.9.9", true);
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("action_new_version"));
        idleUntil(() -> shownUpdateDialog() != null);
        assertNotNull("a newer build is offered", shownUpdateDialog());
    }

    @Test
    public void aWithdrawnBuildWithNothingNewerStopsTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.exchange.publishRelease(AppVersionUtils.getVersionCode(main), "withdrawn", false);
        AppUpdater.Companion.checkForUpdate(main, false);
        idleUntil(() -> shownUpdateDialog() != null);
        CommonDialog dialog = shownUpdateDialog();
        assertNotNull("the build is no longer usable", dialog);
        tap(dialog.findViewById(R.id.ok));
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void maintenanceOpensTheServerDownScreenUntilTheServerIsOnlineAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application while statics live on: the monitor is to
        // hold this test's, as it holds the one Application of a real process
        ReflectionHelpers.setStaticField(ServerStatusMonitor.class, "INSTANCE", null);
        ServerStatusMonitor monitor = ServerStatusMonitor.getInstance(app);

        server.exchange.setSystemStatus("maintenance");
        monitor.checkServerStatus(null);
        Intent down = awaitStarted(ServerDownActivity.class);
        assertNotNull("maintenance opens the server-down screen", down);

        ServerDownActivity screen = Robolectric.buildActivity(ServerDownActivity.class, down).setup().get();
        screen.onBackPressed();
        assertFalse("back does not leave it", screen.isFinishing());
        tap(screen.findViewById(R.id.button_layout));
        idleUntil(() -> screen.findViewById(R.id.reset_loading).getVisibility() == View.VISIBLE);
        assertEquals("the retry has answered", View.VISIBLE, screen.findViewById(R.id.reset_loading).getVisibility());
        assertFalse("still down: the screen stays", screen.isFinishing());

        server.exchange.setSystemStatus("ok");
        tap(screen.findViewById(R.id.button_layout));
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        Intent main = awaitStarted(MainActivity.class);
        assertNotNull("the main screen comes back", main);
        assertTrue(main.getBooleanExtra("force_refresh", false));
    }

    private static CommonDialog shownUpdateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CommonDialog && dialog.isShowing()) return (CommonDialog) dialog;
        }
        return null;
    }
}
