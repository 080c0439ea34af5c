package com.jaltano.shell;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.MainActivity;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.activity.SettingsActivity;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.model.LocaleInfo;
import com.jaltano.util.LanguageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The settings screen: fiat and language choices, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ShellTestSupport {

    @Test
    public void fiatChoiceIsKeptThroughALanguageChoiceAndTheMainScreenRestartsWithIt() {
        FiatPriceManager fiat = FiatPriceManager.INSTANCE;
        LocaleInfo before = fiat.getCurrentFiatPriceEntity();
        try {
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            tap(controller.get().findViewById(R.id.fiat_price));
            pick(ShadowDialog.getLatestDialog(), R.id.fiat_container, row -> text(row, R.id.name).endsWith("EUR"));
            assertEquals("€ EUR", text(controller.get().getWindow().getDecorView(), R.id.fiat_price_name));
            // a language picked in the same visit recreates the screen
            tap(controller.get().findViewById(R.id.language));
            SettingsActivity first = controller.get();
            pick(ShadowDialog.getLatestDialog(), R.id.language_container, row -> "ko".equals(row.getTag()));
            idle();
            SettingsActivity settings = controller.get();
            assertNotSame(first, settings);
            assertEquals("€ EUR", text(settings.getWindow().getDecorView(), R.id.fiat_price_name));

            clearStarted();
            tap(settings.findViewById(R.id.back));
            assertEquals("EUR", fiat.getCurrentFiatPriceEntity().getName());
            assertEquals("EUR", fiat.getRequestKey());
            assertTrue(fiat.hasSavedFiatPrice());
            Intent main = awaitStarted(MainActivity.class);
            assertNotNull("the main screen restarts under the new fiat", main);
            assertTrue(main.getBooleanExtra("force_refresh", false));

            SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("€ EUR", text(again.getWindow().getDecorView(), R.id.fiat_price_name));
        } finally {
            fiat.setCurrentFiatPriceEntity(before);
            LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "en");
            JaltanoConfig.setLanguage("en");
        }
    }

    @Test
    public void withoutAChoiceTheFiatFollowsTheLanguageAndTraditionalChineseTakesTheMainlandOne() {
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "zh-TW");
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals("¥ CNY", text(settings.getWindow().getDecorView(), R.id.fiat_price_name));
        } finally {
            LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "en");
        }
    }

    @Test
    public void languageChoiceIsSavedAndSentToTheServer() {
        login();
        String saved = LanguageUtils.getSavedLanguage(RuntimeEnvironment.getApplication());
        String choice = saved.equals("en") ? "ko" : "en";
        try {
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            tap(controller.get().findViewById(R.id.language));
            pick(ShadowDialog.getLatestDialog(), R.id.language_container, row -> choice.equals(row.getTag()));
            idleUntil(() -> server.exchange.profile("u0000001").has("locale"));

            assertEquals(choice, LanguageUtils.getSavedLanguage(RuntimeEnvironment.getApplication()));
            assertEquals("the profile's locale at the server", choice, server.exchange.profile("u0000001").get("locale").getAsString());
        } finally {
            if (!"en".equals(LanguageUtils.getSavedLanguage(RuntimeEnvironment.getApplication()))) {
                LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "en");
                JaltanoConfig.setLanguage("en");
            }
        }
    }

    @Test
    public void logoutEndsTheSessionAtTheServer() {
        String token = login();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.exit).getVisibility());
        tap(settings.findViewById(R.id.exit));
        clearStarted();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        idleUntil(() -> !AccountSessionManager.getInstance().hasToken());

        assertFalse(AccountSessionManager.getInstance().hasToken());
        Intent main = awaitStarted(MainActivity.class);
        assertNotNull(main);
        assertTrue(main.getBooleanExtra("log_out", false));
        JaltanoConfig.setToken(token);
        try {
            JaltanoApi.getInstance().getProfile();
            fail("the old token still works");
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        } finally {
            JaltanoConfig.setToken(null);
        }
    }
}
