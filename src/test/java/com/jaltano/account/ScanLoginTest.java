package com.jaltano.account;

import android.content.Intent;
import android.view.View;

import com.google.zxing.Result;
import com.jaltano.ui.account.ScanActivity;
import com.jaltano.ui.account.ScanResultActivity;

import org.junit.Before;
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
 * A web login confirmed from the app: the scanned ticket's device is shown and the confirmation
 * reaches the server; a ticket already confirmed is told as such when scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanLoginTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void scannedWebLoginIsShownAndConfirmed() {
        String guid = server.accounts.openLoginTicket("u0000001", "Chrome on macOS", "Berlin");
        ScanResultActivity result = open(ScanResultActivity.class, scan(guid));
        assertTrue(text(result, R.id.scan_location).contains("Berlin"));

        tap(result.findViewById(R.id.scan_grant));
        idleUntil(result::isFinishing);
        idleUntilLoaded();

        assertEquals("confirmed", server.accounts.ticketState(guid));
    }

    @Test
    public void aTicketAlreadyConfirmedIsToldWhenScanned() {
        String guid = server.accounts.openLoginTicket("u0000001", "Chrome on macOS", "Berlin");
        // confirmed already, e.g. from another phone of the account
        com.jaltano.JaltanoApi.getInstance().sendLoginTicketAction(guid, "confirm");

        ScanActivity scanner = open(ScanActivity.class, new Intent());
        scanner.handleResult(new Result(guid, null, null, null));
        String told = scanner.getString(R.string.scan_error_state);
        idleUntil(() -> textShown(scanner.getWindow().getDecorView(), told));

        assertTrue(texts(scanner.getWindow().getDecorView()), textShown(scanner.getWindow().getDecorView(), told));
        assertEquals(null, shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void aQuickAppSwitchClosesTheOldCameraAndKeepsTheNewOne() {
        org.robolectric.android.controller.ActivityController<ScanActivity> controller =
                org.robolectric.Robolectric.buildActivity(ScanActivity.class, new Intent()).setup();
        // the preview's surface comes up, as on a device (Robolectric's surface holder only keeps its callbacks)
        android.view.SurfaceView preview = controller.get().findViewById(R.id.scan_preview);
        for (android.view.SurfaceHolder.Callback callback : ((org.robolectric.shadows.ShadowSurfaceView)
                org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        idle();
        com.jaltano.view.zxing.CameraManager before = controller.get().getCameraManager();
        assertTrue("the camera is open", before.isOpen());

        // away and back within a second
        controller.pause().stop().restart().start().resume();
        idle();

        assertFalse("the camera of before the switch is closed", before.isOpen());
        assertTrue("the scanner's camera stays open", controller.get().getCameraManager().isOpen());
    }

    /** The scanner decodes the QR code of the web login and opens the result screen. */
    private static Intent scan(String guid) {
        ScanActivity scanner = open(ScanActivity.class, new Intent());
        View preview = scanner.findViewById(R.id.scan_preview);
        assertTrue("the camera's preview takes the screen", preview.isShown() && preview.getHeight() > preview.getRootView().getHeight() / 2);
        scanner.handleResult(new Result(guid, null, null, null));
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        return next(scanner, ScanResultActivity.class);
    }
}
