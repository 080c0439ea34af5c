package com.jaltano.shell;

import com.jaltano.app.FiatPriceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Fiat values of amounts, at the prices the server gives (uc/v2/price). */
@RunWith(RobolectricTestRunner.class)
public class FiatPriceTest extends ShellTestSupport {

    @Test
    public void amountsConvertAtTheServersPriceInTheChosenFiat() {
        FiatPriceManager fiat = FiatPriceManager.INSTANCE;
        server.exchange.setPrice("550b34db-696e-4434-a126-196f827d9172", "40500.50");
        // the minute's refresh of the chosen fiat's prices
        fiat.fetchPrices(Collections.singletonList("BTC"), "USD");

        assertEquals(0, new BigDecimal("81001.00").compareTo(fiat.convertAmount("BTC", "2", "USD", false, false)));
        // a base without a known price is asked of the server, and later calls find it
        idleUntil(() -> fiat.convertAmount("ETH", "1", "USD", false, true) != null);
        assertEquals(0, new BigDecimal("2200").compareTo(fiat.convertAmount("ETH", "1", "USD", false, false)));
        assertEquals(BigDecimal.ZERO, fiat.convertAmount("DOGE", "1", "USD", true, false));
    }
}
