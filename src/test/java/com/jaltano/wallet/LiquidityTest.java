package com.jaltano.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltano.JaltanoConfig;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.ui.SimpleLineView;
import com.jaltano.ui.index.LiquidityActivity;
import com.jaltano.ui.index.LiquidityAddActivity;
import com.jaltano.ui.index.LiquidityMarketActivity;
import com.jaltano.ui.index.LiquidityRemoveActivity;
import com.jaltano.util.AppUtils;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import one.big.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Liquidity pools, from the market list the Trade tab's LIQUIDITY entry opens: adding (past the
 * pool's first-visit guide) moves both spot balances into the BTC-USDT pool for shares; removing
 * half the shares gives back that part of both reserves.
 */
@RunWith(RobolectricTestRunner.class)
public class LiquidityTest extends WalletStandIn {

    private static final String MARKET = "550b34db-696e-4434-a126-196f827d9172";

    private static BigDecimal spot(String symbol) {
        return new BigDecimal(server.exchange.account(USER, symbol).get("balance").getAsString());
    }

    private static BigDecimal shares() {
        return server.liquidity.shares(USER, MARKET)[0];
    }

    /** The text of the latest dialog's view, once one with text is shown. */
    private static String dialogText(int id) {
        idleUntil("the result dialog shows", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null
                    && ((TextView) d.findViewById(id)).getText().length() > 0;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void addingMovesBothBalancesIntoThePoolForShares() {
        BigDecimal btc = spot("BTC"), usdt = spot("USDT"), held = shares();
        LiquidityMarketActivity markets = Robolectric.buildActivity(LiquidityMarketActivity.class).setup().get();
        RecyclerView list = markets.findViewById(R.id.marketRecyclerView);
        idleUntil("the pool is listed", () -> textView(list, "/USDT") != null);
        clickRow(list, "/USDT");
        LiquidityActivity pool = Robolectric.buildActivity(LiquidityActivity.class,
                shadowOf(markets).getNextStartedActivity()).setup().get();
        idle();
        // a first visit shows the pool's video guide over the screen; the user closes it
        tap(shadowOf(pool.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_know));
        tap(pool.findViewById(R.id.tv_add_liquidity));
        LiquidityAddActivity add = Robolectric.buildActivity(LiquidityAddActivity.class,
                shadowOf(pool).getNextStartedActivity()).setup().get();
        idle();

        ((EditText) add.findViewById(R.id.baseInput)).setText("0.1");
        // the quote amount follows at the pool's ratio, 84000 USDT to 2 BTC
        idleUntil("the quote amount is filled", () ->
                ((EditText) add.findViewById(R.id.quoteInput)).getText().toString().equals("4200"));
        ((CheckBox) add.findViewById(R.id.agreementCheck)).setChecked(true);
        tap(add.findViewById(R.id.submitButton));

        String shown = dialogText(R.id.dialogContent);
        assertTrue(shown, shown.contains("0.1 BTC + 4200 USDT"));
        assertEquals(0, btc.subtract(new BigDecimal("0.1")).compareTo(spot("BTC")));
        assertEquals(0, usdt.subtract(new BigDecimal("4200")).compareTo(spot("USDT")));
        assertEquals(0, held.add(new BigDecimal("4200")).compareTo(shares()));
    }

    @Test
    public void removingHalfTheSharesGivesBackHalfOfWhatTheyHold() {
        server.liquidity.add(USER, MARKET, new BigDecimal("0.1"), new BigDecimal("4200"));
        BigDecimal btc = spot("BTC"), usdt = spot("USDT"), held = shares();
        Hawk.put("showLiquidityGuide", false);   // a returning user, who closed the pool's guide before
        LiquidityActivity pool = Robolectric.buildActivity(LiquidityActivity.class,
                new Intent().putExtra("uuid", MARKET)).setup().get();
        View remove = pool.findViewById(R.id.tv_remove_liquidity);
        idleUntil("remove is open with a position", remove::isEnabled);
        // the user's amounts in the pool read on the theme's background
        TextView btcHeld = ((SimpleLineView) pool.findViewById(R.id.sl_last_share1)).getRightTv();
        assertTrue(ColorUtils.calculateContrast(btcHeld.getCurrentTextColor(),
                AppUtils.resolveThemeColor(pool, android.R.attr.colorBackground)) >= 4.5);
        tap(remove);
        LiquidityRemoveActivity screen = Robolectric.buildActivity(LiquidityRemoveActivity.class,
                shadowOf(pool).getNextStartedActivity()).setup().get();

        ((EditText) screen.findViewById(R.id.etRemoveRatio)).setText("50");
        tap(screen.findViewById(R.id.tvConfirmRemove));

        dialogText(R.id.tvDialogContent);
        // the pool keeps 2 BTC to 84000 USDT over 84000 shares: a share is 1 USDT and 1/42000 BTC
        BigDecimal half = held.divide(new BigDecimal("2"), 8, RoundingMode.DOWN);
        assertEquals(0, held.subtract(half).compareTo(shares()));
        assertEquals(0, usdt.add(half).compareTo(spot("USDT")));
        assertEquals(0, btc.add(half.divide(new BigDecimal("42000"), 8, RoundingMode.DOWN)).compareTo(spot("BTC")));
    }

    /** The session ended over the pool's screen (as the drawer's logout or an expired token ends it) closes adding and removing; a login opens adding again. */
    @Test
    public void loggingOutOverThePoolClosesAddingAndLoggingInOpensIt() {
        server.liquidity.add(USER, MARKET, new BigDecimal("0.1"), new BigDecimal("4200"));
        Hawk.put("showLiquidityGuide", false);
        LiquidityActivity pool = Robolectric.buildActivity(LiquidityActivity.class,
                new Intent().putExtra("uuid", MARKET)).setup().get();
        View add = pool.findViewById(R.id.tv_add_liquidity), remove = pool.findViewById(R.id.tv_remove_liquidity);
        idleUntil("remove is open with a position", remove::isEnabled);
        assertTrue("add is open when logged in", add.isEnabled());
        AccountSessionManager.getInstance().logout();
        idle();
        assertFalse("add closes once logged out", add.isEnabled());
        assertFalse("remove closes once logged out", remove.isEnabled());
        logIn();
        idle();
        assertTrue("add opens once logged in", add.isEnabled());
    }

    /**
     * The liquidity module closed and opened again while the pool list is under the pool's screen
     * (its reloading stopped) reloads nothing there; back in front, the list reloads.
     */
    @Test
    public void theModuleReopenedWhileTheListIsUnderThePoolReloadsItOnlyWhenBack() throws Exception {
        Hawk.put("modulesStatus", (1 << 13) - 1);   // what the module switch poll stores while every module is open
        AtomicInteger lists = new AtomicInteger();
        MockWebServer counting = new MockWebServer();   // the stand-in, counting the list's requests
        counting.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestUrl().encodedPath().endsWith("/xn/v1/liquidities")) lists.incrementAndGet();
                return server.dispatch(request);
            }
        });
        counting.start();
        JaltanoConfig.setApiHost("127.0.0.1:" + counting.getPort());
        try {
            ActivityController<LiquidityMarketActivity> markets = Robolectric.buildActivity(LiquidityMarketActivity.class).setup();
            RecyclerView list = markets.get().findViewById(R.id.marketRecyclerView);
            idleUntil("the pool is listed", () -> textView(list, "/USDT") != null);
            clickRow(list, "/USDT");
            markets.pause();
            LiquidityActivity pool = Robolectric.buildActivity(LiquidityActivity.class,
                    shadowOf(markets.get()).getNextStartedActivity()).setup().get();
            markets.stop();
            View notice = pool.findViewById(R.id.v_night_mode);
            server.exchange.setModuleSwitches(((1 << 13) - 1) & ~1);   // xn, the last of the 13 digits, closed
            idleUntil("the closed module's notice shows", notice::isShown);
            int asked = lists.get();
            server.exchange.setModuleSwitches((1 << 13) - 1);
            idleUntil("the notice goes as the module opens", () -> !notice.isShown());
            for (int i = 0; i < 20; i++) {   // 2 s
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals("the list is not reloaded under the pool", asked, lists.get());
            markets.restart().start().resume();   // the pool's screen left
            idleUntil("the list reloads back in front", () -> lists.get() > asked);
        } finally {
            server.exchange.setModuleSwitches((1 << 13) - 1);
            pointAt(server);
            counting.shutdown();
        }
    }
}
