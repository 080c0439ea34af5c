package com.jaltano.account;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
 * twice is saved and the lock screen returns; a pattern of fewer than four cells is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

    @Test
    public void patternDrawnTwiceIsSavedAsTheGestureLock() {
        GesturesPasswordActivity settings = open(GesturesPasswordActivity.class, new Intent());
        settings.findViewById(R.id.gestureSwitchContainer).performClick();
        Intent intent = next(settings, OperatGesturesPasswordActivity.class);
        OperatGesturesPasswordActivity lock = open(OperatGesturesPasswordActivity.class, intent);

        draw(lock.findViewById(R.id.pl_view), 0, 3, 6, 7);
        idle();
        draw(lock.findViewById(R.id.pl_view), 0, 3, 6, 7);
        idleUntil(lock::isFinishing);

        assertEquals(120, shadowOf(lock).getResultCode());
        assertEquals("\u0000\u0003\u0006\u0007", Hawk.get("gesture_pwd_key", ""));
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

    /** A finger down on the first cell, over the others, up on the last (cells 0-8, row by row). */
    private static void draw(View lock, int... cells) {
        float step = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = step * (cells[i] % 3) + step / 2, y = step * (cells[i] / 3) + step / 2;
            lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }
}
