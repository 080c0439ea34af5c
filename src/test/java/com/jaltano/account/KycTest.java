package com.jaltano.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jaltano.model.KycInfo;
import com.jaltano.ui.account.AssetPinInfoActivity;
import com.jaltano.ui.account.IdentityActivity;
import com.jaltano.ui.account.NewKYCActivity;
import com.jaltano.ui.kyc.NewKYCBaseFragment;
import com.jaltano.ui.kyc.NewKYCIDCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * KYC against the stand-in: the status screen opens with the server's identity state and, while
 * basic KYC is pending, goes on to the basic KYC flow, whose first step sends the name and ID
 * number to the server and moves on to the ID card photos; a rejected KYC shows the reviewer's
 * reasons and may be done again.
 */
@RunWith(RobolectricTestRunner.class)
public class KycTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void statusScreenShowsThePendingStateAndLeadsToBasicKyc() {
        Intent intent = identityScreen();
        assertEquals(KycInfo.KycState.PENDING, ((KycInfo) intent.getSerializableExtra("identity_info")).getState());

        IdentityActivity identity = open(IdentityActivity.class, intent);
        identity.findViewById(R.id.baseToVerify).performClick();
        idleUntil(() -> shadowOf(identity).peekNextStartedActivity() != null);
        next(identity, NewKYCActivity.class);
    }

    @Test
    public void rejectedKycShowsTheReviewersReasonsAndMayBeDoneAgain() {
        server.accounts.reviewKyc("u0000001", "REJECTED", "The ID card photo is blurred");
        IdentityActivity identity = open(IdentityActivity.class, identityScreen());
        assertEquals(identity.getString(R.string.str_identity_audit_failed), text(identity, R.id.baseStatus));

        identity.findViewById(R.id.baseFailReason).performClick();
        idle();
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(texts(reasons.getWindow().getDecorView()), shows(reasons.getWindow().getDecorView(), "The ID card photo is blurred"));
        reasons.dismiss();

        identity.findViewById(R.id.baseToVerify).performClick();
        idleUntil(() -> shadowOf(identity).peekNextStartedActivity() != null);
        next(identity, NewKYCActivity.class);
    }

    @Test
    public void basicKycSendsTheNameAndIdNumberThenAsksForTheCard() {
        NewKYCActivity kyc = open(NewKYCActivity.class, new Intent());
        View form = fragment(kyc, NewKYCBaseFragment.class).requireView();
        type(form.findViewById(R.id.full_name), "Tom Trader");
        type(form.findViewById(R.id.cardInputView), "4509123456");
        form.findViewById(R.id.btn_next).performClick();
        idleUntil(() -> fragment(kyc, NewKYCIDCardFragment.class).isVisible());

        assertTrue("the ID card step is shown", fragment(kyc, NewKYCIDCardFragment.class).isVisible());
        KycInfo sent = com.jaltano.JaltanoApi.getInstance().getWithdrawLimits();
        assertEquals("Tom Trader", sent.getName());
        assertEquals("4509123456", sent.getDocNumber());
        assertEquals("RUS", sent.getNation());
    }

    /** The way to the status screen: the identity row of the asset PIN settings. */
    private static Intent identityScreen() {
        AssetPinInfoActivity pinInfo = open(AssetPinInfoActivity.class, new Intent());
        pinInfo.findViewById(R.id.identityVerificationLayout).performClick();
        idleUntil(() -> shadowOf(pinInfo).peekNextStartedActivity() != null);
        return next(pinInfo, IdentityActivity.class);
    }

    private static <T extends Fragment> T fragment(NewKYCActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
