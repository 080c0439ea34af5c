package com.jaltano.wallet;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaltano.MainActivity;
import com.jaltano.ui.transfer.AccountSelectorActivity;
import com.jaltano.ui.transfer.AssetSelectorActivity;
import com.jaltano.ui.transfer.TransferActivity;
import com.jaltano.ui.wallet.SummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Transfers as the wallet's Transfer button opens them: the asset is picked (USDT), the fund
 * account the screen starts from gives it to the account picked (the contract account), and the
 * stand-in takes it from the one and credits the other; more than the fund account holds is
 * refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends WalletStandIn {

    /** The transfer of USDT from the fund account, as the wallet's Transfer and the asset picked open it. */
    private static TransferActivity usdtFromTheFund() {
        MainActivity main = walletTab();
        shown(main, SummaryFragment.class).requireView().findViewById(R.id.transferView).performClick();
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, next(main, TransferActivity.class)).setup().get();
        transfer.findViewById(R.id.assetSymbol).performClick();
        Intent pick = next(transfer, AssetSelectorActivity.class);
        AssetSelectorActivity assets = Robolectric.buildActivity(AssetSelectorActivity.class, pick).setup().get();
        clickRow(assets.findViewById(R.id.recycler_view), "USDT");
        returnResult(transfer, pick, assets);
        TransferActivity usdt = Robolectric.buildActivity(TransferActivity.class, next(transfer, TransferActivity.class)).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_fund_account),
                ((TextView) usdt.findViewById(R.id.fromAccountName)).getText().toString());
        return usdt;
    }

    @Test
    public void theFundsUsdtGoesToTheContractAccountPicked() {
        TransferActivity transfer = usdtFromTheFund();
        transfer.findViewById(R.id.toAccountName).performClick();
        Intent pick = next(transfer, AccountSelectorActivity.class);
        AccountSelectorActivity accounts = Robolectric.buildActivity(AccountSelectorActivity.class, pick).setup().get();
        idle();
        accounts.findViewById(R.id.contractLayout).performClick();
        returnResult(transfer, pick, accounts);
        TransferActivity toContract = Robolectric.buildActivity(TransferActivity.class, next(transfer, TransferActivity.class)).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_contract_account),
                ((TextView) toContract.findViewById(R.id.toAccountName)).getText().toString());

        ((EditText) toContract.findViewById(R.id.amount)).setText("200");
        toContract.findViewById(R.id.submit).performClick();
        idleUntil("the transfer is made", () -> server.exchange.transfers(USER, USDT).size() == 1);
        JsonObject made = server.exchange.transfers(USER, USDT).get(0).getAsJsonObject();
        assertEquals("FUND", made.get("from_account_type").getAsString());
        assertEquals("CONTRACT", made.get("to_account_type").getAsString());
        assertEquals("the fund account keeps", "300", made.get("from_balance").getAsString());
        assertEquals("the contract account holds", "10200", made.get("to_balance").getAsString());
        idleUntil("the screen closes", toContract::isFinishing);
    }

    @Test
    public void moreThanTheFundHoldsIsRefusedWithoutARequest() {
        TransferActivity transfer = usdtFromTheFund();
        JsonArray before = server.exchange.transfers(USER, USDT);
        ((EditText) transfer.findViewById(R.id.amount)).setText("600");
        transfer.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(before, server.exchange.transfers(USER, USDT));
        assertFalse(transfer.isFinishing());
        assertTrue("the amount stays for the user to mend", ((EditText) transfer.findViewById(R.id.amount)).getText().toString().equals("600"));
    }
}
