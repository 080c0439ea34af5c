package com.jaltano.account;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.ui.account.GesturesPasswordActivity;
import com.jaltano.ui.account.OperatGesturesPasswordActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gesture lock (kept on the device): switched on from its settings screen, a pattern drawn
 * twice is saved and the lock screen returns; changed from the same screen, the old pattern first,
 * then the new one twice; a pattern of fewer than four cells is refused. The patterns are drawn
 * with a finger on the screen, through the window.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    @Test
    public void patternDrawnTwiceIsSavedAsTheGestureLockAndChangedAfterTheOldOne() {
        GesturesPasswordActivity settings = open(GesturesPasswordActivity.class, new Intent());
        tap(settings.findViewById(R.id.gestureSwitchContainer));
        Intent intent = next(settings, OperatGesturesPasswordActivity.class);
        OperatGesturesPasswordActivity lock = open(OperatGesturesPasswordActivity.class, intent);

        draw(lock.findViewById(R.id.pl_view), 0, 3, 6, 7);
        idle();
        draw(lock.findViewById(R.id.pl_view), 0, 3, 6, 7);
        idleUntil(lock::isFinishing);

        assertEquals(120, shadowOf(lock).getResultCode());
        assertEquals("\u0000\u0003\u0006\u0007", Hawk.get("gesture_pwd_key", ""));

        settings = open(GesturesPasswordActivity.class, new Intent());
        tap(settings.findViewById(R.id.changeGestureLayout));
        OperatGesturesPasswordActivity change = open(OperatGesturesPasswordActivity.class,
                next(settings, OperatGesturesPasswordActivity.class));
        draw(change.findViewById(R.id.pl_view), 0, 3, 6, 7);
        idle();
        draw(change.findViewById(R.id.pl_view), 2, 4, 6, 8);
        idle();
        draw(change.findViewById(R.id.pl_view), 2, 4, 6, 8);
        idleUntil(change::isFinishing);

        assertEquals(120, shadowOf(change).getResultCode());
        assertEquals("\u0002\u0004\u0006\u0008", Hawk.get("gesture_pwd_key", ""));
    }

    @Test
    public void patternOfThreeCellsIsRefused() {
        OperatGesturesPasswordActivity lock = open(OperatGesturesPasswordActivity.class,
                new Intent().putExtra("GPwdType", OperatGesturesPasswordActivity.GesturesPassword.SETTING));
        draw(lock.findViewById(R.id.pl_view), 0, 1, 2);
        idle();

        assertTrue(textShown(lock.getWindow().getDecorView(), lock.getString(R.string.account_gesture_too_short, 4)));
        assertFalse(lock.isFinishing());
        assertEquals("", Hawk.get("gesture_pwd_key", ""));
    }

    @Test
    public void settingUpTheLockWithFingerprintLoginOnOffersNoFingerprintLogin() {
        AccountSessionManager.getInstance().setFingerprintLogin(true);
        OperatGesturesPasswordActivity lock = open(OperatGesturesPasswordActivity.class,
                new Intent().putExtra("GPwdType", OperatGesturesPasswordActivity.GesturesPassword.SETTING));

        assertFalse(lock.findViewById(R.id.tv_fingerprint_login).isShown());
    }

    /**
     * A finger down on the first cell, over the others, up on the last (cells 0-8, row by row),
     * touching the window where the pattern grid is laid out.
     */
    private static void draw(View lock, int... cells) {
        assertTrue("the pattern grid is shown", lock.isShown());
        View root = lock.getRootView();
        int[] at = new int[2], rootAt = new int[2];
        lock.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        float step = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = at[0] - rootAt[0] + step * (cells[i] % 3) + step / 2, y = at[1] - rootAt[1] + step * (cells[i] / 3) + step / 2;
            assertTrue("the cell is on the screen", x < root.getWidth() && y < root.getHeight());
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }
}
