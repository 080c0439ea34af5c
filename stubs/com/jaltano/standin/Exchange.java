/*
 * Stand-in for the exchange's servers, which can't be had here: a small in-memory exchange,
 * seeded from stubs/standin/exchange.json, that ExchangeServer serves over HTTP and web sockets.
 * It keeps assets, markets with tickers, candles and depth, users with balances and sessions,
 * orders, price alerts, deposits, withdrawals and transfers; what a request writes changes it.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Exchange {

    /** An error a request ends in: the HTTP status and the API's error code and message. */
    public static class Failure extends RuntimeException {
        public final int status;
        public final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Told of every change that a socket subscriber may want: "ticker", "orders", "accounts". */
    public interface Listener {
        void changed(String what, String userId, String pairUuid);
    }

    final Map<String, JsonObject> assets = new LinkedHashMap<>();      // by symbol
    final Map<String, JsonObject> pairs = new LinkedHashMap<>();       // by uuid
    final Map<String, JsonObject> users = new LinkedHashMap<>();       // by id
    final Map<String, String> sessions = new LinkedHashMap<>();        // token -> user id
    final Map<String, Map<String, BigDecimal[]>> balances = new LinkedHashMap<>(); // user -> symbol -> {available, locked}
    final List<JsonObject> orders = new ArrayList<>();
    final List<JsonObject> trades = new ArrayList<>();
    final List<JsonObject> alerts = new ArrayList<>();
    /** user -> favourite pair uuids, first on top */
    private final Map<String, List<String>> favourites = new LinkedHashMap<>();
    /** the last alert id given: ids stay unique after a delete */
    private int alertIds;
    final List<JsonObject> withdrawals = new ArrayList<>();
    /** withdrawals created before their confirmation (is_pre_creation), by id */
    final Map<String, JsonObject> preCreated = new LinkedHashMap<>();
    /** the users' whitelisted withdrawal addresses */
    final List<JsonObject> whitelist = new ArrayList<>();
    final List<JsonObject> deposits = new ArrayList<>();
    final List<JsonObject> transfers = new ArrayList<>();
    /** savings (cf) investments, seeded with the users */
    final List<JsonObject> investments = new ArrayList<>();
    /** the spot accounts' ledger: each change of a balance but order locks, oldest first */
    final List<JsonObject> ledger = new ArrayList<>();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** the margin accounts, which margin orders lock and settle */
    MarginDesk margin;

    /**
     * A kind of account of the users' (SPOT here; OTC, MARGIN, CONTRACT, FUND and COFFER added by the
     * desks that keep them), as a transfer (uc/v3/me/transfers) takes from one and credits another.
     */
    public interface Book {
        /** Adds delta (a negative one not past the free funds) to the user's account of the asset, in the margin market given; returns the balance left. */
        BigDecimal move(String userId, String symbol, String marketUuid, BigDecimal delta);

        /** The user's free and locked funds of the asset there (in every margin market when marketUuid is null). */
        BigDecimal[] balance(String userId, String symbol, String marketUuid);
    }

    final Map<String, Book> books = new LinkedHashMap<>();

    public static Exchange seeded() {
        InputStream in = Exchange.class.getResourceAsStream("/standin/exchange.json");
        if (in == null) throw new IllegalStateException("standin/exchange.json is not on the class path");
        return new Exchange(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** the seed data, for the desks that keep their own part of it (OtcDesk) */
    final JsonObject seed;

    public Exchange(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("assets")) {
            JsonObject a = e.getAsJsonObject();
            assets.put(a.get("symbol").getAsString(), a);
        }
        for (JsonElement e : seed.getAsJsonArray("pairs")) {
            JsonObject p = e.getAsJsonObject();
            pairs.put(p.get("uuid").getAsString(), p);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String id = u.get("id").getAsString();
            users.put(id, u);
            Map<String, BigDecimal[]> own = new LinkedHashMap<>();
            for (String symbol : assets.keySet()) {
                JsonElement b = u.getAsJsonObject("balances").get(symbol);
                own.put(symbol, new BigDecimal[]{b == null ? BigDecimal.ZERO : new BigDecimal(b.getAsString()), BigDecimal.ZERO});
            }
            balances.put(id, own);
            if (u.has("investments")) {
                for (JsonElement i : u.getAsJsonArray("investments")) {
                    JsonObject investment = i.getAsJsonObject().deepCopy();
                    String symbol = investment.get("asset").getAsString();
                    JsonObject a = asset(symbol), logo = new JsonObject();
                    logo.addProperty("white", "");
                    logo.addProperty("default", "");
                    a.add("logo", logo);
                    investment.addProperty("id", investments.size() + 1);
                    investment.add("asset", a);
                    investment.addProperty("user", id);
                    investments.add(investment);
                }
            }
            if (u.has("whitelist")) {
                for (JsonElement w : u.getAsJsonArray("whitelist")) {
                    JsonObject given = w.getAsJsonObject(), address = new JsonObject();
                    String symbol = given.get("asset").getAsString();
                    address.addProperty("id", "w" + (whitelist.size() + 1));
                    address.addProperty("customer_id", id);
                    address.add("asset_uuid", assets.get(symbol).get("uuid"));
                    address.add("tag", given.get("tag"));
                    address.add("address", given.get("address"));
                    address.addProperty("memo", "");
                    address.addProperty("gateway_name", symbol);
                    address.addProperty("created_at", "2026-11-01T00:00:00Z");
                    address.addProperty("user", id);
                    whitelist.add(address);
                }
            }
            if (u.has("deposits")) {
                for (JsonElement d : u.getAsJsonArray("deposits")) {
                    JsonObject given = d.getAsJsonObject(), deposit = new JsonObject();
                    String symbol = given.get("asset").getAsString();
                    deposit.addProperty("id", "d" + (deposits.size() + 1));
                    deposit.add("asset", asset(symbol));
                    deposit.add("amount", given.get("amount"));
                    deposit.add("txid", given.get("txid"));
                    deposit.add("state", given.get("state"));
                    deposit.addProperty("confirms", 12);
                    deposit.addProperty("kind", "DEFAULT");
                    deposit.addProperty("is_internal", false);
                    deposit.addProperty("target_account", "SPOT");
                    deposit.add("inserted_at", given.get("inserted_at"));
                    deposit.addProperty("user", id);
                    deposits.add(deposit);
                    entry(id, symbol, new BigDecimal(given.get("amount").getAsString()), "DEPOSIT");
                }
            }
        }
        books.put("SPOT", new Book() {
            public BigDecimal move(String userId, String symbol, String marketUuid, BigDecimal delta) {
                synchronized (Exchange.this) {
                    Exchange.this.move(userId, symbol, delta, BigDecimal.ZERO);
                    entry(userId, symbol, delta, delta.signum() < 0 ? "TRANSFEROUT" : "TRANSFERIN");
                    BigDecimal[] b = balances.get(userId).get(symbol);
                    return b[0].add(b[1]);
                }
            }

            public BigDecimal[] balance(String userId, String symbol, String marketUuid) {
                synchronized (Exchange.this) {
                    return balances.get(userId).get(symbol).clone();
                }
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    void tell(String what, String userId, String pairUuid) {
        for (Listener l : listeners) l.changed(what, userId, pairUuid);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---- sessions -------------------------------------------------------------------------

    /**
     * Checks identity (e-mail or mobile) and password; returns a new bearer token, shaped as the
     * app reads it: three dot-separated parts, the middle one Base64 JSON with the user id and
     * the expiry in seconds.
     */
    public synchronized String login(String identity, String password) {
        for (JsonObject u : users.values()) {
            boolean who = identity != null && (identity.equalsIgnoreCase(u.get("email").getAsString())
                    || u.has("mobile") && identity.equals(u.get("mobile").getAsString()));
            if (who && u.get("password").getAsString().equals(password)) {
                JsonObject claims = new JsonObject();
                claims.add("id", u.get("id"));
                claims.addProperty("exp", System.currentTimeMillis() / 1000 + 24 * 3600);
                java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
                String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                        + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                        + UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, u.get("id").getAsString());
                return token;
            }
        }
        throw new Failure(401, 10001, "Wrong account or password");
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** The user a bearer token belongs to; 401 without a valid one. */
    public synchronized String userOf(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String user = token == null ? null : sessions.get(token);
        if (user == null) throw new Failure(401, 10002, "Unauthorized");
        return user;
    }

    public JsonObject profile(String userId) {
        JsonObject u = users.get(userId), p = new JsonObject();
        p.addProperty("id", userId);
        p.add("email", u.get("email"));
        p.add("mobile", u.get("mobile"));
        p.add("name", u.get("name"));
        if (u.has("locale")) p.add("locale", u.get("locale"));
        p.addProperty("security_level", 2);
        p.addProperty("asset_pin_enabled", u.has("asset_pin"));
        p.addProperty("is_otp_enabled", u.has("otp_secret"));
        p.addProperty("trade_verify_pin_interval", "ALWAYS");
        if (u.has("kyc_state")) p.add("kyc_state", u.get("kyc_state"));
        if (u.has("is_withdraw_only")) p.add("is_withdraw_only", u.get("is_withdraw_only"));
        if (u.has("contract_agreement_status")) p.add("contract_agreement_status", u.get("contract_agreement_status"));
        if (u.has("leverage_agreement_status")) p.add("leverage_agreement_status", u.get("leverage_agreement_status"));
        if (u.has("is_agreed_amm")) p.add("is_agreed_amm", u.get("is_agreed_amm"));
        return p;
    }

    /** Changes the profile fields the app edits (name, locale); the others stay as they are. */
    public synchronized JsonObject updateProfile(String userId, JsonObject changes) {
        for (String field : new String[]{"name", "locale"}) {
            if (changes.has(field) && !changes.get(field).isJsonNull()) users.get(userId).add(field, changes.get(field));
        }
        return profile(userId);
    }

    /** The user's VIP score and tier. */
    public synchronized JsonElement vipLevel(String userId) {
        return users.get(userId).get("vip").deepCopy();
    }

    // ---- assets and markets ---------------------------------------------------------------

    JsonObject asset(String symbol) {
        JsonObject a = assets.get(symbol).deepCopy();
        a.addProperty("is_fiat", false);
        a.addProperty("is_memo_required", false);
        a.addProperty("is_stub", false);
        JsonObject logo = new JsonObject();
        logo.addProperty("default", "");
        logo.addProperty("white", "");
        a.add("logo", logo);
        // one chain per asset, named after it, open both ways
        JsonObject g = new JsonObject();
        g.add("gateway_name", a.get("symbol"));
        g.add("display_name", a.get("symbol"));
        g.addProperty("guid", "g-" + a.get("uuid").getAsString());
        g.addProperty("is_deposit_enabled", true);
        g.addProperty("is_withdrawal_enabled", true);
        g.addProperty("is_memo_required", false);
        g.add("withdrawal_fee", a.get("withdrawal_fee"));
        g.add("min_withdrawal_amount", a.get("withdrawal_fee"));
        g.addProperty("min_internal_withdrawal_amount", "0");
        g.addProperty("min_deposit_amount", "0");
        g.add("scale", a.get("scale"));
        g.add("withdrawal_scale", a.get("scale"));
        JsonArray gateways = new JsonArray();
        gateways.add(g);
        a.add("binding_gateways", gateways);
        return a;
    }

    /** The info service's page of a coin (by symbol): its seed's "info" with its symbol and name. */
    public JsonObject coinInfo(String symbol) {
        JsonObject a = assets.get(symbol);
        if (a == null || !a.has("info")) throw new Failure(404, 40400, "No such coin");
        JsonObject info = a.getAsJsonObject("info").deepCopy();
        info.add("symbol", a.get("symbol"));
        info.add("full_name_en", a.get("name"));
        return info;
    }

    /**
     * Which assets each kind of account holds, for transfers: spot, OTC, fund and coffer all, contract
     * its cash (USDT), margin those of the margin markets, the Mixin wallet all (bound by their uuid).
     */
    public JsonObject assetAccounts() {
        JsonObject result = new JsonObject();
        for (String account : new String[]{"spot", "otc", "contract", "fund", "coffer", "margin", "mixin"}) {
            JsonArray list = new JsonArray();
            for (String symbol : assets.keySet()) {
                if (account.equals("contract") && !symbol.equals("USDT")
                        || account.equals("margin") && !marginAsset(symbol)) continue;
                JsonObject a = asset(symbol), e = new JsonObject();
                e.addProperty("symbol", symbol);
                e.add("id", a.get("uuid"));
                e.add("guid", a.get("uuid"));
                e.addProperty("is_transfer_in_enabled", true);
                e.addProperty("is_transfer_out_enabled", true);
                e.add("logo", a.get("logo"));
                list.add(e);
            }
            result.add(account, list);
        }
        return result;
    }

    boolean marginAsset(String symbol) {
        for (JsonElement name : seed.getAsJsonObject("margin").getAsJsonArray("pairs")) {
            if (java.util.Arrays.asList(name.getAsString().split("-")).contains(symbol)) return true;
        }
        return false;
    }

    /** The user's deposit address on the asset's one chain. */
    public JsonArray addresses(String userId, String symbolOrUuid) {
        String symbol = symbolOf(symbolOrUuid);
        JsonObject a = new JsonObject();
        a.addProperty("id", userId + "-" + symbol + "-address");
        a.addProperty("chain", symbol);
        a.addProperty("gateway_name", symbol);
        a.addProperty("value", symbol.toLowerCase(Locale.US) + "1standin" + userId);
        a.addProperty("memo", "");
        JsonArray list = new JsonArray();
        list.add(a);
        return list;
    }

    /** What an amount of an asset is worth in BTC at the last prices of its BTC market. */
    public synchronized BigDecimal inBtc(String symbol, BigDecimal amount) {
        if (symbol.equals("BTC")) return amount;
        for (JsonObject p : pairs.values()) {
            BigDecimal price = new BigDecimal(p.get("price").getAsString());
            if (p.get("base").getAsString().equals(symbol) && p.get("quote").getAsString().equals("BTC")) {
                return amount.multiply(price);
            }
            if (p.get("base").getAsString().equals("BTC") && p.get("quote").getAsString().equals(symbol)) {
                return amount.divide(price, 8, RoundingMode.DOWN);
            }
        }
        return BigDecimal.ZERO;
    }

    public JsonArray assetList() {
        JsonArray list = new JsonArray();
        for (String symbol : assets.keySet()) list.add(asset(symbol));
        return list;
    }

    JsonObject pairSeed(String uuid) {
        JsonObject p = pairs.get(uuid);
        if (p == null) {
            for (JsonObject q : pairs.values()) if (q.get("name").getAsString().equals(uuid)) return q;
            throw new Failure(404, 40400, "No such asset pair");
        }
        return p;
    }

    public synchronized JsonObject ticker(String uuid) {
        JsonObject p = pairSeed(uuid), t = new JsonObject();
        BigDecimal price = new BigDecimal(p.get("price").getAsString()), open = new BigDecimal(p.get("open").getAsString());
        t.addProperty("asset_pair_uuid", p.get("uuid").getAsString());
        t.addProperty("open", open.toPlainString());
        t.addProperty("close", price.toPlainString());
        t.addProperty("high", price.max(open).toPlainString());
        t.addProperty("low", price.min(open).toPlainString());
        t.addProperty("volume", p.get("volume").getAsString());
        t.addProperty("daily_change_perc", price.subtract(open).multiply(BigDecimal.valueOf(100))
                .divide(open, 2, RoundingMode.HALF_UP).toPlainString());
        return t;
    }

    public synchronized JsonObject pair(String uuid) {
        JsonObject s = pairSeed(uuid), p = new JsonObject();
        p.add("uuid", s.get("uuid"));
        p.add("name", s.get("name"));
        p.add("base_scale", s.get("base_scale"));
        p.add("quote_scale", s.get("quote_scale"));
        p.add("base_asset_uuid", assets.get(s.get("base").getAsString()).get("uuid"));
        p.add("quote_asset_uuid", assets.get(s.get("quote").getAsString()).get("uuid"));
        p.addProperty("min_quote_value", "1");
        p.addProperty("max_quote_value", "10000000");
        p.add("ticker", ticker(uuid));
        JsonObject base = new JsonObject();
        base.add("symbol", s.get("base"));
        base.add("uuid", assets.get(s.get("base").getAsString()).get("uuid"));
        p.add("base_asset", base);
        JsonObject quote = new JsonObject();
        quote.add("symbol", s.get("quote"));
        quote.add("uuid", assets.get(s.get("quote").getAsString()).get("uuid"));
        p.add("quote_asset", quote);
        p.addProperty("mode", "NORMAL");
        p.addProperty("mark", "DEFAULT");
        return p;
    }

    public JsonArray pairList(String uuids) {
        JsonArray list = new JsonArray();
        for (String uuid : pairs.keySet()) {
            if (uuids == null || uuids.isEmpty() || uuids.contains(uuid)) list.add(pair(uuid));
        }
        return list;
    }

    /**
     * A market's trading rules as the stand-in's pairs set them: amounts and prices in steps of the
     * pair's scales, an order's total within its min_quote_value and max_quote_value (so an amount
     * or price reaches at most max_quote_value over the other's step).
     */
    public synchronized JsonObject tradingRules(String uuid) {
        JsonObject s = pairSeed(uuid), p = pair(uuid), r = new JsonObject();
        String base = s.get("base").getAsString(), quote = s.get("quote").getAsString();
        BigDecimal amount = BigDecimal.ONE.movePointLeft(s.get("base_scale").getAsInt()), price = BigDecimal.ONE.movePointLeft(s.get("quote_scale").getAsInt());
        BigDecimal maxTotal = p.get("max_quote_value").getAsBigDecimal();
        r.add("market_name", s.get("name"));
        rule(r, "min_quantity", amount, base);
        rule(r, "max_quantity", maxTotal.divide(price), base);
        rule(r, "min_price", price, quote);
        rule(r, "max_price", maxTotal.divide(amount), quote);
        rule(r, "min_trade_amount", amount, base);
        rule(r, "min_trade_total", p.get("min_quote_value").getAsBigDecimal(), quote);
        rule(r, "max_trade_total", maxTotal, quote);
        return r;
    }

    /** The rules of the markets in a trading zone (a quote asset, as markets() groups them), of one quote or all. */
    public synchronized JsonArray tradingRules(String zone, String quote) {
        JsonArray list = new JsonArray();
        for (JsonObject p : pairs.values()) {
            String q = p.get("quote").getAsString();
            if ((zone == null || zone.equals(q)) && (quote == null || quote.isEmpty() || quote.equals(q))) list.add(tradingRules(p.get("uuid").getAsString()));
        }
        return list;
    }

    private static void rule(JsonObject rules, String name, BigDecimal value, String unit) {
        rules.addProperty(name, value.stripTrailingZeros().toPlainString());
        rules.addProperty(name + "_unit", unit);
    }

    /** The user's fee rates on a market: the stand-in charges no fee on its fills (their maker_fee and taker_fee are 0). */
    public synchronized JsonObject tradingFee(String pairUuid) {
        pairSeed(pairUuid);
        JsonObject f = new JsonObject();
        f.addProperty("maker_fee_rate", 0);
        f.addProperty("taker_fee_rate", 0);
        return f;
    }

    /** Part of the exchange's published configuration (exchange.json's config), as the lego service serves it. */
    public JsonElement config(String name) {
        return seed.getAsJsonObject("config").get(name).deepCopy();
    }

    /** The latest app release the update check answers with (exchange.json's config.app_update). */
    public synchronized JsonObject appUpdate() {
        JsonObject o = new JsonObject();
        o.add("update_info", config("app_update"));
        return o;
    }

    /** Publishes a build as the latest app release; an unavailable one is withdrawn from use. */
    public synchronized void publishRelease(int build, String version, boolean available) {
        JsonObject update = seed.getAsJsonObject("config").getAsJsonObject("app_update");
        update.addProperty("build", build);
        update.addProperty("version", version);
        update.addProperty("is_available", available);
    }

    private volatile String systemStatus = "ok";

    /** The system status switch/v1/status reports: "ok", or e.g. "maintenance" while the exchange is down. */
    public String systemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(String status) {
        systemStatus = status;
    }

    private volatile int moduleSwitches = (1 << 13) - 1;

    /**
     * The module switches switch/v3/status reports: a binary digit for each of the 13 modules (alert, cf, cmc,
     * contract, info, lego, lty, mg, otc, pm, switch, uc, xn; the first the highest), 0 closed. All open at the start.
     */
    public int moduleSwitches() {
        return moduleSwitches;
    }

    public void setModuleSwitches(int switches) {
        moduleSwitches = switches;
    }

    /** The pairs promoted at a place in the app (MOBILE_HOT, MOBILE_FAVORITE). */
    public JsonArray promotedPairs(String location) {
        JsonArray list = new JsonArray();
        JsonArray ids = seed.getAsJsonObject("config").getAsJsonObject("promotion_asset_pairs").getAsJsonArray(location);
        if (ids == null) return list;
        for (JsonElement id : ids) {
            JsonObject record = new JsonObject();
            record.add("id", id);
            record.addProperty("business_type", "SPOT");
            list.add(record);
        }
        return list;
    }

    /** The price of one base in the quote: the pair's last price, its inverse, or through USDT (USD counts as USDT; a fiat at the seed's rate per USDT). */
    synchronized BigDecimal price(String base, String quote) {
        base = base.equals("USD") ? "USDT" : base;
        quote = quote.equals("USD") ? "USDT" : quote;
        if (base.equals(quote)) return BigDecimal.ONE;
        JsonElement perUsdt = seed.getAsJsonObject("cards").getAsJsonObject("fiats").get(quote);
        if (perUsdt != null) {
            BigDecimal usdt = price(base, "USDT");
            return usdt == null ? null : usdt.multiply(perUsdt.getAsBigDecimal());
        }
        for (JsonObject p : pairs.values()) {
            BigDecimal last = new BigDecimal(p.get("price").getAsString());
            if (p.get("base").getAsString().equals(base) && p.get("quote").getAsString().equals(quote)) return last;
            if (p.get("base").getAsString().equals(quote) && p.get("quote").getAsString().equals(base)) {
                return BigDecimal.ONE.divide(last, 12, RoundingMode.HALF_UP);
            }
        }
        if (!base.equals("USDT") && !quote.equals("USDT")) {
            BigDecimal viaBase = price(base, "USDT"), viaQuote = price("USDT", quote);
            if (viaBase != null && viaQuote != null) return viaBase.multiply(viaQuote);
        }
        return null;
    }

    /** Each base's price in the quote; bases without a market to price them by are left out. */
    public JsonArray prices(String quote, JsonArray bases) {
        JsonArray list = new JsonArray();
        for (JsonElement base : bases) {
            BigDecimal price = price(base.getAsString(), quote);
            if (price == null) continue;
            JsonObject entry = new JsonObject();
            entry.add("base_asset_symbol", base);
            entry.addProperty("price", price.stripTrailingZeros().toPlainString());
            list.add(entry);
        }
        return list;
    }

    /** Pairs by the value they traded in the quote's dollar price, largest first. */
    public synchronized JsonArray topAssets(int limit) {
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonObject p : pairs.values()) {
            BigDecimal quoteInUsd = price(p.get("quote").getAsString(), "USDT");
            if (quoteInUsd == null) continue;
            BigDecimal value = new BigDecimal(p.get("volume").getAsString())
                    .multiply(new BigDecimal(p.get("price").getAsString())).multiply(quoteInUsd);
            JsonObject entry = new JsonObject();
            entry.addProperty("fiat_volume", value.setScale(2, RoundingMode.HALF_UP).toPlainString());
            entry.add("max_volume_asset_pair", pair(p.get("uuid").getAsString()));
            ranked.add(entry);
        }
        ranked.sort((a, b) -> new BigDecimal(b.get("fiat_volume").getAsString())
                .compareTo(new BigDecimal(a.get("fiat_volume").getAsString())));
        JsonArray list = new JsonArray();
        for (JsonObject entry : ranked.subList(0, Math.min(limit <= 0 ? ranked.size() : limit, ranked.size()))) list.add(entry);
        return list;
    }

    /** Markets grouped by quote asset, as the market list shows them (Market has no serialized names). */
    public JsonArray markets() {
        Map<String, JsonArray> byQuote = new LinkedHashMap<>();
        for (JsonObject p : pairs.values()) {
            byQuote.computeIfAbsent(p.get("quote").getAsString(), q -> new JsonArray()).add(pair(p.get("uuid").getAsString()));
        }
        JsonArray list = new JsonArray();
        int index = 0;
        for (Map.Entry<String, JsonArray> e : byQuote.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("id", e.getKey());
            m.addProperty("index", index++);
            m.addProperty("title", e.getKey());
            m.add("asset_pairs", e.getValue());
            list.add(m);
        }
        return list;
    }

    /** Moves a market's last price; sockets push the new ticker. */
    public void setPrice(String uuid, String price) {
        synchronized (this) {
            pairSeed(uuid).addProperty("price", price);
        }
        tell("ticker", null, uuid);
    }

    /** The time (ms) the candles run up to; 0 for the clock's. */
    public volatile long candleTime;

    /** Candles walked from the open to the last price, one a period, oldest first. */
    public synchronized JsonArray candles(String uuid, int limit, long periodSeconds) {
        JsonObject p = pairSeed(uuid);
        BigDecimal open = new BigDecimal(p.get("open").getAsString()), close = new BigDecimal(p.get("price").getAsString());
        int n = Math.max(1, Math.min(limit <= 0 ? 100 : limit, 500));
        long end = (candleTime > 0 ? candleTime : System.currentTimeMillis()) / 1000 / periodSeconds * periodSeconds;
        JsonArray list = new JsonArray();
        BigDecimal step = close.subtract(open).divide(BigDecimal.valueOf(n), 8, RoundingMode.HALF_UP);
        for (int i = 0; i < n; i++) {
            BigDecimal o = open.add(step.multiply(BigDecimal.valueOf(i))), c = o.add(step);
            JsonObject k = new JsonObject();
            k.addProperty("open", o.toPlainString());
            k.addProperty("close", c.toPlainString());
            k.addProperty("high", o.max(c).multiply(new BigDecimal("1.002")).toPlainString());
            k.addProperty("low", o.min(c).multiply(new BigDecimal("0.998")).toPlainString());
            k.addProperty("volume", p.get("volume").getAsBigDecimal().divide(BigDecimal.valueOf(n), 4, RoundingMode.HALF_UP).toPlainString());
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            k.addProperty("time", f.format(new Date((end - (long) (n - 1 - i) * periodSeconds) * 1000)));
            list.add(k);
        }
        return list;
    }

    /** The book: open limit orders by price level, around the last price. */
    public synchronized JsonObject depth(String uuid, int limit) {
        JsonObject p = pairSeed(uuid);
        Map<BigDecimal, BigDecimal> bids = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        Map<BigDecimal, BigDecimal> asks = new java.util.TreeMap<>();
        BigDecimal price = new BigDecimal(p.get("price").getAsString());
        for (int i = 1; i <= 5; i++) {   // the market makers' standing levels
            BigDecimal d = price.multiply(BigDecimal.valueOf(i, 3));
            bids.merge(price.subtract(d), BigDecimal.valueOf(i), BigDecimal::add);
            asks.merge(price.add(d), BigDecimal.valueOf(i), BigDecimal::add);
        }
        for (JsonObject o : orders) {
            if (!o.get("state").getAsString().equals("PENDING") || !o.getAsJsonObject("asset_pair").get("uuid").getAsString().equals(p.get("uuid").getAsString())) continue;
            BigDecimal left = new BigDecimal(o.get("amount").getAsString()).subtract(new BigDecimal(o.get("filled_amount").getAsString()));
            (o.get("side").getAsString().equals("BID") ? bids : asks).merge(new BigDecimal(o.get("price").getAsString()), left, BigDecimal::add);
        }
        JsonObject d = new JsonObject();
        d.add("bids", levels(bids, limit));
        d.add("asks", levels(asks, limit));
        return d;
    }

    private static JsonArray levels(Map<BigDecimal, BigDecimal> book, int limit) {
        JsonArray list = new JsonArray();
        for (Map.Entry<BigDecimal, BigDecimal> e : book.entrySet()) {
            if (limit > 0 && list.size() >= limit) break;
            JsonObject l = new JsonObject();
            l.addProperty("price", e.getKey().stripTrailingZeros().toPlainString());
            l.addProperty("quantity", e.getValue().stripTrailingZeros().toPlainString());
            list.add(l);
        }
        return list;
    }

    public synchronized JsonArray trades(String uuid, int limit) {
        String pair = pairSeed(uuid).get("uuid").getAsString();
        JsonArray list = new JsonArray();
        for (int i = trades.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            if (trades.get(i).get("pair").getAsString().equals(pair)) list.add(view(trades.get(i)));
        }
        return list;
    }

    /** The user's fills, newest first, of one market or all (the user took every one of them). */
    public synchronized JsonArray myTrades(String userId, String pairUuid) {
        JsonArray list = new JsonArray();
        for (int i = trades.size() - 1; i >= 0; i--) {
            JsonObject t = trades.get(i);
            if (!t.has("user") || !t.get("user").getAsString().equals(userId)) continue;
            if (pairUuid != null && !t.get("pair").getAsString().equals(pairSeed(pairUuid).get("uuid").getAsString())) continue;
            JsonObject v = view(t);
            v.add("viewer_side", t.get("taker_side"));
            v.addProperty("maker_fee", "0");
            v.addProperty("taker_fee", "0");
            v.add("asset_pair", pair(t.get("pair").getAsString()));
            list.add(v);
        }
        return list;
    }

    // ---- accounts -------------------------------------------------------------------------

    public synchronized JsonArray accounts(String userId) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, BigDecimal[]> e : balances.get(userId).entrySet()) {
            list.add(account(userId, e.getKey()));
        }
        return list;
    }

    public synchronized JsonObject account(String userId, String symbolOrUuid) {
        String symbol = symbolOf(symbolOrUuid);
        BigDecimal[] b = balances.get(userId).get(symbol);
        JsonObject a = new JsonObject();
        a.addProperty("id", userId + "-" + symbol);
        a.addProperty("customer_id", userId);
        a.add("asset_uuid", assets.get(symbol).get("uuid"));
        a.add("asset", asset(symbol));
        a.addProperty("balance", b[0].toPlainString());
        a.addProperty("locked_balance", b[1].toPlainString());
        return a;
    }

    /**
     * What can leave the user's accounts of an asset: the free funds of the spot account and of
     * the fund account, each named for every asset (0 where it holds none).
     */
    public synchronized JsonObject transferable(String userId, String symbolOrUuid) {
        String symbol = symbolOf(symbolOrUuid);
        JsonObject result = new JsonObject();
        for (String[] kind : new String[][]{{"SPOT", "spot"}, {"FUND", "funding"}}) {
            BigDecimal[] b = books.containsKey(kind[0]) ? books.get(kind[0]).balance(userId, symbol, null) : null;
            if (b == null) continue;
            JsonObject account = new JsonObject();
            account.add("asset", asset(symbol));
            account.addProperty("transferable_amount", b[0].toPlainString());
            result.add(kind[1], account);
        }
        return result;
    }

    String symbolOf(String symbolOrUuid) {
        if (assets.containsKey(symbolOrUuid)) return symbolOrUuid;
        for (Map.Entry<String, JsonObject> e : assets.entrySet()) {
            if (e.getValue().get("uuid").getAsString().equals(symbolOrUuid)) return e.getKey();
        }
        throw new Failure(404, 40401, "No such asset");
    }

    /** Writes a change of the spot balance to the ledger, with the balance it leaves. */
    void entry(String userId, String symbol, BigDecimal delta, String kind) {
        BigDecimal[] b = balances.get(userId).get(symbol);
        JsonObject e = new JsonObject();
        e.addProperty("symbol", symbol);
        e.addProperty("delta_balance", delta.toPlainString());
        e.addProperty("balance", b[0].add(b[1]).toPlainString());
        e.addProperty("kind", kind);
        e.addProperty("time", now());
        e.addProperty("user", userId);
        ledger.add(e);
    }

    /** The user's ledger of one asset, newest first, of one kind unless kind is ALL or absent. */
    public synchronized JsonArray ledger(String userId, String symbolOrUuid, String kind) {
        String symbol = symbolOf(symbolOrUuid);
        JsonArray list = new JsonArray();
        for (JsonElement e : mine(ledger, userId)) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("symbol").getAsString().equals(symbol)) continue;
            if (kind != null && !kind.isEmpty() && !kind.equals("ALL") && !o.get("kind").getAsString().equals(kind)) continue;
            list.add(o);
        }
        return list;
    }

    void move(String userId, String symbol, BigDecimal available, BigDecimal locked) {
        BigDecimal[] b = balances.get(userId).get(symbol);
        if (b[0].add(available).signum() < 0 || b[1].add(locked).signum() < 0) {
            throw new Failure(422, 30001, "Insufficient balance");
        }
        b[0] = b[0].add(available);
        b[1] = b[1].add(locked);
    }

    /** Moves the funds of an order's account: the spot account, or its market's margin account (MarginDesk). */
    private void move(JsonObject order, String symbol, BigDecimal available, BigDecimal locked) {
        String userId = order.get("user").getAsString();
        if (order.get("bu").getAsString().equals("MARGIN")) margin.move(userId, order.getAsJsonObject("asset_pair").get("uuid").getAsString(), symbol, available, locked);
        else move(userId, symbol, available, locked);
    }

    // ---- orders ---------------------------------------------------------------------------

    /** Places an order: a limit order locks its funds and stays open, a market order fills at the last price. */
    public JsonObject placeOrder(String userId, JsonObject in) {
        JsonObject o;
        String pairUuid;
        synchronized (margin) {   // the margin desk's lock before this one, the order its requests take them in
        synchronized (this) {
            JsonObject p = pairSeed(str(in, "asset_pair_uuid"));
            pairUuid = p.get("uuid").getAsString();
            String side = str(in, "side"), type = in.has("type") ? str(in, "type") : "LIMIT";
            String base = p.get("base").getAsString(), quote = p.get("quote").getAsString();
            BigDecimal amount = num(in, "amount");
            BigDecimal price = "MARKET".equals(type) ? new BigDecimal(p.get("price").getAsString()) : num(in, "price");
            if (amount.signum() <= 0 || price.signum() <= 0) throw new Failure(422, 30002, "Invalid amount or price");
            if (!"BID".equals(side) && !"ASK".equals(side)) throw new Failure(422, 30003, "Invalid side");
            BigDecimal value = amount.multiply(price);
            o = new JsonObject();
            o.addProperty("id", String.valueOf(orders.size() + 1));
            o.addProperty("amount", amount.toPlainString());
            o.addProperty("price", price.toPlainString());
            o.addProperty("side", side);
            o.addProperty("type", type);
            o.addProperty("bu", in.has("bu") && str(in, "bu").equals("MARGIN") ? "MARGIN" : "SPOT");
            o.addProperty("inserted_at", now());
            o.addProperty("updated_at", now());
            o.add("asset_pair", pair(pairUuid));
            o.addProperty("user", userId);
            if ("MARKET".equals(type)) {
                // a market buy's amount is the quote total it spends, as the order lists read it
                boolean bid = "BID".equals(side);
                BigDecimal traded = bid ? amount.divide(price, p.get("base_scale").getAsInt(), RoundingMode.DOWN) : amount;
                BigDecimal quoteMoved = bid ? amount.negate() : value, baseMoved = bid ? traded : amount.negate();
                if (bid) {
                    move(o, quote, quoteMoved, BigDecimal.ZERO);
                    move(o, base, baseMoved, BigDecimal.ZERO);
                } else {
                    move(o, base, baseMoved, BigDecimal.ZERO);
                    move(o, quote, quoteMoved, BigDecimal.ZERO);
                }
                if (o.get("bu").getAsString().equals("SPOT")) {
                    entry(userId, quote, quoteMoved, "TRADE");
                    entry(userId, base, baseMoved, "TRADE");
                }
                o.addProperty("state", "FILLED");
                o.addProperty("filled_amount", amount.toPlainString());
                o.addProperty("avg_deal_price", price.toPlainString());
                JsonObject t = new JsonObject();
                t.addProperty("id", trades.size() + 1);
                t.addProperty("pair", pairUuid);
                t.addProperty("amount", traded.toPlainString());
                t.addProperty("price", price.toPlainString());
                t.addProperty("taker_side", side);
                t.addProperty("inserted_at", now());
                t.addProperty("user", userId);
                trades.add(t);
            } else {
                if ("BID".equals(side)) move(o, quote, value.negate(), value);
                else move(o, base, amount.negate(), amount);
                o.addProperty("state", "PENDING");
                o.addProperty("filled_amount", "0");
                o.addProperty("avg_deal_price", "0");
            }
            orders.add(o);
        }
        }
        tell("orders", userId, pairUuid);
        tell("accounts", userId, pairUuid);
        return view(o);
    }

    /** Cancels an open order of the user and gives its locked funds back. */
    public void cancelOrder(String userId, String id) {
        String pairUuid;
        synchronized (margin) {
        synchronized (this) {
            JsonObject o = null;
            for (JsonObject x : orders) if (x.get("id").getAsString().equals(id) && x.get("user").getAsString().equals(userId)) o = x;
            if (o == null) throw new Failure(404, 40402, "No such order");
            if (!o.get("state").getAsString().equals("PENDING")) throw new Failure(422, 30004, "Order is not open");
            JsonObject p = pairSeed(o.getAsJsonObject("asset_pair").get("uuid").getAsString());
            pairUuid = p.get("uuid").getAsString();
            BigDecimal left = new BigDecimal(o.get("amount").getAsString()).subtract(new BigDecimal(o.get("filled_amount").getAsString()));
            if (o.get("side").getAsString().equals("BID")) {
                BigDecimal value = left.multiply(new BigDecimal(o.get("price").getAsString()));
                move(o, p.get("quote").getAsString(), value, value.negate());
            } else {
                move(o, p.get("base").getAsString(), left, left.negate());
            }
            o.addProperty("state", "CANCELLED");
            o.addProperty("updated_at", now());
        }
        }
        tell("orders", userId, pairUuid);
        tell("accounts", userId, pairUuid);
    }

    public void cancelOrders(String userId, String pairUuid) {
        List<String> ids = new ArrayList<>();
        synchronized (this) {
            for (JsonObject o : orders) {
                if (o.get("user").getAsString().equals(userId) && o.get("state").getAsString().equals("PENDING")
                        && (pairUuid == null || o.getAsJsonObject("asset_pair").get("uuid").getAsString().equals(pairUuid))) {
                    ids.add(o.get("id").getAsString());
                }
            }
        }
        for (String id : ids) cancelOrder(userId, id);
    }

    /**
     * The user's orders, newest first, by market and state (PENDING, or OPENING = open; CLOSED = filled or cancelled),
     * of one business unit (SPOT or MARGIN) unless bu is absent.
     */
    public JsonArray orders(String userId, String pairUuid, String state, String bu, int limit) {
        return orders(userId, pairUuid, state, bu, limit, null);
    }

    /** As above, older than the order whose id is pageToken (an order's id is its place in the list, from 1). */
    public synchronized JsonArray orders(String userId, String pairUuid, String state, String bu, int limit, String pageToken) {
        JsonArray list = new JsonArray();
        int from = pageToken == null || pageToken.isEmpty() ? orders.size() : Integer.parseInt(pageToken) - 1;
        for (int i = from - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            JsonObject o = orders.get(i);
            if (!o.get("user").getAsString().equals(userId)) continue;
            if (pairUuid != null && !o.getAsJsonObject("asset_pair").get("uuid").getAsString().equals(pairUuid)) continue;
            if (bu != null && !bu.isEmpty() && !o.get("bu").getAsString().equals(bu)) continue;
            boolean open = o.get("state").getAsString().equals("PENDING");
            if (state != null && !(state.equals("OPENING") ? open : state.equals("CLOSED") ? !open : o.get("state").getAsString().equals(state))) continue;
            list.add(view(o));
        }
        return list;
    }

    private static JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("user");
        return v;
    }

    // ---- price alerts ---------------------------------------------------------------------

    public synchronized JsonObject addAlert(String userId, JsonObject in) {
        JsonObject p = pairSeed(str(in, "asset_pair_uuid")), a = new JsonObject();
        a.addProperty("id", String.valueOf(++alertIds));
        a.addProperty("customer_id", Integer.parseInt(userId.replaceAll("\\D", "")));   // the alert service numbers its customers
        a.addProperty("user", userId);
        a.addProperty("price", num(in, "price").toPlainString());
        a.addProperty("type", in.has("type") ? str(in, "type") : "RISE");
        a.addProperty("remind", in.has("remind") ? str(in, "remind") : "ONCE");
        a.add("asset_pair_name", p.get("name"));
        alerts.add(a);
        return a;
    }

    /** A user's price alerts, those of one pair (uuid or name) when given. */
    public synchronized JsonArray alerts(String userId, String pair) {
        String name = pair == null || pair.isEmpty() ? null : pairSeed(pair).get("name").getAsString();
        JsonArray list = new JsonArray();
        for (JsonObject a : alerts) {
            if (a.get("user").getAsString().equals(userId) && (name == null || a.get("asset_pair_name").getAsString().equals(name))) list.add(a);
        }
        return list;
    }

    public synchronized void deleteAlert(String userId, String id) {
        if (!alerts.removeIf(a -> a.get("id").getAsString().equals(id) && a.get("user").getAsString().equals(userId))) {
            throw new Failure(404, 40403, "No such price alert");
        }
    }

    // ---- favourite pairs ------------------------------------------------------------------

    public synchronized JsonArray favourites(String userId) {
        JsonArray list = new JsonArray();
        for (String uuid : favourites.computeIfAbsent(userId, k -> new ArrayList<>())) list.add(pair(uuid));
        return list;
    }

    /** Adds pairs on top (or moves them there); unknown pairs are refused. */
    public synchronized void addFavourites(String userId, List<String> uuids) {
        List<String> own = favourites.computeIfAbsent(userId, k -> new ArrayList<>());
        for (int i = uuids.size() - 1; i >= 0; i--) {
            String uuid = pairSeed(uuids.get(i)).get("uuid").getAsString();
            own.remove(uuid);
            own.add(0, uuid);
        }
    }

    public synchronized void removeFavourite(String userId, String uuid) {
        if (!favourites.computeIfAbsent(userId, k -> new ArrayList<>()).remove(uuid)) throw new Failure(404, 40404, "No such favourite");
    }

    // ---- withdrawals and transfers --------------------------------------------------------

    /**
     * A withdrawal: at once, or (is_pre_creation) only written down until it is confirmed. The
     * balance pays for it when it goes out.
     */
    public JsonObject withdraw(String userId, JsonObject in) {
        JsonObject w;
        synchronized (this) {
            String symbol = symbolOf(str(in, "asset_uuid"));
            BigDecimal amount = num(in, "amount");
            if (amount.signum() <= 0) throw new Failure(422, 30002, "Invalid amount");
            BigDecimal fee = new BigDecimal(assets.get(symbol).get("withdrawal_fee").getAsString());
            // from the account named (the fund account's FUNDING, else the spot account)
            String from = in.has("target_account") && "FUNDING".equals(in.get("target_account").getAsString()) ? "FUNDING" : "SPOT";
            if (books.get(from.equals("FUNDING") ? "FUND" : "SPOT").balance(userId, symbol, null)[0].compareTo(amount) < 0) {
                throw new Failure(422, 42213, "Insufficient balance");
            }
            w = new JsonObject();
            w.addProperty("target_account", from);
            w.addProperty("id", String.valueOf(withdrawals.size() + preCreated.size() + 1));
            w.add("asset", asset(symbol));
            w.addProperty("target_address", str(in, "target_address"));
            w.addProperty("amount", amount.toPlainString());
            w.addProperty("fee", fee.toPlainString());
            w.addProperty("fee_asset_symbol", symbol);
            w.addProperty("state", "PENDING");
            w.addProperty("is_internal", false);
            w.addProperty("kind", "ON_CHAIN");
            if (in.has("note")) w.add("note", in.get("note"));
            w.addProperty("inserted_at", now());
            w.addProperty("user", userId);
            if (in.has("is_pre_creation") && in.get("is_pre_creation").getAsBoolean()) {
                preCreated.put(w.get("id").getAsString(), w);
                return view(w);
            }
            send(userId, w);
        }
        tell("accounts", userId, null);
        return view(w);
    }

    private void send(String userId, JsonObject w) {
        String symbol = w.getAsJsonObject("asset").get("symbol").getAsString();
        BigDecimal amount = new BigDecimal(w.get("amount").getAsString());
        if (w.get("target_account").getAsString().equals("FUNDING")) {
            books.get("FUND").move(userId, symbol, null, amount.negate());
        } else {
            move(userId, symbol, amount.negate(), BigDecimal.ZERO);
            entry(userId, symbol, amount.negate(), "WITHDRAWAL");
        }
        withdrawals.add(w);
    }

    /**
     * Confirms a pre-created withdrawal: with the asset PIN, or without one to an address on the
     * user's whitelist.
     */
    public JsonObject confirmWithdrawal(String userId, String id, JsonObject in) {
        JsonObject w;
        synchronized (this) {
            w = preCreated.get(id);
            if (w == null || !w.get("user").getAsString().equals(userId)) throw new Failure(404, 40402, "No such withdrawal");
            boolean pin = in.has("encrypted_asset_pin") && !in.get("encrypted_asset_pin").isJsonNull();
            if (!pin && !whitelisted(userId, w.getAsJsonObject("asset").get("uuid").getAsString(), w.get("target_address").getAsString())) {
                throw new Failure(422, 30006, "Asset PIN required");
            }
            preCreated.remove(id);
            send(userId, w);
        }
        tell("accounts", userId, null);
        return view(w);
    }

    private boolean whitelisted(String userId, String assetUuid, String address) {
        for (JsonObject a : whitelist) {
            if (a.get("user").getAsString().equals(userId) && a.get("asset_uuid").getAsString().equals(assetUuid)
                    && a.get("address").getAsString().equals(address)) return true;
        }
        return false;
    }

    /** The user's whitelisted addresses, grouped by asset, of the given assets (comma-separated) and chain. */
    public synchronized JsonArray whitelist(String userId, String assetUuids, String gatewayName) {
        JsonArray list = new JsonArray();
        for (String symbol : assets.keySet()) {
            String uuid = assets.get(symbol).get("uuid").getAsString();
            if (assetUuids != null && !assetUuids.isEmpty() && !assetUuids.contains(uuid)) continue;
            JsonArray addresses = new JsonArray();
            for (JsonObject a : whitelist) {
                if (a.get("user").getAsString().equals(userId) && a.get("asset_uuid").getAsString().equals(uuid)
                        && (gatewayName == null || gatewayName.isEmpty() || a.get("gateway_name").getAsString().equals(gatewayName))) {
                    addresses.add(view(a));
                }
            }
            if (addresses.size() == 0) continue;
            JsonObject group = new JsonObject();
            group.add("asset", asset(symbol));
            group.add("addresses", addresses);
            list.add(group);
        }
        return list;
    }

    /** Checks a withdrawal address: any non-blank one is valid; one of this exchange's deposit addresses is internal. */
    public synchronized JsonObject inspectAddress(JsonObject in) {
        String symbol = symbolOf(str(in, "asset_uuid"));
        String address = in.has("address_value") && !in.get("address_value").isJsonNull() ? in.get("address_value").getAsString().trim() : "";
        boolean internal = false;
        for (String user : users.keySet()) {
            if (addresses(user, symbol).get(0).getAsJsonObject().get("value").getAsString().equals(address)) internal = true;
        }
        JsonObject flags = new JsonObject();
        flags.addProperty("is_valid", !address.isEmpty());
        flags.addProperty("is_internal", internal);
        flags.addProperty("is_deprecated", false);
        return flags;
    }

    /** The user's savings, newest first, of one asset and status group (ACTIVATED, SETTLED, COMPLETED) when given. */
    public synchronized JsonObject investments(String userId, String assetUuid, String status) {
        JsonArray list = new JsonArray();
        for (JsonElement e : ofAsset(mine(investments, userId), assetUuid)) {
            String state = e.getAsJsonObject().get("status").getAsString();
            boolean kept = status == null || status.isEmpty()
                    || (status.equals("ACTIVATED") && (state.equals("ACTIVATED") || state.equals("COLLECTED")))
                    || (status.equals("SETTLED") && state.endsWith("SETTLED"))
                    || (status.equals("COMPLETED") && (state.equals("FINISHED") || state.endsWith("CANCELLED")));
            if (kept) list.add(e);
        }
        JsonObject result = new JsonObject();
        result.add("investments", list);
        return result;
    }

    /** One of the user's savings, as its detail answers it. */
    public synchronized JsonObject investment(String userId, int id) {
        for (JsonElement e : mine(investments, userId)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                JsonObject result = new JsonObject();
                result.add("investment", e);
                return result;
            }
        }
        throw new Failure(404, 40404, "No such investment");
    }

    /** The user's withdrawals, newest first, of one asset when assetUuid is given. */
    public synchronized JsonArray withdrawals(String userId, String assetUuid) {
        return ofAsset(mine(withdrawals, userId), assetUuid);
    }

    public synchronized JsonArray deposits(String userId, String assetUuid) {
        return ofAsset(mine(deposits, userId), assetUuid);
    }

    private static JsonArray ofAsset(JsonArray list, String assetUuid) {
        if (assetUuid == null || assetUuid.isEmpty()) return list;
        JsonArray kept = new JsonArray();
        for (JsonElement e : list) {
            if (e.getAsJsonObject().getAsJsonObject("asset").get("uuid").getAsString().equals(assetUuid)) kept.add(e);
        }
        return kept;
    }

    /**
     * A transfer between two of the user's accounts (two margin markets being two accounts): the one's
     * book takes the amount, the other's is credited (the amount given back when that fails).
     */
    public void transfer(String userId, JsonObject in) {
        String symbol = symbolOf(str(in, "asset_uuid"));
        BigDecimal amount = num(in, "amount");
        if (amount.signum() <= 0) throw new Failure(422, 30002, "Invalid amount");
        String from = in.has("from_account_type") ? str(in, "from_account_type") : "SPOT";
        String to = in.has("to_account_type") ? str(in, "to_account_type") : "OTC";
        String fromMarket = in.has("from_market_uuid") ? str(in, "from_market_uuid") : null;
        String toMarket = in.has("to_market_uuid") ? str(in, "to_market_uuid") : null;
        if (from.equals(to) && java.util.Objects.equals(fromMarket, toMarket)) throw new Failure(422, 30005, "Same account");
        Book source = books.get(from), target = books.get(to);
        if (source == null || target == null) throw new Failure(422, 30000, "Invalid account type");
        BigDecimal fromBalance = source.move(userId, symbol, fromMarket, amount.negate()), toBalance;
        try {
            toBalance = target.move(userId, symbol, toMarket, amount);
        } catch (RuntimeException e) {
            source.move(userId, symbol, fromMarket, amount);
            throw e;
        }
        JsonObject t = new JsonObject();
        t.add("asset", asset(symbol));
        t.addProperty("direction", (from + "_TO_" + to).replace("SPOT", "EXCHANGE"));   // spot<->OTC: EXCHANGE_TO_OTC, OTC_TO_EXCHANGE, as the history reads
        t.addProperty("from_account_type", from);
        t.addProperty("to_account_type", to);
        t.addProperty("from_balance", fromBalance.toPlainString());
        t.addProperty("to_balance", toBalance.toPlainString());
        t.addProperty("amount", amount.toPlainString());
        t.addProperty("transfered_at", now());
        t.addProperty("user", userId);
        synchronized (this) {
            transfers.add(t);
        }
    }

    public synchronized JsonArray transfers(String userId, String assetUuid) {
        return ofAsset(mine(transfers, userId), assetUuid);
    }

    /** The user's transfers between the spot and the OTC account alone, of one asset unless none is given (uc/v2/me/transfers). */
    public synchronized JsonArray otcTransfers(String userId, String assetUuid) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : transfers(userId, assetUuid)) {
            if (e.getAsJsonObject().get("direction").getAsString().matches("EXCHANGE_TO_OTC|OTC_TO_EXCHANGE")) kept.add(e);
        }
        return kept;
    }

    private static JsonArray mine(List<JsonObject> all, String userId) {
        JsonArray list = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).get("user").getAsString().equals(userId)) list.add(view(all.get(i)));
        return list;
    }

    static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull()) throw new Failure(422, 30000, "Missing " + key);
        return e.getAsString();
    }

    static BigDecimal num(JsonObject in, String key) {
        try {
            return new BigDecimal(str(in, key));
        } catch (NumberFormatException e) {
            throw new Failure(422, 30000, "Invalid " + key);
        }
    }
}
