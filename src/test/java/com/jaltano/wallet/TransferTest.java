package com.jaltano.wallet;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jaltano.JaltanoApi;
import com.jaltano.MainActivity;
import com.jaltano.app.AppTheme;
import com.jaltano.model.BindingAssetRequest;
import com.jaltano.model.Transfer;
import com.jaltano.model.WithdrawRequest;
import com.jaltano.start.AppStart;
import com.jaltano.ui.asset.mixin.MixinAssetDetailActivity;
import com.jaltano.ui.mixin.MixinTransferResultActivity;
import com.jaltano.ui.transfer.AccountSelectorActivity;
import com.jaltano.ui.transfer.AssetSelectorActivity;
import com.jaltano.ui.transfer.CofferTransferActivity;
import com.jaltano.ui.transfer.TransferAccountActivity;
import com.jaltano.ui.transfer.TransferActivity;
import com.jaltano.ui.transfer.TransferHistoryActivity;
import com.jaltano.ui.wallet.AssetListFragment;
import com.jaltano.ui.wallet.MixinAccountListFragment;
import com.jaltano.ui.wallet.SummaryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.UUID;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Transfers as the wallet's Transfer button opens them: the asset is picked (USDT), the fund
 * account the screen starts from gives it to the account picked (the contract account), and the
 * stand-in takes it from the one and credits the other; more than the fund account holds is
 * refused before any request, as is no amount. The coffer page's Transfer opens on the fund and
 * the coffer account, the asset to be picked. From the wallet's Mixin page, its Transfer (the asset
 * picked on the transfer screen), the fund account's USDT goes to the Mixin wallet and comes back
 * from it through the Mixin asset's page, each ending on the Mixin transfer's result; that page's
 * Transfer out filter lists the transfers out of the wallet alone. USDT the wallet's
 * Transfer moved from spot to OTC goes back, all of it, on the spot/OTC transfer (no starter in the
 * tree), whose history lists both from -> to, and not the fund -> spot transfer made before them.
 * On the coffer transfer (no starter in the tree either), USDT goes from spot to the savings and,
 * swapped, part of it back; more than the savings then hold is refused, and, the savings lowered from another device,
 * the stand-in's refusal of what the screen still shows is told in the screen's words.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends WalletStandIn {

    /** The transfer of USDT from the fund account, as the wallet's Transfer and the asset picked open it. */
    private static TransferActivity usdtFromTheFund() {
        MainActivity main = walletTab();
        tap(shown(main, SummaryFragment.class).requireView().findViewById(R.id.transferView));
        TransferActivity usdt = usdtPicked(Robolectric.buildActivity(TransferActivity.class, next(main, TransferActivity.class)).setup().get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_fund_account),
                ((TextView) usdt.findViewById(R.id.fromAccountName)).getText().toString());
        return usdt;
    }

    /** The transfer again, with USDT picked in the picker that the asset's symbol opens. */
    private static TransferActivity usdtPicked(TransferActivity transfer) {
        tap(transfer.findViewById(R.id.assetSymbol));
        Intent pick = next(transfer, AssetSelectorActivity.class);
        AssetSelectorActivity assets = Robolectric.buildActivity(AssetSelectorActivity.class, pick).setup().get();
        clickRow(assets.findViewById(R.id.recycler_view), "USDT");
        returnResult(transfer, pick, assets);
        return Robolectric.buildActivity(TransferActivity.class, next(transfer, TransferActivity.class)).setup().get();
    }

    /** The transfer again, with the account of the row tapped in the picker that the account's name opens. */
    private static TransferActivity picked(TransferActivity transfer, int accountName, int row) {
        tap(transfer.findViewById(accountName));
        Intent pick = next(transfer, AccountSelectorActivity.class);
        AccountSelectorActivity accounts = Robolectric.buildActivity(AccountSelectorActivity.class, pick).setup().get();
        idleUntilLoaded();
        tap(accounts.findViewById(row));
        returnResult(transfer, pick, accounts);
        return Robolectric.buildActivity(TransferActivity.class, next(transfer, TransferActivity.class)).setup().get();
    }

    /** The amount sent; the Mixin transfer's result, opened with the answer, closed with its button. */
    private static Transfer sentToTheResult(TransferActivity transfer, String amount) {
        ((EditText) transfer.findViewById(R.id.amount)).setText(amount);
        tap(transfer.findViewById(R.id.submit));
        Intent shown = next(transfer, MixinTransferResultActivity.class);
        MixinTransferResultActivity result = Robolectric.buildActivity(MixinTransferResultActivity.class, shown).setup().get();
        assertEquals(amount, ((TextView) result.findViewById(R.id.amountTv)).getText().toString());
        assertEquals("USDT", ((TextView) result.findViewById(R.id.assetSymbolTv)).getText().toString());
        tap(result.findViewById(R.id.confirmTv));
        assertTrue(result.isFinishing());
        assertTrue(transfer.isFinishing());
        return (Transfer) shown.getSerializableExtra("mixin_transfer");
    }

    private static BigDecimal fund() {
        return JaltanoApi.getInstance().getFundAccount("USDT").getAvailableBalance();
    }

    private static BigDecimal mixin() {
        return new BigDecimal(JaltanoApi.getInstance().getMixinAccount(USDT).getBalance());
    }

    @Test
    public void theFundsUsdtGoesToTheContractAccountPicked() {
        TransferActivity toContract = picked(usdtFromTheFund(), R.id.toAccountName, R.id.contractLayout);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_contract_account),
                ((TextView) toContract.findViewById(R.id.toAccountName)).getText().toString());

        BigDecimal fund = fund();
        ((EditText) toContract.findViewById(R.id.amount)).setText("200");
        tap(toContract.findViewById(R.id.submit));
        idleUntil("the transfer is made", () -> server.exchange.transfers(USER, USDT).size() == 1);
        JsonObject made = server.exchange.transfers(USER, USDT).get(0).getAsJsonObject();
        assertEquals("FUND", made.get("from_account_type").getAsString());
        assertEquals("CONTRACT", made.get("to_account_type").getAsString());
        assertEquals("the fund account keeps", 0, fund.subtract(new BigDecimal("200")).compareTo(made.get("from_balance").getAsBigDecimal()));
        assertEquals("the contract account holds", "10200", made.get("to_balance").getAsString());
        idleUntil("the screen closes", toContract::isFinishing);
    }

    @Test
    public void theCofferPagesTransferOpensFromTheFundToTheCofferAccount() {
        // the wallet's coffer page, its Transfer: no asset picked yet, so the screen opens on the page's accounts alone
        MainActivity main = walletTab();
        WalletOverviewTest.tapTab(main.getWindow().getDecorView(), R.id.wallet_tab_layout, 5, 3);
        View page = shown(main, AssetListFragment.class).requireView();
        idleUntil("the coffer's assets are listed", () -> textShown(page, "Tether"));
        tap(page.findViewById(R.id.transferView));
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, next(main, TransferActivity.class)).setup().get();
        String fundAccount = transfer.getString(R.string.str_fund_account), coffer = transfer.getString(R.string.coffer_account_str);
        assertEquals(fundAccount, ((TextView) transfer.findViewById(R.id.fromAccountName)).getText().toString());
        assertEquals(coffer, ((TextView) transfer.findViewById(R.id.toAccountName)).getText().toString());

        // USDT picked there goes from the fund account to the coffer account
        TransferActivity usdt = usdtPicked(transfer);
        assertEquals(fundAccount, ((TextView) usdt.findViewById(R.id.fromAccountName)).getText().toString());
        assertEquals(coffer, ((TextView) usdt.findViewById(R.id.toAccountName)).getText().toString());
    }

    @Test
    public void noAmountOrMoreThanTheFundHoldsIsRefusedWithoutARequest() {
        TransferActivity transfer = usdtFromTheFund();
        JsonArray before = server.exchange.transfers(USER, USDT);
        tap(transfer.findViewById(R.id.submit));
        idle();
        assertTrue(textShown(transfer.getWindow().getDecorView(), transfer.getString(R.string.str_withdraw_amount_not_null)));
        ((EditText) transfer.findViewById(R.id.amount)).setText("600");
        tap(transfer.findViewById(R.id.submit));
        idle();
        assertTrue(textShown(transfer.getWindow().getDecorView(), transfer.getString(R.string.str_account_not_enough)));
        assertEquals(before, server.exchange.transfers(USER, USDT));
        assertFalse(transfer.isFinishing());
        assertTrue("the amount stays for the user to mend", ((EditText) transfer.findViewById(R.id.amount)).getText().toString().equals("600"));
    }

    @Test
    public void theFundsUsdtGoesToTheMixinWalletAndComesBack() {
        // the wallet's Mixin page (its tab comes once the wallet is found authorized), its Transfer, USDT picked there
        MainActivity main = walletTab();
        WalletOverviewTest.tapTab(main.getWindow().getDecorView(), R.id.wallet_tab_layout, 5, 4);
        View page = shown(main, MixinAccountListFragment.class).requireView();
        idleUntil("the Mixin wallet's USDT is listed", () -> textShown(page, "Tether"));
        BigDecimal fund = fund(), mixin = mixin();

        tap(page.findViewById(R.id.transferView));
        TransferActivity out = usdtPicked(Robolectric.buildActivity(TransferActivity.class, next(main, TransferActivity.class)).setup().get());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_just_mixin_name),
                ((TextView) out.findViewById(R.id.toAccountName)).getText().toString());
        assertEquals(Transfer.TransferDirection.OUT, sentToTheResult(out, "100").getDirection());
        assertEquals(0, fund.subtract(new BigDecimal("100")).compareTo(fund()));
        assertEquals(0, mixin.add(new BigDecimal("100")).compareTo(mixin()));

        // back, from the Mixin USDT's page: the Mixin wallet is offered beside the fund account only, so the fund account goes to the other side first
        clickRow(page.findViewById(R.id.recyclerView), "Tether");
        MixinAssetDetailActivity usdt = Robolectric.buildActivity(MixinAssetDetailActivity.class, next(main, MixinAssetDetailActivity.class)).setup().get();
        tap(usdt.findViewById(R.id.tvTransfer));
        TransferActivity again = Robolectric.buildActivity(TransferActivity.class, next(usdt, TransferActivity.class)).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_just_mixin_name),
                ((TextView) again.findViewById(R.id.toAccountName)).getText().toString());
        TransferActivity fromSpot = picked(again, R.id.fromAccountName, R.id.xnLayout);
        TransferActivity toTheFund = picked(fromSpot, R.id.toAccountName, R.id.fundLayout);
        TransferActivity in = picked(toTheFund, R.id.fromAccountName, R.id.mixinLayout);
        assertEquals(Transfer.TransferDirection.IN, sentToTheResult(in, "40").getDirection());
        assertEquals(0, fund.subtract(new BigDecimal("60")).compareTo(fund()));
        assertEquals(0, mixin.add(new BigDecimal("60")).compareTo(mixin()));
    }

    @Test
    public void theMixinAssetsTransferOutFilterListsTheTransfersOutOfTheWalletOnly() {
        // USDT to the Mixin wallet (shown there as a transfer in) and back (a transfer out), as the transfer screen sends them
        WithdrawRequest toMixin = new WithdrawRequest();
        toMixin.setBindingAssetGuid(USDT);
        toMixin.setAmount("5");
        toMixin.setGuid(UUID.randomUUID().toString());
        JaltanoApi.getInstance().createMixinTransferOut(toMixin);
        BindingAssetRequest toFund = new BindingAssetRequest();
        toFund.setBindingAssetGuid(USDT);
        toFund.setAmount("2");
        JaltanoApi.getInstance().createMixinTransferIn(toFund);

        MainActivity main = walletTab();
        WalletOverviewTest.tapTab(main.getWindow().getDecorView(), R.id.wallet_tab_layout, 5, 4);
        View page = shown(main, MixinAccountListFragment.class).requireView();
        idleUntil("the Mixin wallet's USDT is listed", () -> textShown(page, "Tether"));
        clickRow(page.findViewById(R.id.recyclerView), "Tether");
        MixinAssetDetailActivity usdt = Robolectric.buildActivity(MixinAssetDetailActivity.class, next(main, MixinAssetDetailActivity.class)).setup().get();
        View list = usdt.findViewById(R.id.recyclerView);
        String in = usdt.getString(R.string.asset_detail_in), out = usdt.getString(R.string.asset_detail_out);
        idleUntil("both transfers are listed", () -> textShown(list, in) && textShown(list, out));

        tap(usdt.findViewById(R.id.rlTypeFilter));
        tap(textView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out));
        idleUntil("the transfer in goes from the list", () -> !textShown(list, in));
        assertTrue(texts(list), textShown(list, out));
    }

    /** The page shown of the spot/OTC transfer, or of its history (a fragment's page, resumed and the pager's current). */
    private static View page(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getUserVisibleHint()) return f.requireView();
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void usdtGoesFromSpotToOtcAndAllOfItBackBothListedInTheSpotOtcHistory() {
        AppTheme.manager.toggleTheme();   // the light theme, where All's words lay dark on its fill
        try {
            // the wallet's Transfer, fund to spot first: a transfer of another kind, which the spot/OTC history doesn't list
            TransferActivity toSpot = picked(usdtFromTheFund(), R.id.toAccountName, R.id.xnLayout);
            ((EditText) toSpot.findViewById(R.id.amount)).setText("10");
            tap(toSpot.findViewById(R.id.submit));
            idleUntil("the fund -> spot transfer is made", toSpot::isFinishing);

            // the wallet's Transfer, spot to OTC
            int made = server.exchange.transfers(USER, USDT).size();
            TransferActivity toOtc = picked(picked(usdtFromTheFund(), R.id.toAccountName, R.id.otcLayout), R.id.fromAccountName, R.id.xnLayout);
            ((EditText) toOtc.findViewById(R.id.amount)).setText("25");
            tap(toOtc.findViewById(R.id.submit));
            idleUntil("the transfer is made", () -> server.exchange.transfers(USER, USDT).size() == made + 1);

            // the spot/OTC transfer (no starter in the tree): USDT's tab, from the OTC account, All of it
            TransferAccountActivity screen = Robolectric.buildActivity(TransferAccountActivity.class, new Intent()).setup().get();
            idleUntilLoaded();
            tap(textView(screen.findViewById(R.id.tabLayout), "USDT"));
            frames(screen.getWindow().getDecorView());
            assertEquals("USDT", ((TextView) page(screen).findViewById(R.id.coinName)).getText().toString());
            tap(page(screen).findViewById(R.id.switchDirection));
            assertEquals(screen.getString(R.string.otc_account_str), ((TextView) page(screen).findViewById(R.id.fromAccountName)).getText().toString());
            TextView all = page(screen).findViewById(R.id.allAmount);
            assertTrue(ColorUtils.calculateContrast(all.getCurrentTextColor(), ((GradientDrawable) all.getBackground()).getColor().getDefaultColor()) >= 4.5);
            EditText amount = page(screen).findViewById(R.id.amount);
            amount.setText("5");
            tap(all);
            String otc = amount.getText().toString();
            assertTrue(new BigDecimal(otc).compareTo(new BigDecimal("25")) >= 0);
            tap(page(screen).findViewById(R.id.agreeCheck));
            tap(page(screen).findViewById(R.id.submit));
            idleUntil("the transfer back is made", () -> server.exchange.transfers(USER, USDT).size() == made + 2);
            idleUntilLoaded();

            // its history, USDT's page: the newest first, each from -> to, and no row of the fund -> spot transfer (nor of another test's fund -> contract)
            tap(screen.findViewById(R.id.history));
            TransferHistoryActivity history = Robolectric.buildActivity(TransferHistoryActivity.class, next(screen, TransferHistoryActivity.class)).setup().get();
            RecyclerView rows = page(history).findViewById(R.id.recyclerView);
            idleUntil("both transfers are listed", () -> rows.getChildCount() >= 2);
            idle();
            StringBuilder listed = new StringBuilder();
            for (int i = 0; i < rows.getChildCount(); i++) listed.append(i == 0 ? "" : " | ").append(fromTo(rows.getChildAt(i)));
            assertEquals("OTC -> Spot " + otc + " | Spot -> OTC 25.000000", listed.toString());
        } finally {
            AppTheme.manager.toggleTheme();
        }
    }

    private static BigDecimal spot() {
        return new BigDecimal(JaltanoApi.getInstance().getSpotAccount(USDT).getBalance());
    }

    private static BigDecimal savings() {
        return new BigDecimal(JaltanoApi.getInstance().getCofferAccount(USDT).getBalance());
    }

    /** The amount sent from the coffer transfer's from account; its success told and the balance that account keeps shown. */
    private static void sent(CofferTransferActivity screen, String amount, BigDecimal keeps) {
        ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        tap(screen.findViewById(R.id.submit));
        TextView from = screen.findViewById(R.id.fromAccountBalance);
        idleUntil("the screen shows the balance kept", () -> from.getText().toString().equals(keeps.setScale(6) + " USDT"));
        assertTrue(textShown(screen.getWindow().getDecorView(), screen.getString(R.string.otc_exchange_transfer_success)));
        idle();   // the success's snackbar goes
    }

    @Test   // runs after theFundsUsdtGoesToTheContractAccountPicked, which counts the transfers made
    public void theCofferTransferMovesUsdtToTheSavingsAndBackAndRefusesMoreThanHeld() throws Exception {
        // opened with the extras the start command's wallet.properties gives it: the spot and the coffer account of USDT
        Intent extras = new Intent();
        AppStart.putExtras(extras, AppStart.startExtras().getProperty(CofferTransferActivity.class.getName()));
        CofferTransferActivity screen = Robolectric.buildActivity(CofferTransferActivity.class, extras).setup().get();
        BigDecimal spot = spot(), savings = savings();
        tap(screen.findViewById(R.id.checkBox));
        sent(screen, "30", spot.subtract(new BigDecimal("30")));
        assertEquals(0, spot.subtract(new BigDecimal("30")).compareTo(spot()));
        assertEquals(0, savings.add(new BigDecimal("30")).compareTo(savings()));

        tap(screen.findViewById(R.id.swapBtn));
        assertEquals(screen.getString(R.string.coffer_account_str), ((TextView) screen.findViewById(R.id.fromAccountName)).getText().toString());
        sent(screen, "12", savings.add(new BigDecimal("18")));
        assertEquals(0, spot.subtract(new BigDecimal("18")).compareTo(spot()));
        assertEquals(0, savings.add(new BigDecimal("18")).compareTo(savings()));

        ((EditText) screen.findViewById(R.id.amount)).setText(savings.add(new BigDecimal("19")).toPlainString());
        tap(screen.findViewById(R.id.submit));
        idle();
        assertTrue(textShown(screen.getWindow().getDecorView(), screen.getString(R.string.otc_exchange_transfer_not_enough)));
        assertEquals(0, spot.subtract(new BigDecimal("18")).compareTo(spot()));
        assertEquals(0, savings.add(new BigDecimal("18")).compareTo(savings()));

        // 10 of the savings moved to spot from another device, the screen still showing them: all it shows is refused by the stand-in, in the screen's words
        transferAtServer("10", "COFFER", "SPOT");
        ((EditText) screen.findViewById(R.id.amount)).setText(savings.add(new BigDecimal("18")).toPlainString());
        tap(screen.findViewById(R.id.submit));
        idleUntilLoaded();
        assertTrue(texts(screen.getWindow().getDecorView()), textShown(screen.getWindow().getDecorView(), screen.getString(R.string.otc_transfer_not_enough)));
        assertEquals(0, savings.add(new BigDecimal("8")).compareTo(savings()));
    }

    private static String fromTo(View row) {
        return ((TextView) row.findViewById(R.id.left)).getText() + " -> " + ((TextView) row.findViewById(R.id.right)).getText()
                + " " + ((TextView) row.findViewById(R.id.amount)).getText();
    }
}
