package com.jaltano.shell;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;

import com.jaltano.MainActivity;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.activity.ThemeScreenActivity;
import com.jaltano.app.AppTheme;
import com.jaltano.ui.account.LoginActivity;
import com.jaltano.ui.account.SecurityCenterActivity;
import com.jaltano.ui.index.AboutActivity;
import com.jaltano.ui.index.CustomerServiceMessageActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The main screen's side drawer: the signed-in profile and VIP level, its menu, the theme switch. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ShellTestSupport {

    @Test
    public void drawerShowsTheProfileAndVipLevelAndOpensItsScreens() {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        View drawer = main.findViewById(R.id.drawer_container);
        idleUntil(() -> text(drawer, R.id.vipLevelText).equals("VIP 1"));

        assertEquals("Trader", text(drawer, R.id.userNameText));
        assertEquals("the level the server gives", "VIP 1", text(drawer, R.id.vipLevelText));
        assertTrue(text(drawer, R.id.vipScoreText).contains("120"));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.vipLevelLayout).getVisibility());

        clearStarted();
        tap(drawer.findViewById(R.id.settingsItem));
        assertNotNull(awaitStarted(SettingsActivity.class));
        tap(drawer.findViewById(R.id.aboutItem));
        assertNotNull(awaitStarted(AboutActivity.class));
        tap(drawer.findViewById(R.id.customerServiceItem));
        Intent service = awaitStarted(CustomerServiceMessageActivity.class);
        assertNotNull(service);
        // the customer-service form's fields say what each takes, and a tap puts the cursor in it
        CustomerServiceMessageActivity form = Robolectric.buildActivity(CustomerServiceMessageActivity.class, service).setup().get();
        EditText account = form.findViewById(R.id.accountInputView), contact = form.findViewById(R.id.phoneInputView);
        tap(account);
        assertTrue(account.hasFocus());
        assertEquals(form.getString(R.string.account_customer_service_account_cid), String.valueOf(account.getHint()));
        tap(contact);
        assertTrue(contact.hasFocus());
        assertEquals(form.getString(R.string.account_customer_service_phone_email), String.valueOf(contact.getHint()));
        tap(drawer.findViewById(R.id.securityCenterItem));
        assertNotNull(awaitStarted(SecurityCenterActivity.class));
    }

    @Test
    public void signedOutTheDrawerOffersTheLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        idle();
        View drawer = main.findViewById(R.id.drawer_container);
        assertEquals(main.getString(R.string.account_click_to_login), text(drawer, R.id.userNameText));
        assertEquals(View.GONE, drawer.findViewById(R.id.vipLevelLayout).getVisibility());
        clearStarted();
        tap(drawer.findViewById(R.id.userInfoLayout));
        assertNotNull(awaitStarted(LoginActivity.class));
    }

    @Test
    public void themeSwitchFlipsTheThemeAndRevealsTheRecreatedMainScreen() {
        boolean wasLight = AppTheme.manager.isLightTheme();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        openDrawer(main);
        idle();
        try {
            clearStarted();
            tap(main.findViewById(R.id.fingerPrintLoginSwitchContainer));

            assertEquals(!wasLight, AppTheme.manager.isLightTheme());
            assertEquals("the choice is kept", AppTheme.manager.getCurrentTheme(), Hawk.get("app_current_theme_key"));
            Intent overlay = awaitStarted(ThemeScreenActivity.class);
            assertNotNull("the drawer's picture is laid over the screen", overlay);
            ThemeScreenActivity screen = Robolectric.buildActivity(ThemeScreenActivity.class, overlay).setup().get();
            idleUntil(screen::isFinishing);
            assertTrue("the reveal ends once the main screen is recreated", screen.isFinishing());

            MainActivity recreated = controller.get();
            SwitchCompat themeSwitch = recreated.findViewById(R.id.themeSwitch);
            assertEquals("the switch shows the dark theme as on", wasLight, themeSwitch.isChecked());
            assertTrue("the drawer opens again after the restart", recreated.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        } finally {
            if (AppTheme.manager.isLightTheme() != wasLight) AppTheme.manager.toggleTheme();
        }
    }
}
