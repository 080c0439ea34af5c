package com.jaltano.account;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.ui.ComplianceDialog;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.account.SecurityCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The margin (leverage) agreement of the compliance dialog that trade entry shows: agreeing sends it
 * to the server and the refreshed session counts it as accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void marginAgreementAcceptedReachesTheServerAndTheSession() {
        assertFalse(AccountActions.isSecondAgreementAccepted());
        SecurityCenterActivity host = open(SecurityCenterActivity.class, new Intent());
        ComplianceDialog.Companion.show(host, ComplianceDialog.ComplianceType.MARGIN, false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.agreementCb)).setChecked(true);
        assertTrue("open is offered once agreed", dialog.findViewById(R.id.openTv).isEnabled());
        tap(dialog.findViewById(R.id.openTv));
        idleUntil(() -> !dialog.isShowing());

        assertFalse("the dialog closes", dialog.isShowing());
        assertTrue(AccountActions.isSecondAgreementAccepted());
        assertEquals("AGREED", server.exchange.profile(AccountSessionManager.getInstance().getUserId())
                .get("leverage_agreement_status").getAsString());
    }
}
