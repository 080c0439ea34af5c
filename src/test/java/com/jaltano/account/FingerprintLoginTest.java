package com.jaltano.account;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.jaltano.JaltanoConfig;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fingerprint login on a device that keeps a session: a recognised finger reloads the session and
 * the profile from the server and turns fingerprint login on.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void recognisedFingerReloadsTheSessionFromTheServer() {
        String token = JaltanoConfig.getToken();
        // the session kept on the device, its profile not loaded yet
        AccountSessionManager.getInstance().saveAccount(new AccountCredentials(new UserProfile(), token));
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        com.jaltano.account.FingerprintLoginActivity screen = open(com.jaltano.account.FingerprintLoginActivity.class, new Intent());
        sensor.authenticationSucceeds();
        idleUntil(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals(EMAIL, AccountSessionManager.getInstance().getCustomer().getEmail());
        assertEquals(token, AccountSessionManager.getInstance().getToken());
        assertTrue(AccountSessionManager.getInstance().isFingerprintLoginEnabled());
    }

    @Test
    public void theWalletAsksForThePasswordWhereTheDeviceHasNoFingerprint() {
        // fingerprint login turned on before the device's fingerprints were removed
        AccountSessionManager.getInstance().setFingerprintLogin(true);
        com.jaltano.MainActivity main = org.robolectric.Robolectric.buildActivity(com.jaltano.MainActivity.class).setup().get();
        idle();
        while (org.robolectric.Shadows.shadowOf(main).getNextStartedActivity() != null) ;

        tap(main.findViewById(one.big.R.id.tab_wallet));
        idle();

        next(main, com.jaltano.ui.account.LoginActivity.class);
    }
}
