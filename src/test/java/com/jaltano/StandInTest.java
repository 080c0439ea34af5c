package com.jaltano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.VerificationResult;
import com.jaltano.standin.Exchange;
import com.jaltano.standin.ExchangeServer;
import com.jaltano.ui.account.AccountActions;
import com.orhanobut.hawk.Hawk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import one.big.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests against the stand-in exchange share, as their base (or through their part's
 * support class): the stand-in, started before the class's Application is created (the app reads
 * its host setting once a process, as it starts; surefire runs each class in its own JVM) and
 * stopped after the class, the login as the login screen makes it, and waiting for and finding what
 * the screens show.
 */
public abstract class StandInTest {

    public static final String EMAIL = "trader@example.com", PASSWORD = "secret123";

    public static ExchangeServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ExchangeServer(Exchange.seeded()).start(0);
        System.setProperty("jaltano.host", "http://" + server.host());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
        server = null;
    }

    @Before
    public void returningUser() {
        featureDialogSeen();
    }

    /**
     * The user has seen this version's new-feature (theme) dialog, which the main screen shows over
     * itself on the first start alone (StartTest's new install sees it).
     */
    public static void featureDialogSeen() {
        Hawk.put("show_v20_feature_dialog", false);
    }

    /** A freshly seeded stand-in with the app's hosts pointed at it (after the app has read its host setting). */
    public static ExchangeServer standIn() throws IOException {
        ExchangeServer fresh = new ExchangeServer(Exchange.seeded()).start(0);
        pointAt(fresh);
        return fresh;
    }

    /** Points the app's API, OTC and contract hosts at the server, as the host setting does when the app starts. */
    public static void pointAt(ExchangeServer server) {
        JaltanoConfig.setScheme("http");
        JaltanoConfig.setApiHost(server.host());
        JaltanoConfig.setOtcHost(server.host());
        JaltanoConfig.setContractDomain(server.host());
    }

    /** Logs the seeded trader in; returns the token. */
    public static String logIn() {
        return logIn(EMAIL, PASSWORD);
    }

    /**
     * Logs in as LoginActivity does once the server has answered (its request can't be made here:
     * RsaUtils' key is blank), the OTC login status refreshed in the foreground; returns the token.
     */
    public static String logIn(String identity, String password) {
        VerificationResult result = JaltanoApi.getInstance().login(null,
                new LoginRequest.LoginRequestBuilder().setIdentity(identity).setPassword(password).build());
        JaltanoConfig.setToken(result.getToken());
        AccountSessionManager.getInstance().login(new AccountCredentials(result.getCustomer(), result.getToken()));
        AccountActions.refreshLoginStatus(result.getToken(), true, true, true, false);
        return result.getToken();
    }

    /** Runs the main looper for 2 s of its time (a message the app shows in a long snackbar stays 2.75 s). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs the main looper until done holds (the server answers on other threads), at most about 30 s:
     * a market socket whose first connection fails retries after Scarlet's backoff, up to 10 s. Once
     * done holds it is not asked again (it may take what it found, such as the next started activity).
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.interrupted();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // a dialog's cancelled request may interrupt; keep waiting
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Runs the main looper until no loading dialog is shown, as a user waits out the loader of a
     * request still running before tapping what it covers (the server has done the work, e.g. a
     * code is at the phone, before its answer reaches the screen and dismisses the loader).
     */
    public static void idleUntilLoaded() {
        assertTrue("the loading dialog goes", idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing())));
    }

    /** The shown text view under view whose text, thousands commas left out, holds text, or null. */
    public static TextView textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().replace(",", "").contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean textShown(View view, String text) {
        return textView(view, text) != null;
    }

    /** The texts shown under view, in order, each followed by " | " (for failure messages, and a row's texts together). */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * A user's tap: a touch at the view's centre, down and up, dispatched through its window's root
     * view (an activity's, a dialog's or a popup's), then the main looper runs (a click is posted).
     * The view must be shown, laid out with a width and height, enabled, under no dialog (a modal
     * window shown over its window takes every touch), and be (or hold) what its window's hit test
     * finds at that point: a finger can't reach a view that is hidden, laid out to nothing or covered.
     */
    public static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("laid out to nothing: " + view, view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue("disabled: " + view, view.isEnabled());
        View root = view.getRootView();
        // the windows over the view's: those added after it, and a dialog or popup of the view's screen
        // (one shown as the screen is created is added before the screen's own window)
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        WindowManager.LayoutParams own = (WindowManager.LayoutParams) root.getLayoutParams();
        int passes = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        for (int i = 0; i < windows.size(); i++) {
            View window = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            boolean over = i > windows.indexOf(root) || window != root && params.token == own.token
                    && own.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            assertTrue("under the window " + window + ": " + view, !over || !window.isShown()
                    || params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION || (params.flags & passes) != 0);
        }
        int[] at = new int[2], rootAt = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float x = at[0] - rootAt[0] + view.getWidth() / 2f, y = at[1] - rootAt[1] + view.getHeight() / 2f;
        View hit = hit(root, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, view);
        for (View v = hit; v != view; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertTrue("covered by " + hit + ": " + view, v != null);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's quick drag from the view's centre, dx sideways (to the left if negative) in ten moves, through its window. */
    public static void drag(View view, float dx) {
        drag(view, view.getHeight() / 2f, dx, 0);
    }

    /** A finger's quick drag from the view's middle column, fromY down from its top, by dx sideways and dy down in ten moves, through its window. */
    public static void drag(View view, float fromY, float dx, float dy) {
        View root = view.getRootView();
        int[] at = new int[2], rootAt = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float x = at[0] - rootAt[0] + view.getWidth() / 2f, y = at[1] - rootAt[1] + fromY;
        long start = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, MotionEvent.ACTION_MOVE, x + i * dx / steps, y + i * dy / steps, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + steps * 10L + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view that takes a touch at window point (x, y) under view, as a window dispatches it: the
     * shown child on top (highest z, then last) that holds the point and takes it, else the view
     * itself if it takes touches (clickable, long-clickable, or the view being tapped), else null.
     */
    private static View hit(View view, int x, int y, View tapped) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1]
                || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            java.util.List<View> children = new java.util.ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) children.add(group.getChildAt(i));
            children.sort(java.util.Comparator.comparing(View::getZ));
            for (int i = children.size() - 1; i >= 0; i--) {
                View found = hit(children.get(i), x, y, tapped);
                if (found != null) return found;
            }
        }
        return view == tapped || view.isClickable() || view.isLongClickable() ? view : null;
    }

    /**
     * Draws the frames of view's window for 1.2 s of the looper's time, as the display does: what
     * moves only as frames are drawn (a pager sliding to the page a tab picked, a drawer sliding in)
     * runs on. Robolectric draws none by itself.
     */
    public static void frames(View view) {
        View window = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /** Opens the main screen's drawer as a user does: the home tab's drawer button, the drawer sliding in. */
    public static void openDrawer(MainActivity main) {
        idle();
        tap(main.findViewById(R.id.drawerAction));
        frames(main.getWindow().getDecorView());
        assertTrue("the drawer opens", main.getDrawerLayout().isDrawerOpen(GravityCompat.START));
    }
}
