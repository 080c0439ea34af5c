/*
 * Stand-in for the exchange's OTC (P2P) server, which can't be had here: the OTC API under
 * https://{otc host}/api/otc/, served by ExchangeServer. Ads of the stand-in merchants, seeded from
 * the "otc" part of stubs/standin/exchange.json; the user's OTC balances; orders against the ads
 * (create, mark paid, which the ad's merchant answers by releasing, cancel, release of a sell order,
 * which the merchant pays at once; a complaint about a paid order).
 * Also the REST routes of the OTC screens: the OTC markets and their price config, the OTC
 * accounts, and the user's payment accounts (uc/v2/me/payments, from the seed user's "payments"; saved with the second factor), which an order hands its buyer.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class OtcDesk implements Exchange.Book {

    private static final int PROCESS = 1, DONE = 2, CANCELLED = 4, UNPAID = 1, PAID = 2, ONLINE = 1, OFFLINE = 2;

    private final Exchange exchange;
    private final Map<String, JsonObject> ads = new LinkedHashMap<>();
    private final Map<String, JsonObject> merchants = new LinkedHashMap<>();
    /** user -> symbol -> {available, locked} */
    private final Map<String, Map<String, BigDecimal[]>> balances = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    /** card purchases and sales (Simplex / AdvCash checkouts), all users */
    private final List<JsonObject> cardOrders = new ArrayList<>();
    /** user -> payment accounts, as uc/v2/me/payments lists them */
    private final Map<String, List<JsonObject>> payments = new LinkedHashMap<>();
    private int nextPaymentId = 101;
    /** session (Authorization) -> the fiat of its last one-click reference price: the one-click screen's fiat */
    private final Map<String, String> oneClickCurrency = Collections.synchronizedMap(new HashMap<>());

    OtcDesk(Exchange exchange) {
        this.exchange = exchange;
        JsonObject otc = exchange.seed.getAsJsonObject("otc");
        for (JsonElement e : otc.getAsJsonArray("merchants")) merchants.put(e.getAsJsonObject().get("cid").getAsString(), e.getAsJsonObject());
        for (JsonElement e : otc.getAsJsonArray("ads")) ads.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : exchange.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            Map<String, BigDecimal[]> own = new LinkedHashMap<>();
            for (String symbol : exchange.assets.keySet()) {
                JsonElement b = u.has("otc_balances") ? u.getAsJsonObject("otc_balances").get(symbol) : null;
                own.put(symbol, new BigDecimal[]{b == null ? BigDecimal.ZERO : b.getAsBigDecimal(), BigDecimal.ZERO});
            }
            balances.put(u.get("id").getAsString(), own);
            payments.put(u.get("id").getAsString(), new ArrayList<>());
            if (u.has("payments")) for (JsonElement p : u.getAsJsonArray("payments")) payments.get(u.get("id").getAsString()).add(p.getAsJsonObject());
        }
        // a merchant of the seed that is no user (it can't log in) holds its accounts in its own entry, in the same shape
        for (JsonObject m : merchants.values()) {
            if (m.has("payments")) for (JsonElement p : m.getAsJsonArray("payments")) payments.computeIfAbsent(m.get("cid").getAsString(), k -> new ArrayList<>()).add(p.getAsJsonObject());
        }
        exchange.books.put("OTC", this);
    }

    /** The OTC account's side of a transfer between the user's accounts. */
    public BigDecimal move(String user, String symbol, String marketUuid, BigDecimal delta) {
        BigDecimal[] b = balances.get(user).get(symbol);
        if (b[0].add(delta).signum() < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
        b[0] = b[0].add(delta);
        return b[0].add(b[1]);
    }

    public BigDecimal[] balance(String user, String symbol, String marketUuid) {
        return balances.get(user).get(symbol).clone();
    }

    /** The OTC server's time format (GMT), which the order screens parse. */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    void routes(ExchangeServer s) {
        s.onOtc("GET", "v2/user/login/sync", (r, m, b) -> loginStatus(ExchangeServer.q(r, "token")));
        s.onOtc("GET", "v2/user/profile/quota", (r, m, b) -> quota(s.user(r)));
        s.onOtc("GET", "v2/user/profile/trade/summary", (r, m, b) -> tradeSummary(ExchangeServer.q(r, "cid")));
        s.onOtc("GET", "v2/other/user/profile/summary", (r, m, b) -> profileSummary(ExchangeServer.q(r, "cid")));
        s.onOtc("GET", "v2/trade/list/all", (r, m, b) -> adList(ExchangeServer.q(r, "token_type"), ExchangeServer.q(r, "type"), ExchangeServer.q(r, "currency"),
                ExchangeServer.q(r, "payment"), ExchangeServer.q(r, "cid")));
        s.onOtc("GET", "v2/trade/list", (r, m, b) -> ownAds(s.user(r), ExchangeServer.q(r, "type"), ExchangeServer.q(r, "token_type"), ExchangeServer.qi(r, "status")));
        s.onOtc("POST", "v2/trade/create", (r, m, b) -> publish(s.user(r), b));
        s.onOtc("PUT", "v2/trade/status/change", (r, m, b) -> {
            JsonObject ad = ownAd(s.user(r), Exchange.str(b, "id"));
            int status = b.get("status").getAsInt();
            if (status != ONLINE && status != OFFLINE) throw new Exchange.Failure(422, 30000, "Invalid status");
            ad.addProperty("status", status);
            return new JsonObject();
        });
        s.onOtc("GET", "v2/xn/asset/price", (r, m, b) -> assetPrices());
        // one-click trade: the best ad's price, the range the ads cover, the ads that fill an amount
        s.onOtc("GET", "v2/trade/price/refer", (r, m, b) -> {
            oneClickCurrency.put(r.getHeader("Authorization"), ExchangeServer.q(r, "currency"));
            JsonObject price = new JsonObject();
            price.addProperty("price", best(ExchangeServer.q(r, "type"), ExchangeServer.q(r, "token_type"), ExchangeServer.q(r, "currency")).get(0).get("price").getAsString());
            return price;
        });
        s.onOtc("GET", "v2/trade/lightning/range", (r, m, b) -> range(ExchangeServer.q(r, "type"), ExchangeServer.q(r, "token_type"),
                oneClickCurrency.get(r.getHeader("Authorization"))));
        s.onOtc("GET", "v2/trade/lightning/exchange", (r, m, b) -> lightning(ExchangeServer.q(r, "type"), ExchangeServer.q(r, "token_type"),
                ExchangeServer.q(r, "crypto_currency"), ExchangeServer.q(r, "fiat_currency"), ExchangeServer.q(r, "currency")));
        s.onOtc("GET", "v2/candle/([^-/]+)-([^/]+)", (r, m, b) -> candles(m.group(1), m.group(2), ExchangeServer.qi(r, "period"), ExchangeServer.qi(r, "limit")));
        s.onOtc("GET", "v2/user/asset/list", (r, m, b) -> assets(s.user(r)));
        s.onOtc("GET", "v2/complain/reasons", (r, m, b) -> exchange.seed.getAsJsonObject("otc").getAsJsonArray("complain_reasons"));
        s.onOtc("POST", "v2/complain/create", (r, m, b) -> complain(s.user(r), b));
        s.onOtc("POST", "v2/order/buy/create", (r, m, b) -> create(s.user(r), b, "sell"));
        s.onOtc("POST", "v2/order/sell/create", (r, m, b) -> create(s.user(r), b, "buy"));
        s.onOtc("GET", "v2/order/search", (r, m, b) -> search(s.user(r), ExchangeServer.qi(r, "order_status")));
        s.onOtc("GET", "v2/order/detail/([^/]+)", (r, m, b) -> view(order(s.user(r), m.group(1))));
        s.onOtc("PUT", "v2/order/payment/confirm", (r, m, b) -> paid(s.user(r), Exchange.str(b, "order_serial"), Exchange.str(b, "pay_account_id")));
        s.onOtc("PUT", "v2/order/cancel", (r, m, b) -> {
            cancel(s.user(r), Exchange.str(b, "order_serial"));
            return new JsonObject();
        });
        s.onOtc("PUT", "v2/order/deliver", (r, m, b) -> {
            release(s.user(r), Exchange.str(b, "order_serial"));
            return new JsonObject();
        });
        // REST API routes of the OTC screens
        s.on("GET", "otc/v1/markets", (r, m, b) -> markets(ExchangeServer.q(r, "is_active")));
        s.on("GET", "otc/v1/market/config", (r, m, b) -> marketConfig(ExchangeServer.q(r, "currency"), ExchangeServer.q(r, "token")));
        s.on("GET", "uc/v2/me/otc/accounts", (r, m, b) -> accounts(s.user(r)));
        s.on("GET", "uc/v2/me/otc/accounts/([^/]+)", (r, m, b) -> account(s.user(r), exchange.symbolOf(m.group(1))));
        // card purchase (Simplex / AdvCash): channels, currencies, quote, checkout, orders; the
        // fund account a purchase goes to is the spot account
        s.on("GET", "xn/v1/visa/channels", (r, m, b) -> cardChannels());
        s.on("GET", "xn/v1/visa/currencies", (r, m, b) -> cardCurrencies());
        s.on("GET", "xn/v1/me/visa/quote", (r, m, b) -> {
            s.user(r);
            return cardQuote(ExchangeServer.q(r, "digital_sym"), ExchangeServer.q(r, "fiat_sym"), ExchangeServer.q(r, "req_sym"), ExchangeServer.q(r, "req_amount"));
        });
        s.on("POST", "xn/v1/me/visa/quote/confirm", (r, m, b) -> cardConfirm(s.user(r), b));
        s.on("GET", "xn/v1/me/visa/order/(buy|sell)/list", (r, m, b) -> cardOrders(s.user(r), m.group(1),
                ExchangeServer.q(r, "digital_sym"), ExchangeServer.q(r, "stat"), ExchangeServer.q(r, "channel")));
        s.on("GET", "uc/v2/me/payments", (r, m, b) -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : payments.get(s.user(r))) list.add(p);
            return list;
        });
        s.on("GET", "uc/v2/me/payments/([^/]+)", (r, m, b) -> payment(s.user(r), m.group(1)));
        s.on("POST", "uc/v2/me/payments", (r, m, b) -> savePayment(s.accounts, s.user(r), null, b));
        s.on("PUT", "uc/v2/me/payments/([^/]+)", (r, m, b) -> savePayment(s.accounts, s.user(r), m.group(1), b));
        s.on("DELETE", "uc/v2/me/payments/([^/]+)", (r, m, b) -> {
            payments.get(s.user(r)).remove(payment(s.user(r), m.group(1)));
            return new JsonObject();
        });
        s.on("POST", "uc/v2/me/payments/([^/]+)/(enable|disable)", (r, m, b) -> {
            payment(s.user(r), m.group(1)).addProperty("is_enabled", m.group(2).equals("enable"));
            return new JsonObject();
        });
    }

    /** The card channels of the seed ("cards"), each with its name. */
    private JsonArray cardChannels() {
        JsonArray list = new JsonArray();
        for (JsonElement e : exchange.seed.getAsJsonObject("cards").getAsJsonArray("channels")) {
            JsonObject c = new JsonObject(), conf = new JsonObject();
            c.add("channel", e.getAsJsonObject().get("channel"));
            conf.add("name", e.getAsJsonObject().get("name"));
            c.add("conf", conf);
            list.add(c);
        }
        return list;
    }

    /** The assets a card buys or sells, and the fiat currencies the card pays in. */
    private JsonObject cardCurrencies() {
        JsonObject result = new JsonObject();
        JsonArray digitals = new JsonArray(), fiats = new JsonArray();
        for (JsonObject asset : exchange.assets.values()) {
            JsonObject d = new JsonObject();
            d.addProperty("buy_enabled", true);
            d.addProperty("sell_enabled", true);
            d.add("c_scale", asset.get("scale"));
            d.add("symbol", asset.get("symbol"));
            digitals.add(d);
        }
        for (String fiat : exchange.seed.getAsJsonObject("cards").getAsJsonObject("fiats").keySet()) {
            JsonObject f = new JsonObject();
            f.addProperty("buy_enabled", true);
            f.addProperty("sell_enabled", true);
            f.addProperty("c_scale", 2);
            f.addProperty("symbol", fiat);
            fiats.add(f);
        }
        result.add("digitals", digitals);
        result.add("fiats", fiats);
        return result;
    }

    /** Fiat per unit of the asset: its USDT price (the spot pair) times the seed's fiat per USDT. */
    private BigDecimal cardPrice(String digital, String fiat) {
        JsonElement perUsdt = exchange.seed.getAsJsonObject("cards").getAsJsonObject("fiats").get(fiat);
        if (perUsdt == null || !exchange.assets.containsKey(digital)) throw new Exchange.Failure(422, 30000, "Invalid currency");
        BigDecimal usdt = digital.equals("USDT") ? BigDecimal.ONE : null;
        for (JsonObject pair : exchange.pairs.values()) {
            if (pair.get("base").getAsString().equals(digital) && pair.get("quote").getAsString().equals("USDT")) usdt = pair.get("price").getAsBigDecimal();
        }
        if (usdt == null) throw new Exchange.Failure(422, 30000, "No price for " + digital);
        return usdt.multiply(perUsdt.getAsBigDecimal());
    }

    /** The other side of a requested amount: the asset for a fiat amount, the fiat for an asset amount. */
    private JsonObject cardQuote(String digital, String fiat, String reqSym, String reqAmount) {
        BigDecimal price = cardPrice(digital, fiat), amount;
        try {
            amount = new BigDecimal(reqAmount);
        } catch (RuntimeException e) {
            throw new Exchange.Failure(422, 30000, "Invalid req_amount");
        }
        int scale = exchange.assets.get(digital).get("scale").getAsInt();
        JsonObject quote = new JsonObject(), q = new JsonObject();
        boolean fiatGiven = reqSym.equals(fiat);
        q.addProperty("fiat_amount", (fiatGiven ? amount : amount.multiply(price).setScale(2, RoundingMode.HALF_UP)).toPlainString());
        q.addProperty("digital_amount", (fiatGiven ? amount.divide(price, scale, RoundingMode.DOWN) : amount).toPlainString());
        quote.add("quote", q);
        return quote;
    }

    /** A card order at the quote, processing until the card provider's checkout reports back. */
    private synchronized JsonObject cardConfirm(String user, JsonObject in) {
        String side = Exchange.str(in, "side"), channel = Exchange.str(in, "channel");
        String digital = Exchange.str(in, "digital_sym"), fiat = Exchange.str(in, "fiat_sym");
        boolean known = false;
        for (JsonElement c : cardChannels()) known |= c.getAsJsonObject().get("channel").getAsString().equalsIgnoreCase(channel);
        if (!known) throw new Exchange.Failure(422, 30000, "Invalid channel");
        JsonObject q = cardQuote(digital, fiat, Exchange.str(in, "req_sym"), Exchange.str(in, "req_amount")).getAsJsonObject("quote");
        String id = "card" + (cardOrders.size() + 1);
        JsonObject o = new JsonObject();
        o.addProperty("user", user);
        o.addProperty(side.equals("BUY") ? "buy_order_id" : "sell_order_id", id);
        o.addProperty("channel", channel.toUpperCase(Locale.US));
        o.addProperty("digital_currency", digital);
        o.addProperty("fiat_currency", fiat);
        o.add(side.equals("BUY") ? "fiat_total_amount" : "sell_fiat_amount", q.get("fiat_amount"));
        o.add("fiat_base_amount", q.get("fiat_amount"));
        o.add(side.equals("BUY") ? "digital_amount" : "sell_digital_amount", q.get("digital_amount"));
        o.addProperty("price", cardPrice(digital, fiat).toPlainString());
        o.addProperty("status", "PROCESSING");
        o.addProperty("created_at", Exchange.now());
        cardOrders.add(o);
        JsonObject confirm = new JsonObject(), c = new JsonObject();
        c.addProperty("redirect_url", "");
        c.addProperty("payment_flow_type", "wallet");
        c.addProperty("payment_id", id);
        c.addProperty("ac_account_email", "merchant@example.com");
        c.addProperty("ac_sci_name", "Stand-in");
        c.addProperty("ac_crypto_currency_withdrawal_invoice_id", id);
        c.addProperty("ac_sign", Integer.toHexString(id.hashCode()));
        confirm.add("confirm", c);
        return confirm;
    }

    private synchronized JsonArray cardOrders(String user, String side, String digital, String status, String channel) {
        JsonArray list = new JsonArray();
        for (int i = cardOrders.size() - 1; i >= 0; i--) {
            JsonObject o = cardOrders.get(i);
            if (!o.get("user").getAsString().equals(user) || !o.has(side + "_order_id")) continue;
            if (digital != null && !digital.isEmpty() && !digital.equals(o.get("digital_currency").getAsString())) continue;
            if (status != null && !status.isEmpty() && !status.equals(o.get("status").getAsString())) continue;
            if (channel != null && !channel.isEmpty() && !channel.equalsIgnoreCase(o.get("channel").getAsString())) continue;
            JsonObject v = o.deepCopy();
            v.remove("user");
            list.add(v);
        }
        return list;
    }

    /** The user's own ads, as the merchant pages list them (type 1: sell, 2: buy). */
    private synchronized JsonObject ownAds(String user, String type, String token, int status) {
        JsonArray list = new JsonArray();
        for (JsonObject seed : ads.values()) {
            if (!seed.get("cid").getAsString().equals(user)) continue;
            if (type != null && !type.isEmpty() && !type.equals(seed.get("type").getAsString())) continue;
            if (token != null && !token.isEmpty() && !token.equals(seed.get("token_type").getAsString())) continue;
            if (status != 0 && status != seed.get("status").getAsInt()) continue;
            JsonObject ad = seed.deepCopy();
            ad.addProperty("type", seed.get("type").getAsString().equals("sell") ? 1 : 2);
            ad.addProperty("user_name", exchange.users.get(user).get("name").getAsString());
            ad.addProperty("currency_precision", 2);
            ad.addProperty("token_precision", 6);
            ad.addProperty("ordering_amount", 0);
            ad.addProperty("month_rate", "0%");
            ad.addProperty("total_times", "0");
            ad.addProperty("manual_updated_at", seed.get("updated_time").getAsString());
            list.add(ad);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    /** A new ad of the user, online at once. */
    private synchronized JsonObject publish(String user, JsonObject in) {
        String type = Exchange.str(in, "type"), token = Exchange.str(in, "token_type"), currency = Exchange.str(in, "currency");
        if (!type.equals("buy") && !type.equals("sell")) throw new Exchange.Failure(422, 30000, "Invalid type");
        if (!exchange.assets.containsKey(token)) throw new Exchange.Failure(422, 30000, "Invalid token_type");
        BigDecimal total = Exchange.num(in, "total_amount"), price = Exchange.num(in, "price"), minPay = Exchange.num(in, "min_pay");
        if (total.signum() <= 0 || price.signum() <= 0 || minPay.signum() < 0) throw new Exchange.Failure(422, 30000, "Invalid amounts");
        JsonObject ad = new JsonObject();
        ad.addProperty("id", "ad" + (ads.size() + 1));
        ad.addProperty("cid", user);
        ad.addProperty("type", type);
        ad.addProperty("token_type", token);
        ad.addProperty("currency", currency);
        ad.addProperty("price", price.toPlainString());
        ad.addProperty("total_amount", total.toPlainString());
        ad.addProperty("remain_amount", total.toPlainString());
        ad.addProperty("min_pay", minPay.toPlainString());
        ad.addProperty("limit_price", in.has("limit_price") ? Exchange.str(in, "limit_price") : price.multiply(total).toPlainString());
        ad.addProperty("payment", Exchange.str(in, "payment"));
        ad.addProperty("payment_id", 0);
        ad.addProperty("remark", in.has("remark") ? Exchange.str(in, "remark") : "");
        ad.addProperty("rate", Exchange.str(in, "rate"));
        ad.add("platform", in.get("platform"));
        ad.addProperty("show_bm", Integer.parseInt(Exchange.str(in, "show_bm")));
        ad.addProperty("show_refer", Integer.parseInt(Exchange.str(in, "show_refer")));
        ad.addProperty("status", ONLINE);
        ad.addProperty("created_time", now());
        ad.addProperty("updated_time", now());
        ads.put(ad.get("id").getAsString(), ad);
        return new JsonObject();
    }

    private JsonObject ownAd(String user, String id) {
        JsonObject ad = ads.get(id);
        if (ad == null || !ad.get("cid").getAsString().equals(user)) throw new Exchange.Failure(404, 4001, "No such ad");
        return ad;
    }

    /** Each asset's reference price in CNY on the three price sources (the spot price in USDT times the USDT ads' average). */
    private synchronized JsonObject assetPrices() {
        BigDecimal usdt = new BigDecimal(marketConfig("CNY", "USDT").get("avg_price").getAsString());
        JsonObject prices = new JsonObject();
        for (String symbol : new String[]{"BTC", "ETH", "EOS", "USDT"}) {
            JsonArray sources = new JsonArray();
            String price = "";
            if (symbol.equals("USDT")) price = usdt.toPlainString();
            for (JsonObject pair : exchange.pairs.values()) {
                if (pair.get("base").getAsString().equals(symbol) && pair.get("quote").getAsString().equals("USDT")) {
                    price = pair.get("price").getAsBigDecimal().multiply(usdt).setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
            }
            for (int i = 0; i < 3; i++) sources.add(price);
            prices.add(symbol, sources);
        }
        return prices;
    }

    /** The online ads of a type, token and currency (any currency when null), best price first; none: 200018. */
    private synchronized List<JsonObject> best(String type, String token, String currency) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ad : ads.values()) {
            if (!ad.get("type").getAsString().equals(type) || !ad.get("token_type").getAsString().equals(token)) continue;
            if (currency != null && !ad.get("currency").getAsString().equals(currency)) continue;
            if (ad.has("status") && ad.get("status").getAsInt() != ONLINE) continue;
            list.add(ad);
        }
        // a taker buys from the lowest sell price and sells to the highest buy price
        list.sort((x, y) -> (type.equals("sell") ? 1 : -1) * x.get("price").getAsBigDecimal().compareTo(y.get("price").getAsBigDecimal()));
        if (list.isEmpty()) throw new Exchange.Failure(404, 200018, "No reference price as of now");
        return list;
    }

    /** The least an ad of the currency takes and the most one fills, in cash and tokens. */
    private JsonObject range(String type, String token, String currency) {
        BigDecimal minCash = null, maxCash = BigDecimal.ZERO, minAmount = null, maxAmount = BigDecimal.ZERO;
        for (JsonObject ad : best(type, token, currency)) {
            BigDecimal price = ad.get("price").getAsBigDecimal(), min = ad.get("min_pay").getAsBigDecimal();
            BigDecimal remain = ad.get("remain_amount").getAsBigDecimal(), cash = remain.multiply(price);
            if (minCash == null || min.compareTo(minCash) < 0) {
                minCash = min;
                minAmount = min.divide(price, 6, RoundingMode.UP);
            }
            if (cash.compareTo(maxCash) > 0) {
                maxCash = cash;
                maxAmount = remain;
            }
        }
        JsonObject range = new JsonObject(), min = new JsonObject(), max = new JsonObject();
        min.addProperty("cash", minCash.toPlainString());
        min.addProperty("amount", minAmount.toPlainString());
        max.addProperty("cash", maxCash.setScale(2, RoundingMode.DOWN).toPlainString());
        max.addProperty("amount", maxAmount.toPlainString());
        range.add("min", min);
        range.add("max", max);
        return range;
    }

    /** The ads that fill the amount (tokens, or cash), best price first, in the one-click trade's shape, per payment method. */
    private JsonArray lightning(String type, String token, String tokens, String cash, String currency) {
        JsonArray list = new JsonArray();
        for (JsonObject ad : best(type, token, currency)) {
            BigDecimal price = ad.get("price").getAsBigDecimal(), remain = ad.get("remain_amount").getAsBigDecimal();
            BigDecimal amount = tokens != null ? new BigDecimal(tokens) : new BigDecimal(cash).divide(price, 6, RoundingMode.DOWN);
            if (amount.compareTo(remain) > 0 || amount.multiply(price).compareTo(ad.get("min_pay").getAsBigDecimal()) < 0) continue;
            // one entry per payment method the ad takes ("type-id%type-id")
            for (String payment : ad.get("payment").getAsString().split("%")) {
                JsonObject a = ad(ad);
                a.add("type", ad.get("type"));
                a.add("total_amount", ad.has("total_amount") ? ad.get("total_amount") : ad.get("remain_amount"));
                a.addProperty("manual_updated_at", a.get("updated_time").getAsString());
                a.addProperty("payment", payment);
                a.addProperty("payment_id", Integer.parseInt(payment.substring(0, payment.indexOf('-'))));
                list.add(a);
            }
        }
        return list;
    }

    /** Candles of a token in a currency: flat at the best sell ad's price, as the stand-in keeps no OTC trades. */
    private JsonArray candles(String token, String currency, int period, int limit) {
        String price = best("sell", token, currency).get(0).get("price").getAsString();
        long step = new long[]{60, 60, 3600, 86400, 7 * 86400, 30 * 86400L}[period >= 1 && period <= 5 ? period : 1] * 1000L;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long last = System.currentTimeMillis() / step * step;
        JsonArray list = new JsonArray();
        for (int i = Math.max(limit, 1) - 1; i >= 0; i--) {
            JsonObject c = new JsonObject();
            c.addProperty("market_id", token + "-" + currency);
            c.addProperty("period", period);
            c.addProperty("time", f.format(new Date(last - i * step)));
            c.addProperty("open", price);
            c.addProperty("high", price);
            c.addProperty("low", price);
            c.addProperty("close", price);
            list.add(c);
        }
        return list;
    }

    /** An OTC party (a merchant or a user) by cid; 404 when none. */
    private JsonObject party(String cid) {
        JsonObject party = cid == null ? null : merchants.containsKey(cid) ? merchants.get(cid) : exchange.users.get(cid);
        if (party == null) throw new Exchange.Failure(404, 4011, "No such user");
        return party;
    }

    /** A party's trade record: its done orders, bought and sold, and the share of its orders done. */
    private synchronized JsonObject tradeSummary(String cid) {
        JsonObject party = party(cid);
        int done = 0, bought = 0, sold = 0, cancelled = 0;
        for (JsonObject o : orders) {
            boolean buyer = o.get("buyer_cid").getAsString().equals(cid), seller = o.get("seller_cid").getAsString().equals(cid);
            if (!buyer && !seller) continue;
            int status = o.get("status").getAsInt();
            if (status == CANCELLED) cancelled++;
            if (status != DONE) continue;
            done++;
            if (buyer) bought++;
            else sold++;
        }
        JsonObject summary = new JsonObject();
        summary.add("user_name", party.get("name"));
        summary.addProperty("trade_times", String.valueOf(done));
        summary.addProperty("buy_times", String.valueOf(bought));
        summary.addProperty("sell_times", String.valueOf(sold));
        summary.addProperty("trade_month", String.valueOf(done));
        summary.addProperty("finish_rate", (done + cancelled == 0 ? 100 : 100 * done / (done + cancelled)) + "%");
        return summary;
    }

    /** A party's profile as a counterparty sees it. */
    private JsonObject profileSummary(String cid) {
        JsonObject party = party(cid), summary = new JsonObject();
        JsonObject trades = tradeSummary(cid);
        summary.add("nickname", party.has("nickname") ? party.get("nickname") : party.get("name"));
        summary.add("name", party.get("name"));
        summary.addProperty("is_email_bound", true);
        summary.addProperty("is_mobile_bound", true);
        summary.addProperty("total_volume_usdt", "0");
        summary.addProperty("register_at", "2026-01-01 00:00:00");
        summary.addProperty("asset_pin_enabled", true);
        summary.addProperty("otp_enabled", false);
        summary.addProperty("kyc_level", 2);
        summary.addProperty("basic_accepted_at", "2026-01-01 00:00:00");
        summary.addProperty("advanced_accepted_at", "2026-01-01 00:00:00");
        summary.addProperty("total_tx_num", Integer.parseInt(trades.get("trade_times").getAsString()));
        summary.addProperty("is_merchant", merchants.containsKey(cid));
        summary.addProperty("last_login_time", now());
        return summary;
    }

    /** The OTC login of an exchange session: the OTC user is the exchange user. */
    private JsonObject loginStatus(String token) {
        String user = exchange.userOf("Bearer " + token);
        JsonObject status = new JsonObject();
        status.addProperty("cid", user);
        status.addProperty("expire", "86400");
        status.addProperty("initname", false);
        status.addProperty("initphone", false);
        status.add("name", exchange.users.get(user).get("name"));
        status.addProperty("role", merchants.containsKey(user) ? 2 : 1);   // 2: a merchant of the seed
        status.addProperty("token", token);
        status.addProperty("code", 0);
        return status;
    }

    /** The 24 h trade quota of the user's KYC level (the seed's "quota"), less what the open and done orders took. */
    private synchronized JsonObject quota(String user) {
        JsonObject seed = exchange.seed.getAsJsonObject("otc").getAsJsonObject("quota"), q = new JsonObject();
        BigDecimal total = seed.get("total").getAsBigDecimal(), bought = BigDecimal.ZERO, sold = BigDecimal.ZERO;
        for (JsonObject o : orders) {
            if (!o.get("user").getAsString().equals(user) || o.get("status").getAsInt() == CANCELLED) continue;
            if (o.get("buyer_cid").getAsString().equals(user)) bought = bought.add(o.get("total_price").getAsBigDecimal());
            else sold = sold.add(o.get("total_price").getAsBigDecimal());
        }
        q.add("kyc_level", seed.get("kyc_level"));
        q.add("quota_asset_symbol", seed.get("currency"));
        q.addProperty("total_quota_in_24h", total.toPlainString());
        q.addProperty("remaining_quota_in_24h", total.subtract(bought).toPlainString());
        q.addProperty("sell_remaining_quota_in_24h", total.subtract(sold).toPlainString());
        return q;
    }

    /** Each asset against each currency the ads are in. */
    private synchronized JsonArray markets(String active) {
        JsonArray list = new JsonArray();
        if ("false".equals(active)) return list;
        List<String> currencies = new ArrayList<>();
        for (JsonObject ad : ads.values()) {
            if (!currencies.contains(ad.get("currency").getAsString())) currencies.add(ad.get("currency").getAsString());
        }
        for (String currency : currencies) {
            for (JsonObject asset : exchange.assets.values()) {
                JsonObject market = new JsonObject();
                market.addProperty("id", asset.get("symbol").getAsString() + "-" + currency);
                market.add("asset_symbol", asset.get("symbol"));
                market.add("asset_name", asset.get("name"));
                market.add("asset_scale", asset.get("scale"));
                market.addProperty("currency_symbol", currency);
                market.addProperty("currency_scale", 2);
                market.addProperty("icon", "");
                market.addProperty("is_active", true);
                list.add(market);
            }
        }
        return list;
    }

    /** The average price of the token's ads in the currency, and the thresholds of the price warning. */
    private synchronized JsonObject marketConfig(String currency, String token) {
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for (JsonObject ad : ads.values()) {
            if (ad.get("currency").getAsString().equals(currency) && ad.get("token_type").getAsString().equals(token)) {
                sum = sum.add(ad.get("price").getAsBigDecimal());
                n++;
            }
        }
        if (n == 0) throw new Exchange.Failure(404, 40401, "No such OTC market");
        JsonObject config = new JsonObject();
        config.addProperty("avg_price", sum.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP).toPlainString());
        config.addProperty("buy_threshold", "0.05");
        config.addProperty("sell_threshold", "0.05");
        return config;
    }

    private synchronized JsonArray accounts(String user) {
        JsonArray list = new JsonArray();
        for (String symbol : balances.get(user).keySet()) list.add(account(user, symbol));
        return list;
    }

    /** An OTC account in the shape of the exchange's accounts. */
    private synchronized JsonObject account(String user, String symbol) {
        BigDecimal[] b = balances.get(user).get(symbol);
        JsonObject a = exchange.account(user, symbol).deepCopy();
        a.addProperty("id", user + "-otc-" + symbol);
        a.addProperty("balance", b[0].add(b[1]).toPlainString());
        a.addProperty("locked_balance", b[1].toPlainString());
        return a;
    }

    private synchronized JsonObject payment(String user, String id) {
        for (JsonObject p : payments.get(user)) {
            if (p.get("id").getAsString().equals(id)) return p;
        }
        throw new Exchange.Failure(404, 40404, "No such payment account");
    }

    private synchronized JsonObject savePayment(AccountDesk accounts, String user, String id, JsonObject in) {
        String method = Exchange.str(in, "method"), account = Exchange.str(in, "account");
        if (account.isEmpty()) throw new Exchange.Failure(422, 30000, "Invalid payment account");
        accounts.checkTwoFa(exchange.users.get(user), in);
        JsonObject p = id == null ? new JsonObject() : payment(user, id);
        if (id == null) {
            p.addProperty("id", String.valueOf(nextPaymentId++));
            p.addProperty("is_enabled", true);
            payments.get(user).add(p);
        }
        p.addProperty("method", method);
        p.addProperty("account", account);
        p.add("account_name", in.get("account_name"));
        p.add("bank", in.get("bank"));
        p.add("bank_ext", in.get("bank_ext"));
        p.add("picture_url", in.get("picture_path"));
        p.add("tax_num", in.get("tax_num"));
        return p;
    }

    /** The online ads of a token (any for "ALL"), type and currency, those of one party (cid) or taking one payment method when given. */
    private synchronized JsonObject adList(String token, String type, String currency, String payment, String cid) {
        JsonArray list = new JsonArray();
        for (JsonObject ad : ads.values()) {
            if (token != null && !token.isEmpty() && !token.equals("ALL") && !token.equals(ad.get("token_type").getAsString())) continue;
            if (cid != null && !cid.isEmpty() && !cid.equals(ad.get("cid").getAsString())) continue;
            if (payment != null && !payment.isEmpty() && !("%" + ad.get("payment").getAsString()).contains("%" + payment + "-")) continue;
            if (type != null && !type.isEmpty() && !type.equals(ad.get("type").getAsString())) continue;
            if (currency != null && !currency.isEmpty() && !currency.equals(ad.get("currency").getAsString())) continue;
            if (ad.has("status") && ad.get("status").getAsInt() != ONLINE) continue;
            list.add(ad(ad));
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    private JsonObject ad(JsonObject seed) {
        JsonObject ad = seed.deepCopy();
        ad.remove("type");
        String cid = seed.get("cid").getAsString();
        ad.addProperty("user_name", (merchants.containsKey(cid) ? merchants.get(cid) : exchange.users.get(cid)).get("name").getAsString());
        ad.addProperty("currency_precision", 2);
        ad.addProperty("token_precision", 6);
        // the merchant's record as its page reads it: its done orders, and the share of its orders done as a fraction
        JsonObject trades = tradeSummary(cid);
        ad.addProperty("month_rate", new BigDecimal(trades.get("finish_rate").getAsString().replace("%", "")).movePointLeft(2).toPlainString());
        ad.add("total_times", trades.get("trade_times"));
        ad.addProperty("show_bm", "0");
        ad.addProperty("created_time", now());
        ad.addProperty("updated_time", now());
        return ad;
    }

    private synchronized JsonObject assets(String user) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, BigDecimal[]> e : balances.get(user).entrySet()) {
            JsonObject spot = exchange.account(user, e.getKey()), a = new JsonObject();
            a.addProperty("name", e.getKey());
            a.addProperty("icon", "");
            a.addProperty("otc_available", e.getValue()[0].toPlainString());
            a.addProperty("otc_locked", e.getValue()[1].toPlainString());
            a.add("xn_available", spot.get("balance"));
            a.add("xn_locked", spot.get("locked_balance"));
            result.add(e.getKey(), a);
        }
        return result;
    }

    /** An order against an ad of the given type: "sell" ads are bought from, "buy" ads sold to. */
    private synchronized JsonObject create(String user, JsonObject in, String adType) {
        JsonObject ad = ads.get(Exchange.str(in, "ads_id"));
        if (ad == null || !ad.get("type").getAsString().equals(adType)) throw new Exchange.Failure(404, 4001, "No such ad");
        if (ad.get("cid").getAsString().equals(user)) throw new Exchange.Failure(422, 4010, "Can not trade with yourself");
        BigDecimal amount = Exchange.num(in, "token_amount");
        BigDecimal price = ad.get("price").getAsBigDecimal(), cash = amount.multiply(price);
        if (amount.signum() <= 0 || amount.compareTo(ad.get("remain_amount").getAsBigDecimal()) > 0) {
            throw new Exchange.Failure(422, 4002, "Amount out of the ad's range");
        }
        if (cash.compareTo(ad.get("min_pay").getAsBigDecimal()) < 0) throw new Exchange.Failure(422, 4003, "Below the ad's minimum");
        String symbol = ad.get("token_type").getAsString();
        boolean buying = adType.equals("sell");
        JsonArray paymentAccounts = buying ? merchantPayments(ad) : userPayments(user);
        if (paymentAccounts.size() == 0) throw new Exchange.Failure(422, 300036, "No payment account to receive the payment");
        if (!buying) lock(user, symbol, amount);
        ad.addProperty("remain_amount", ad.get("remain_amount").getAsBigDecimal().subtract(amount).toPlainString());
        JsonObject o = new JsonObject();
        o.addProperty("order_serial", "OTC" + (orders.size() + 1001));
        o.addProperty("ads_id", ad.get("id").getAsString());
        o.addProperty("user", user);
        o.addProperty("created_at", now());
        o.addProperty("updated_at", now());
        o.add("currency", ad.get("currency"));
        o.add("token_type", ad.get("token_type"));
        o.addProperty("price", price.toPlainString());
        o.addProperty("token_amount", amount.toPlainString());
        o.addProperty("total_price", cash.toPlainString());
        o.addProperty("status", PROCESS);
        o.addProperty("paid", buying ? UNPAID : PAID);
        o.addProperty("ads_type", buying ? 2 : 1);
        o.addProperty("buyer_cid", buying ? user : ad.get("cid").getAsString());
        o.addProperty("seller_cid", buying ? ad.get("cid").getAsString() : user);
        o.addProperty("bu", in.has("business_unit") ? in.get("business_unit").getAsInt() : 1);   // 1 NORMAL, 2 LIGHTNING
        o.addProperty("refer_code", String.valueOf(orders.size() + 100001));
        o.addProperty("pre_pay_account_id", prePayAccount(in, paymentAccounts));
        // the merchant pays a sell order at once, to the account picked or the user's first
        if (!buying) o.addProperty("pay_account_id", o.get("pre_pay_account_id").getAsString().isEmpty()
                ? paymentAccounts.get(0).getAsJsonObject().get("id").getAsString() : o.get("pre_pay_account_id").getAsString());
        o.add("payment_accounts", paymentAccounts);
        JsonObject merchant = merchants.get(ad.get("cid").getAsString()), self = new JsonObject();
        self.add("name", exchange.users.get(user).get("name"));
        self.add("nickname", exchange.users.get(user).get("name"));
        JsonObject other = new JsonObject();
        other.add("name", merchant.get("name"));
        other.add("nickname", merchant.get("nickname"));
        o.add("buyer_info", buying ? self : other);
        o.add("seller_info", buying ? other : self);
        orders.add(o);
        return view(o);
    }

    private void lock(String user, String symbol, BigDecimal amount) {
        BigDecimal[] b = balances.get(user).get(symbol);
        if (b[0].compareTo(amount) < 0) throw new Exchange.Failure(422, 4004, "Insufficient OTC balance");
        b[0] = b[0].subtract(amount);
        b[1] = b[1].add(amount);
    }

    private JsonObject order(String user, String serial) {
        for (JsonObject o : orders) {
            if (o.get("order_serial").getAsString().equals(serial) && o.get("user").getAsString().equals(user)) return o;
        }
        throw new Exchange.Failure(404, 4005, "No such order");
    }

    private synchronized JsonObject search(String user, int status) {
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject o = orders.get(i);
            if (!o.get("user").getAsString().equals(user) || (status != 0 && o.get("status").getAsInt() != status)) continue;
            // the list names the counterparty only: the seller of a bought order, the buyer of a sold one
            JsonObject v = view(o);
            boolean bought = o.get("buyer_cid").getAsString().equals(user);
            v.add(bought ? "seller" : "buyer", o.get(bought ? "seller_info" : "buyer_info"));
            list.add(v);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    /** The buyer marks the order paid; the stand-in merchant then releases the tokens. */
    private synchronized JsonObject paid(String user, String serial, String paymentId) {
        JsonObject o = open(user, serial);
        if (!o.get("buyer_cid").getAsString().equals(user)) throw new Exchange.Failure(422, 4006, "Only the buyer pays");
        boolean known = false;
        for (JsonElement p : o.getAsJsonArray("payment_accounts")) known |= p.getAsJsonObject().get("id").getAsString().equals(paymentId);
        if (!known) throw new Exchange.Failure(422, 4009, "Not a payment account of the order");
        o.addProperty("pay_account_id", paymentId);
        o.addProperty("paid", PAID);
        BigDecimal[] b = balances.get(user).get(o.get("token_type").getAsString());
        b[0] = b[0].add(o.get("token_amount").getAsBigDecimal());
        o.addProperty("status", DONE);
        o.addProperty("updated_at", now());
        return view(o);
    }

    /** A complaint about a paid open order, appealing until the exchange decides; the order shows it as its "explain". */
    private synchronized JsonObject complain(String user, JsonObject in) {
        JsonObject o = open(user, Exchange.str(in, "order_serial"));
        if (o.get("paid").getAsInt() != PAID) throw new Exchange.Failure(422, 4012, "Only a paid order can be complained about");
        if (o.has("explain")) throw new Exchange.Failure(422, 4013, "The order is complained about already");
        JsonObject explain = new JsonObject();
        explain.add("reason_id", in.get("reason_id"));
        explain.addProperty("detail", in.has("detail") ? Exchange.str(in, "detail") : "");
        explain.addProperty("status", 1);
        o.add("explain", explain);
        return new JsonObject();
    }

    /** The seller releases the tokens of a sell order to the merchant. */
    private synchronized void release(String user, String serial) {
        JsonObject o = open(user, serial);
        if (!o.get("seller_cid").getAsString().equals(user)) throw new Exchange.Failure(422, 4007, "Only the seller releases");
        BigDecimal[] b = balances.get(user).get(o.get("token_type").getAsString());
        b[1] = b[1].subtract(o.get("token_amount").getAsBigDecimal());
        o.addProperty("status", DONE);
        o.addProperty("updated_at", now());
    }

    private synchronized void cancel(String user, String serial) {
        JsonObject o = open(user, serial);
        BigDecimal amount = o.get("token_amount").getAsBigDecimal();
        JsonObject ad = ads.get(o.get("ads_id").getAsString());
        ad.addProperty("remain_amount", ad.get("remain_amount").getAsBigDecimal().add(amount).toPlainString());
        if (o.get("seller_cid").getAsString().equals(user)) {
            BigDecimal[] b = balances.get(user).get(o.get("token_type").getAsString());
            b[1] = b[1].subtract(amount);
            b[0] = b[0].add(amount);
        }
        o.addProperty("status", CANCELLED);
        o.addProperty("updated_at", now());
    }

    private JsonObject open(String user, String serial) {
        JsonObject o = order(user, serial);
        if (o.get("status").getAsInt() != PROCESS) throw new Exchange.Failure(422, 4008, "Order is closed");
        return o;
    }

    /**
     * The payment account chosen up front (one-click trade): a buyer names the method it pays
     * with, a seller the account it is paid to; "" when none was chosen.
     */
    private static String prePayAccount(JsonObject in, JsonArray paymentAccounts) {
        for (JsonElement e : paymentAccounts) {
            JsonObject p = e.getAsJsonObject();
            if (in.has("pre_payment_method") && p.get("payment_method_id").getAsInt() == in.get("pre_payment_method").getAsInt()) return p.get("id").getAsString();
            if (in.has("pre_pay_account_id") && p.get("id").getAsString().equals(in.get("pre_pay_account_id").getAsString())) return p.get("id").getAsString();
        }
        return "";
    }

    /** The merchant's enabled payment accounts an ad names ("type-id%type-id"), in the order's shape. */
    private JsonArray merchantPayments(JsonObject ad) {
        JsonArray list = new JsonArray();
        JsonArray own = userPayments(ad.get("cid").getAsString());
        for (String entry : ad.get("payment").getAsString().split("%")) {
            String id = entry.substring(entry.indexOf('-') + 1);
            for (JsonElement p : own) {
                if (p.getAsJsonObject().get("id").getAsString().equals(id)) list.add(p);
            }
        }
        return list;
    }

    /** The user's enabled payment accounts, in the order's shape, for the buyer to pay to. */
    private JsonArray userPayments(String user) {
        JsonArray list = new JsonArray();
        String[] methods = {"BANK_CARD", "ALIPAY", "WECHAT", "PIX"};
        for (JsonObject p : payments.get(user)) {
            if (!p.get("is_enabled").getAsBoolean()) continue;
            JsonObject a = new JsonObject(), extra = new JsonObject();
            a.add("id", p.get("id"));
            a.addProperty("payment_method_id", java.util.Arrays.asList(methods).indexOf(p.get("method").getAsString()) + 1);
            a.add("account_id", p.get("account"));
            extra.add("accountname", p.get("account_name"));
            extra.add("bank", p.get("bank"));
            extra.add("bankext", p.get("bank_ext"));
            a.add("extra_info", extra);
            a.add("picture", p.get("picture_url"));
            a.add("tax_num", p.get("tax_num"));
            list.add(a);
        }
        return list;
    }

    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("user");
        JsonObject info = new JsonObject();
        info.add("remark", ads.get(o.get("ads_id").getAsString()).get("remark"));
        v.add("ads_info", info);
        v.addProperty("show_refer", 0);
        return v;
    }

    /**
     * The transfers between the OTC account and the spot account, and between the spot and the coffer
     * account (uc/v2/me/transfers); the balances are served with the OTC routes.
     */
    void walletRoutes(ExchangeServer s) {
        s.on("POST", "uc/v2/me/transfers", (r, m, b) -> {
            try {
                transfer(s.user(r), b);
            } catch (Exchange.Failure f) {
                // a short balance, each direction, reads 42213 here, as the transfer screens take it
                throw f.code == 30001 ? new Exchange.Failure(f.status, 42213, f.getMessage()) : f;
            }
            return new JsonObject();
        });
    }

    /** Moves funds between the spot and the OTC (or the coffer) account, both ways; the transfer is listed with the user's. */
    private void transfer(String user, JsonObject in) {
        String symbol = exchange.symbolOf(Exchange.str(in, "asset_uuid"));
        BigDecimal amount = Exchange.num(in, "amount");
        String direction = Exchange.str(in, "direction");
        if (amount.signum() <= 0) throw new Exchange.Failure(422, 30002, "Invalid amount");
        if (direction.matches("EXCHANGE_TO_COFFER|COFFER_TO_EXCHANGE")) {
            // the move between those two accounts of the wallet's own transfer (uc/v3/me/transfers)
            String[] accounts = direction.replace("EXCHANGE", "SPOT").split("_TO_");
            JsonObject between = in.deepCopy();
            between.addProperty("from_account_type", accounts[0]);
            between.addProperty("to_account_type", accounts[1]);
            exchange.transfer(user, between);
            return;
        }
        synchronized (this) {
            synchronized (exchange) {
                BigDecimal[] otc = balances.get(user).get(symbol);
                if (direction.equals("EXCHANGE_TO_OTC")) {
                    exchange.move(user, symbol, amount.negate(), BigDecimal.ZERO);
                    exchange.entry(user, symbol, amount.negate(), "TRANSFEROUT");
                    otc[0] = otc[0].add(amount);
                } else if (direction.equals("OTC_TO_EXCHANGE")) {
                    if (otc[0].compareTo(amount) < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
                    otc[0] = otc[0].subtract(amount);
                    exchange.move(user, symbol, amount, BigDecimal.ZERO);
                    exchange.entry(user, symbol, amount, "TRANSFERIN");
                } else {
                    throw new Exchange.Failure(422, 30000, "Invalid direction");
                }
                JsonObject t = new JsonObject();
                t.add("asset", exchange.asset(symbol));
                t.addProperty("direction", direction);
                t.addProperty("from_account_type", direction.equals("EXCHANGE_TO_OTC") ? "SPOT" : "OTC");
                t.addProperty("to_account_type", direction.equals("EXCHANGE_TO_OTC") ? "OTC" : "SPOT");
                t.addProperty(direction.equals("EXCHANGE_TO_OTC") ? "to_balance" : "from_balance", otc[0].add(otc[1]).toPlainString());
                t.addProperty("amount", amount.toPlainString());
                t.addProperty("transfered_at", Exchange.now());
                t.addProperty("user", user);
                exchange.transfers.add(t);
            }
        }
    }
}
