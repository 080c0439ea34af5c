package com.jaltano.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jaltano.model.KycInfo;
import com.jaltano.model.VerificationTokens;
import com.jaltano.ui.account.IdentityActivity;
import com.jaltano.ui.account.NewKYCActivity;
import com.jaltano.ui.kyc.AdvKYCActivity;
import com.jaltano.ui.kyc.AdvKYCSelfieFragment;
import com.jaltano.ui.kyc.NewKYCBaseFragment;
import com.jaltano.ui.kyc.NewKYCIDCardFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * KYC against the stand-in, from the drawer's identity entry: the status screen opens with the server's
 * identity state and, while basic KYC is pending, goes on to the basic KYC flow, whose first step sends the name and ID
 * number to the server and moves on to the ID card photos; a rejected KYC shows the reviewer's
 * reasons and may be done again, its one back arrow closing the flow; once basic KYC is accepted, advanced
 * KYC starts on the server and opens on its selfie step with the upload tokens the server handed out.
 */
@RunWith(RobolectricTestRunner.class)
public class KycTest extends AccountScreens {

    @Before
    public void logInFirst() {
        logIn();
    }

    @Test
    public void rejectedKycShowsTheReviewersReasonsAndMayBeDoneAgain() {
        server.accounts.reviewKyc("u0000001", "REJECTED", "The ID card photo is blurred");
        IdentityActivity identity = open(IdentityActivity.class, identityScreen());
        assertEquals(identity.getString(R.string.str_identity_audit_failed), text(identity, R.id.baseStatus));

        tap(identity.findViewById(R.id.baseFailReason));
        idle();
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(texts(reasons.getWindow().getDecorView()), textShown(reasons.getWindow().getDecorView(), "The ID card photo is blurred"));
        reasons.dismiss();

        tap(identity.findViewById(R.id.baseToVerify));
        idleUntil(() -> shadowOf(identity).peekNextStartedActivity() != null);
        NewKYCActivity kyc = open(NewKYCActivity.class, next(identity, NewKYCActivity.class));

        // one back arrow shows, the one the screen binds (drawn over the other screen's), and it closes the screen
        View back = kyc.findViewById(R.id.iv_back);
        int[] at = new int[2], otherAt = new int[2];
        back.getLocationInWindow(at);
        kyc.findViewById(R.id.backButton).getLocationInWindow(otherAt);
        assertArrayEquals("one arrow in one place", otherAt, at);
        tap(back);
        assertTrue("the back arrow closes the screen", kyc.isFinishing());
    }

    @Test
    public void pendingKycLeadsToBasicKycWhichSendsTheNameAndIdNumberThenAsksForTheCard() {
        Intent intent = identityScreen();
        assertEquals(KycInfo.KycState.PENDING, ((KycInfo) intent.getSerializableExtra("identity_info")).getState());
        IdentityActivity identity = open(IdentityActivity.class, intent);
        // no limit marks stand without their words before verification
        assertFalse(identity.findViewById(R.id.withdrawLimitIcon).isShown() || identity.findViewById(R.id.otcTradeLimitIcon).isShown());
        tap(identity.findViewById(R.id.baseToVerify));
        idleUntil(() -> shadowOf(identity).peekNextStartedActivity() != null);

        NewKYCActivity kyc = open(NewKYCActivity.class, next(identity, NewKYCActivity.class));
        View form = fragment(kyc, NewKYCBaseFragment.class).requireView();
        type(form.findViewById(R.id.full_name), "Tom Trader");
        type(form.findViewById(R.id.cardInputView), "4509123456");
        tap(form.findViewById(R.id.btn_next));
        idleUntil(() -> fragment(kyc, NewKYCIDCardFragment.class).isVisible());

        assertTrue("the ID card step is shown", fragment(kyc, NewKYCIDCardFragment.class).isVisible());
        tap(fragment(kyc, NewKYCIDCardFragment.class).requireView().findViewById(R.id.frontImage));
        assertEquals("the front photo is picked", Intent.ACTION_PICK, shadowOf(kyc).getNextStartedActivity().getAction());
        KycInfo sent = com.jaltano.JaltanoApi.getInstance().getIdentity();
        assertEquals("Tom Trader", sent.getName());
        assertEquals("4509123456", sent.getDocNumber());
        assertEquals("RUS", sent.getNation());
    }

    @Test
    public void advancedKycStartsOnTheServerAndOpensOnItsSelfieStep() {
        // the identity sent as the basic KYC's first step sends it, then accepted by the back office
        com.jaltano.JaltanoApi.getInstance().submitBasicIdentity(new com.jaltano.model.IdentityDocument.IdentityDocumentBuilder()
                .setNation("RUS").setName("Tom Trader").setDocType(com.jaltano.model.IdentityDocument.IdentityDocumentType.ID_CARD)
                .setDocNumber("4509123456").build());
        server.accounts.reviewKyc("u0000001", "ACCEPTED");
        IdentityActivity identity = open(IdentityActivity.class, identityScreen());
        assertTrue("the basic verification's mark shows", identity.findViewById(R.id.baseStatusIcon).getWidth() > 0);
        tap(identity.findViewById(R.id.advanceToVerify));
        idleUntil(() -> shadowOf(identity).peekNextStartedActivity() != null);
        Intent intent = next(identity, AdvKYCActivity.class);

        VerificationTokens tokens = (VerificationTokens) intent.getSerializableExtra("adv_info");
        assertTrue(tokens.getSelfieUploadToken().getFileName().contains("u0000001"));
        assertFalse(tokens.getAdvVideoUploadToken().getToken().isEmpty());
        assertTrue(tokens.getPledgeText().contains("Trader"));
        AdvKYCActivity adv = open(AdvKYCActivity.class, intent);
        assertTrue("the selfie step is shown", fragment(adv, AdvKYCSelfieFragment.class).isVisible());
        assertFalse("nothing to submit before a selfie is picked",
                fragment(adv, AdvKYCSelfieFragment.class).requireView().findViewById(R.id.submitButton).isEnabled());
    }

    /** The way to the status screen: the drawer's identity entry. */
    private static Intent identityScreen() {
        return fromDrawer(R.id.identityVerificationItem, IdentityActivity.class);
    }

    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
