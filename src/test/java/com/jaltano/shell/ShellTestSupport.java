package com.jaltano.shell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.jaltano.MainActivity;
import com.jaltano.StandInTest;
import com.jaltano.account.session.AccountSessionManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import one.big.R;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the shell tests share: the stand-in exchange of StandInTest, a login as the login screen
 * makes it, the activities the app starts, and rows picked from a sheet.
 */
public abstract class ShellTestSupport extends StandInTest {

    /** Each test starts signed out: the session store outlives Robolectric's per-test Application. */
    @Before
    public void signedOut() {
        if (AccountSessionManager.getInstance().hasToken()) AccountSessionManager.getInstance().logout();
    }

    /** Logs in as the seeded trader, as LoginActivity does once the server has answered; returns the token. */
    protected static String login() {
        return logIn();
    }

    /** The next activity start for the given screen, passing over other starts; null when none comes. */
    protected static Intent awaitStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Forgets the activity starts so far. */
    protected static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the first row of a bottom sheet's list that matches. */
    protected static void pick(Dialog sheet, int listId, java.util.function.Predicate<View> which) {
        ViewGroup rows = sheet.findViewById(listId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (which.test(rows.getChildAt(i))) {
                tap(rows.getChildAt(i));
                return;
            }
        }
        fail("no such row");
    }
}
