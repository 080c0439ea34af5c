package com.jaltano.otc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.model.Account;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.ui.trade.OTCActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import one.big.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OTC screens against the stand-in exchange of StandInTest, the seeded trader logged in as the
 * login screen does, OTC logged in. The tests share the stand-in's state, so each checks changes
 * against what it found first.
 */
abstract class OtcScreens extends StandInTest {

    @Before
    public void login() {
        logIn();
        // what the module switch poll stores when the server has every module open: the poll an earlier
        // test's app started goes on in the process, and against a bare store it broadcasts the OTC
        // module's reopening, which hides the OTC home's pages while a test uses them
        Hawk.put("moduleOTC", false);
        Hawk.put("modulesStatus", (1 << 13) - 1);
    }

    /** The OTC home as the user opens it: the main screen's Trade tab, its OTC entry. */
    static OTCActivity openOtcHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap(main.findViewById(R.id.tab_trade));
        idle();
        tap(main.findViewById(R.id.iv_otc_tip));
        OTCActivity home = (OTCActivity) next(main, OTCActivity.class);
        confirmGuide();
        return home;
    }

    /**
     * What a user does the first time the OTC home opens: its guide, a focusable popup over the whole
     * window, takes every touch until its confirm is tapped, which stores the flag that keeps it closed
     * from then on (a user who confirmed it once opens the home without it).
     */
    static void confirmGuide() {
        if (Hawk.get("isClosedOtcGuidePop", false)) return;
        View confirm = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.isShown() && window.findViewById(R.id.guideConfirmTv) != null) confirm = window.findViewById(R.id.guideConfirmTv);
        }
        assertNotNull("the OTC guide is shown to a new user", confirm);
        tap(confirm);
        assertTrue("the guide's confirm stores its flag", Hawk.get("isClosedOtcGuidePop", false));
        assertFalse("the guide closes", confirm.isShown());
    }

    /** The activity that one has started (after its requests), opened as Android opens it. */
    static Activity next(Activity from, Class<? extends Activity> type) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /** The user's OTC balance (available and locked) of an asset, as the app's facade reads it. */
    static BigDecimal otcBalance(String symbol) {
        for (Account a : JaltanoApi.getInstance().getOtcAccounts()) {
            if (a.getAsset().getSymbol().equals(symbol)) return new BigDecimal(a.getBalance());
        }
        throw new AssertionError("no OTC account of " + symbol);
    }

    /** The code the logged-in trader's phone gets when asked as the payment editor's send button asks (an SMS, add_otc_payment). */
    static String paymentCode() {
        JaltanoApi.getInstance().createVerification(null, new CreateSendVerificationCodeInput.CreateSendVerificationCodeInputBuilder()
                .withChannel(CreateSendVerificationCodeInput.VerificationChannel.SMS)
                .withType(CreateSendVerificationCodeInput.VerificationCodeType.add_otc_payment).build());
        return server.accounts.codeSentTo("13800000000");
    }

    /** The side picked sits beside the other, larger, selected and in another colour. */
    static void assertPicked(TextView picked, TextView other) {
        assertTrue(other.getLeft() >= picked.getRight() || picked.getLeft() >= other.getRight());
        assertTrue(picked.getTextSize() > other.getTextSize());
        assertTrue(picked.isSelected() && !other.isSelected());
        assertNotEquals(picked.getCurrentTextColor(), other.getCurrentTextColor());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static boolean shows(Activity activity, String text) {
        return textShown(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(Dialog dialog, String text) {
        return dialog != null && textShown(dialog.getWindow().getDecorView(), text);
    }

    /** The first shown view with the given id under view that lies across the screen (a pager's page beside it does not), or null. */
    static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int x = at[0] + view.getWidth() / 2;
            if (x >= 0 && x < view.getRootView().getWidth()) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger's pull down a refresh layout's content, from near its top to near its bottom in ten
     * moves, released there (past the layout's header: a pull-to-refresh), through its window.
     */
    static void pullDown(View layout) {
        drag(layout, 10, 0, layout.getHeight() - 20);
    }

    /**
     * The stand-in's order as placed that many minutes ago and still open and unpaid there (the
     * stand-in dates an order when it is placed; a server that has not yet cancelled an unpaid order
     * past its 15 minutes shows it so).
     */
    @SuppressWarnings("unchecked")
    static void placedMinutesAgo(String orderSerial, int minutes) {
        Object desk = ((Map<String, Object>) ReflectionHelpers.getField(server.exchange, "books")).get("OTC");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        synchronized (desk) {
            for (JsonObject o : (List<JsonObject>) ReflectionHelpers.getField(desk, "orders")) {
                if (o.get("order_serial").getAsString().equals(orderSerial)) {
                    o.addProperty("created_at", gmt.format(new Date(System.currentTimeMillis() - minutes * 60_000L)));
                }
            }
        }
    }

    /**
     * How many loads of its order an order detail screen starts in about 3 s of running (each load is
     * a new disposable in its field refreshDisposable; the screen's own timed load comes every 10 s).
     */
    static int orderLoadsIn3s(Activity detail) {
        Set<Object> loads = Collections.newSetFromMap(new IdentityHashMap<>());
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Object load = ReflectionHelpers.getField(detail, "refreshDisposable");
            if (load != null) loads.add(load);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
        return loads.size();
    }
}
