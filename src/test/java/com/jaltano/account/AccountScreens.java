package com.jaltano.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.jaltano.StandInTest;
import com.jaltano.MainActivity;
import com.jaltano.standin.ExchangeServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the account tests share: a fresh stand-in per test (as their base class), the login as the app does
 * it, the main screen's drawer entries, the captcha page's answer, typing, reading screens.
 */
public abstract class AccountScreens {

    static final String EMAIL = StandInTest.EMAIL, MOBILE = "13800000000", PASSWORD = StandInTest.PASSWORD;

    /** The test's own freshly seeded stand-in, started before and stopped after each test. */
    protected ExchangeServer server;

    @Before
    public void freshStandIn() throws Exception {
        server = standIn();
        featureDialogSeen();
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
    }

    /** A freshly seeded stand-in that the app's API client talks to. */
    static ExchangeServer standIn() throws Exception {
        return StandInTest.standIn();
    }

    /** Logs in as the login screen does once the server has answered. */
    static void logIn() {
        StandInTest.logIn();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity the screen started next, checked to be of the type. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return next;
    }

    /** Taps an entry of the main screen's drawer; what it started, checked to be of the type. */
    static Intent fromDrawer(int entry, Class<? extends Activity> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        idleUntil(() -> main.findViewById(R.id.drawer_container).findViewById(entry).isShown());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the main screen started on its own
        }
        tap(main.findViewById(R.id.drawer_container).findViewById(entry));
        Intent[] started = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) started[0] = i;
            }
            return started[0] != null;
        });
        if (started[0] == null) throw new AssertionError("the drawer entry did not start " + type.getSimpleName());
        return started[0];
    }

    /**
     * The captcha page (a third-party page ValidationDialog shows) tells its bridge it is ready once
     * loaded, then answers, as it does once solved.
     */
    static void passCaptcha() throws Exception {
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        Object bridge = shadowOf(page).getJavascriptInterface("BigONE");
        Method ready = bridge.getClass().getDeclaredMethod("_bigoneDMVerfication_pageOnReady");
        ready.setAccessible(true);
        ready.invoke(bridge);
        idle();
        assertTrue("the page is shown once ready", page.isShown());
        Method answer = bridge.getClass().getDeclaredMethod("_bigoneDMVerfication", String.class);
        answer.setAccessible(true);
        answer.invoke(bridge, "captcha-token");
        idle();
    }

    /** Types into the edit field inside an input view (or the field itself). */
    static void type(View input, String text) {
        EditText field = input instanceof EditText ? (EditText) input : firstEditText(input);
        field.setText(text);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
