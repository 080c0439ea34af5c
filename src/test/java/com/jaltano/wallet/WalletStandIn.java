package com.jaltano.wallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.standin.ExchangeServer;

import org.robolectric.Robolectric;

import one.big.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the wallet tests share, as their base: the stand-in exchange of StandInTest, the seeded
 * user's login as the login screen makes it before each test, the wallet as the main screen's
 * Wallet tab opens it, and waiting for and finding what a screen shows and starts.
 */
abstract class WalletStandIn extends StandInTest {

    static final String USER = "u0000001";
    static final String BTC = "0df9c3c3-255a-46d7-ab82-dedae169fba9";
    static final String USDT = "17082d1c-0195-4fb6-8779-2cdbcb9eeb3c";

    @org.junit.Before
    public void login() {
        login(server);
    }

    /** Points the app's hosts at this server and logs in as LoginActivity does once the server has answered. */
    static void login(ExchangeServer server) {
        pointAt(server);
        logIn();
    }

    /** Moves USDT of the user's between two account kinds at the stand-in, as another device would. */
    static void transferAtServer(String amount, String from, String to) {
        JsonObject transfer = new JsonObject();
        transfer.addProperty("asset_uuid", USDT);
        transfer.addProperty("amount", amount);
        transfer.addProperty("from_account_type", from);
        transfer.addProperty("to_account_type", to);
        server.exchange.transfer(USER, transfer);
    }

    /** Waits as idleUntil does; fails naming what was awaited. */
    static void idleUntil(String what, BooleanSupplier done) {
        assertTrue(what, idleUntil(done));
    }

    /** Taps the row of a list (a direct child of list) that shows text, once the pager it may sit in has slid to it. */
    static void clickRow(ViewGroup list, String text) {
        frames(list);
        tap(row(list, text));
        idle();
    }

    /** The row of a list (a direct child of list) that shows text. */
    static View row(ViewGroup list, String text) {
        TextView shown = textView(list, text);
        assertTrue("the list shows " + text, shown != null);
        View row = shown;
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    /** The main screen with its Wallet tab tapped, as the user opens the wallet. */
    static MainActivity walletTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.tab_wallet));
        idle();
        return main;
    }

    /** The page of the class the screen shows now (a resumed, visible fragment, in visible ones), waited for. */
    static <T extends Fragment> T shown(MainActivity screen, Class<T> type) {
        idleUntil(type.getSimpleName() + " is shown", () -> shown(screen.getSupportFragmentManager(), type) != null);
        return shown(screen.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T shown(FragmentManager fragments, Class<T> type) {
        for (Fragment f : fragments.getFragments()) {
            if (!f.isVisible() || !f.isResumed()) continue;
            if (type.isInstance(f)) return type.cast(f);
            T child = shown(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** The intent of the screen of the class that from starts next, waited for. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        idleUntil(type.getSimpleName() + " is started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The picker's result, handed back to the screen that started it for one, as Android does when the picker finishes. */
    static void returnResult(Activity from, Intent request, Activity picker) {
        assertTrue("the picker closes", picker.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
