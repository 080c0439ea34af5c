package com.jaltano.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.ui.account.AccountInputView;
import com.jaltano.ui.account.NationCodeActivity;
import com.jaltano.ui.account.RegisterActivity;
import com.jaltano.util.LanguageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import one.big.R;

import static com.jaltano.StandInTest.*;
import static com.jaltano.account.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calling code picker, from the sign-up screen's phone tab (told apart from the e-mail tab, its
 * code shown with its arrow): the shown code opens it, a search narrows the list and the picked
 * country's code is shown; a field set to lead with the calling code opens it in that mode.
 */
@RunWith(RobolectricTestRunner.class)
public class NationCodeTest {

    @Test
    public void pickStartsFromSignUpsCallingCode() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        tap(register.findViewById(R.id.registerTabPhone));
        assertEquals("+86", text(register, R.id.textNationCode));
        // the selected tab reads apart from the other, and the code shows its arrow
        assertNotEquals(((TextView) register.findViewById(R.id.registerTabEmail)).getCurrentTextColor(),
                ((TextView) register.findViewById(R.id.registerTabPhone)).getCurrentTextColor());
        assertTrue("the calling code shows its arrow", register.findViewById(R.id.nationCodeIma).getWidth() > 0);
        tap(register.findViewById(R.id.textNationCode));
        Intent request = next(register, NationCodeActivity.class);
        NationCodeActivity picker = open(NationCodeActivity.class, request);
        // the list is searched in the language it shows (Chinese names for the default locale)
        tap(picker.findViewById(R.id.searchEt));
        ((EditText) picker.findViewById(R.id.searchEt)).setText(LanguageUtils.isDefaultLocale() ? "韩国" : "Korea");
        RecyclerView list = picker.findViewById(R.id.nationRv);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        tap(list.findViewHolderForAdapterPosition(0).itemView);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(register).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+82", text(register, R.id.textNationCode));
    }

    /** A field set to lead with the calling code (+7) opens the picker in that mode: left without a pick, +7 stays. */
    @Test
    public void callingCodeFirstFieldOpensThePickerInItsMode() {
        RegisterActivity host = open(RegisterActivity.class, new Intent());
        AccountInputView field = new AccountInputView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aiv_g_nation_code, "true")
                .addAttribute(R.attr.aiv_h_calling_code_first, "true").build());
        host.setContentView(field);
        idle();
        assertEquals("+7", text(host, R.id.textNationCode));
        tap(field.findViewById(R.id.textNationCode));
        Intent request = next(host, NationCodeActivity.class);
        NationCodeActivity picker = open(NationCodeActivity.class, request);
        tap(picker.findViewById(R.id.backIv));

        assertTrue(picker.isFinishing());
        field.onNationCodeResult(107, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+7", text(host, R.id.textNationCode));
    }
}
