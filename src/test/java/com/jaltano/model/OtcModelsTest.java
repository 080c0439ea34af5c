package com.jaltano.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The OTC models as the OTC screens read them: parsed from the server's JSON with Gson, and the
 * market and logo lists passed between screens as Serializable extras.
 */
public class OtcModelsTest {

    private final Gson gson = new Gson();

    @Test
    public void marketsParseAndFallBackToTheAssetSymbol() {
        List<OTCMarkets> markets = gson.fromJson(
                "[{\"asset_symbol\":\"USDT\",\"asset_name\":\"Tether\",\"asset_scale\":4,"
                        + "\"currency_symbol\":\"CNY\",\"currency_short_symbol\":\"¥\",\"currency_scale\":2,"
                        + "\"icon\":\"https://coins.example/usdt.png\",\"is_active\":true},"
                        + "{\"asset_symbol\":\"BTC\",\"currency_symbol\":\"USD\",\"currency_scale\":2,"
                        + "\"token\":\"XBT\",\"symbol\":\"BTC\"}]",
                new TypeToken<List<OTCMarkets>>() { }.getType());

        OTCMarkets usdt = markets.get(0);
        assertEquals("USDT", usdt.getAssetSymbol());
        assertEquals("Tether", usdt.getAssetName());
        assertEquals(4, usdt.getAssetScale());
        assertEquals("CNY", usdt.getCurrencySymbol());
        assertEquals("¥", usdt.getCurrencyShortSymbol());
        assertEquals(2, usdt.getCurrencyScale());
        assertEquals("USDT", usdt.getToken());
        assertEquals("USDT", usdt.getSymbol());
        assertTrue(usdt.isActive());

        OTCMarkets btc = markets.get(1);
        assertEquals("USD", btc.getCurrencyShortSymbol());
        assertEquals("XBT", btc.getToken());
        assertFalse(btc.isActive());
    }

    @Test
    public void marketAndLogoListsSurviveSerialization() throws Exception {
        ArrayList<OTCMarkets> markets = gson.fromJson(
                "[{\"asset_symbol\":\"ETH\",\"currency_symbol\":\"CNY\",\"asset_scale\":6}]",
                new TypeToken<ArrayList<OTCMarkets>>() { }.getType());
        ArrayList<OTCMerchantsLogo> logos = new ArrayList<>();
        logos.add(new OTCMerchantsLogo("ETH", "https://l/eth.png", "https://l/eth-w.png", "Ethereum"));

        @SuppressWarnings("unchecked")
        ArrayList<OTCMarkets> marketsBack = (ArrayList<OTCMarkets>) roundTrip(markets);
        @SuppressWarnings("unchecked")
        ArrayList<OTCMerchantsLogo> logosBack = (ArrayList<OTCMerchantsLogo>) roundTrip(logos);

        assertEquals("ETH", marketsBack.get(0).getAssetSymbol());
        assertEquals(6, marketsBack.get(0).getAssetScale());
        assertEquals("ETH", logosBack.get(0).getToken());
        assertEquals("https://l/eth-w.png", logosBack.get(0).getLogoWhitet());
        assertEquals("Ethereum", logosBack.get(0).getFullName());
    }

    @Test
    public void cardOrdersParseSidesChannelAndStatus() {
        List<CardOrder> orders = gson.fromJson(
                "[{\"buy_order_id\":\"b-1\",\"channel\":\"SIMPLEX\",\"digital_currency\":\"BTC\","
                        + "\"fiat_currency\":\"USD\",\"fiat_total_amount\":\"103.5\",\"fiat_base_amount\":\"100\","
                        + "\"digital_amount\":\"0.01\",\"status\":\"PROCESSING\"},"
                        + "{\"sell_order_id\":\"s-1\",\"channel\":\"ADVCASH\",\"sell_fiat_amount\":\"95\","
                        + "\"sell_digital_amount\":\"0.01\",\"price\":\"9500\",\"status\":\"COMPLETED\"}]",
                new TypeToken<List<CardOrder>>() { }.getType());

        CardOrder buy = orders.get(0);
        assertEquals("b-1", buy.getBuyOrderId());
        assertNull(buy.getSellOrderId());
        assertEquals(CardOrder.Channel.SIMPLEX, buy.getChannel());
        assertEquals("103.5", buy.getFiatTotalAmount());
        assertEquals("100", buy.getFiatBaseAmount());
        assertEquals(CardOrder.CardOrderStatus.PROCESSING, buy.getStatus());

        CardOrder sell = orders.get(1);
        assertEquals("s-1", sell.getSellOrderId());
        assertEquals(CardOrder.Channel.ADVCASH, sell.getChannel());
        assertEquals("9500", sell.getPrice());
        assertEquals(CardOrder.CardOrderStatus.COMPLETED, sell.getStatus());
    }

    @Test
    public void quoteConfirmAndMarketConfigParse() {
        VisaQuoteConfirm confirm = gson.fromJson(
                "{\"confirm\":{\"redirect_url\":\"https://pay.example/r\",\"payment_flow_type\":\"wallet\","
                        + "\"payment_id\":\"p-9\",\"ac_account_email\":\"a@example.com\",\"ac_sci_name\":\"My SCI\","
                        + "\"ac_crypto_currency_withdrawal_invoice_id\":\"inv-1\",\"ac_sign\":\"sig\"}}",
                VisaQuoteConfirm.class);
        assertEquals("https://pay.example/r", confirm.getConfirm().getRedirectUrl());
        assertEquals("wallet", confirm.getConfirm().getPaymentFlowType());
        assertEquals("p-9", confirm.getConfirm().getPaymentId());
        assertEquals("a@example.com", confirm.getConfirm().getAcAccountEmail());
        assertEquals("My SCI", confirm.getConfirm().getAcSciName());
        assertEquals("inv-1", confirm.getConfirm().getAcCryptoCurrencyWithdrawalInvoiceId());
        assertEquals("sig", confirm.getConfirm().getAcSign());

        OtcMarketConfig config = gson.fromJson(
                "{\"avg_price\":\"7.00\",\"buy_threshold\":\"0.05\",\"sell_threshold\":\"0.03\"}",
                OtcMarketConfig.class);
        assertEquals("7.00", config.getAvgPrice());
        assertEquals("0.05", config.getBuyThreshold());
        assertEquals("0.03", config.getSellThreshold());
    }

    @Test
    public void gatherItemKeepsItsSelection() {
        GatherItem item = new GatherItem("g-1", 2, "alice@pay", true, true, "", "", "Alice", "pic", false, "");
        assertEquals(2, item.getPaymentMethodId());
        assertTrue(item.getOn());
        assertFalse(item.isSelect());
        item.setSelect(true);
        assertTrue(item.isSelect());
    }

    private static Object roundTrip(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
