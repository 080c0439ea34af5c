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
    final List<JsonObject> withdrawals = new ArrayList<>();
    final List<JsonObject> deposits = new ArrayList<>();
    final List<JsonObject> transfers = new ArrayList<>();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();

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
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void tell(String what, String userId, String pairUuid) {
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
                    || identity.equals(u.get("mobile").getAsString()));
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
        p.addProperty("security_level", 2);
        p.addProperty("asset_pin_enabled", false);
        p.addProperty("is_otp_enabled", false);
        return p;
    }

    // ---- assets and markets ---------------------------------------------------------------

    JsonObject asset(String symbol) {
        JsonObject a = assets.get(symbol).deepCopy();
        a.addProperty("is_fiat", false);
        a.addProperty("is_memo_required", false);
        return a;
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
            m.addProperty("marketId", e.getKey());
            m.addProperty("marketIndex", index++);
            m.addProperty("marketTitle", e.getKey());
            m.add("assetPairs", e.getValue());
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

    /** Candles walked from the open to the last price, one a period, oldest first. */
    public synchronized JsonArray candles(String uuid, int limit, long periodSeconds) {
        JsonObject p = pairSeed(uuid);
        BigDecimal open = new BigDecimal(p.get("open").getAsString()), close = new BigDecimal(p.get("price").getAsString());
        int n = Math.max(1, Math.min(limit <= 0 ? 100 : limit, 500));
        long end = System.currentTimeMillis() / 1000 / periodSeconds * periodSeconds;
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

    String symbolOf(String symbolOrUuid) {
        if (assets.containsKey(symbolOrUuid)) return symbolOrUuid;
        for (Map.Entry<String, JsonObject> e : assets.entrySet()) {
            if (e.getValue().get("uuid").getAsString().equals(symbolOrUuid)) return e.getKey();
        }
        throw new Failure(404, 40401, "No such asset");
    }

    void move(String userId, String symbol, BigDecimal available, BigDecimal locked) {
        BigDecimal[] b = balances.get(userId).get(symbol);
        if (b[0].add(available).signum() < 0 || b[1].add(locked).signum() < 0) {
            throw new Failure(422, 30001, "Insufficient balance");
        }
        b[0] = b[0].add(available);
        b[1] = b[1].add(locked);
    }

    // ---- orders ---------------------------------------------------------------------------

    /** Places an order: a limit order locks its funds and stays open, a market order fills at the last price. */
    public JsonObject placeOrder(String userId, JsonObject in) {
        JsonObject o;
        String pairUuid;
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
            o.addProperty("bu", "SPOT");
            o.addProperty("inserted_at", now());
            o.addProperty("updated_at", now());
            o.add("asset_pair", pair(pairUuid));
            o.addProperty("user", userId);
            if ("MARKET".equals(type)) {
                if ("BID".equals(side)) {
                    move(userId, quote, value.negate(), BigDecimal.ZERO);
                    move(userId, base, amount, BigDecimal.ZERO);
                } else {
                    move(userId, base, amount.negate(), BigDecimal.ZERO);
                    move(userId, quote, value, BigDecimal.ZERO);
                }
                o.addProperty("state", "FILLED");
                o.addProperty("filled_amount", amount.toPlainString());
                o.addProperty("avg_deal_price", price.toPlainString());
                JsonObject t = new JsonObject();
                t.addProperty("id", trades.size() + 1);
                t.addProperty("pair", pairUuid);
                t.addProperty("amount", amount.toPlainString());
                t.addProperty("price", price.toPlainString());
                t.addProperty("taker_side", side);
                t.addProperty("inserted_at", now());
                t.addProperty("user", userId);
                trades.add(t);
            } else {
                if ("BID".equals(side)) move(userId, quote, value.negate(), value);
                else move(userId, base, amount.negate(), amount);
                o.addProperty("state", "PENDING");
                o.addProperty("filled_amount", "0");
            }
            orders.add(o);
        }
        tell("orders", userId, pairUuid);
        tell("accounts", userId, pairUuid);
        return view(o);
    }

    /** Cancels an open order of the user and gives its locked funds back. */
    public void cancelOrder(String userId, String id) {
        String pairUuid;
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
                move(userId, p.get("quote").getAsString(), value, value.negate());
            } else {
                move(userId, p.get("base").getAsString(), left, left.negate());
            }
            o.addProperty("state", "CANCELLED");
            o.addProperty("updated_at", now());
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

    /** The user's orders, newest first, by market and state (PENDING, or OPENING = open; CLOSED = filled or cancelled). */
    public synchronized JsonArray orders(String userId, String pairUuid, String state, int limit) {
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            JsonObject o = orders.get(i);
            if (!o.get("user").getAsString().equals(userId)) continue;
            if (pairUuid != null && !o.getAsJsonObject("asset_pair").get("uuid").getAsString().equals(pairUuid)) continue;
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
        a.addProperty("id", String.valueOf(alerts.size() + 1));
        a.addProperty("customer_id", userId);
        a.addProperty("price", num(in, "price").toPlainString());
        a.addProperty("type", in.has("type") ? str(in, "type") : "RISE");
        a.addProperty("remind", in.has("remind") ? str(in, "remind") : "ONCE");
        a.add("asset_pair_name", p.get("name"));
        alerts.add(a);
        return a;
    }

    public synchronized JsonArray alerts(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject a : alerts) if (a.get("customer_id").getAsString().equals(userId)) list.add(a);
        return list;
    }

    public synchronized void deleteAlert(String userId, String id) {
        if (!alerts.removeIf(a -> a.get("id").getAsString().equals(id) && a.get("customer_id").getAsString().equals(userId))) {
            throw new Failure(404, 40403, "No such price alert");
        }
    }

    // ---- withdrawals and transfers --------------------------------------------------------

    public JsonObject withdraw(String userId, JsonObject in) {
        JsonObject w;
        synchronized (this) {
            String symbol = symbolOf(str(in, "asset_uuid"));
            BigDecimal amount = num(in, "amount");
            if (amount.signum() <= 0) throw new Failure(422, 30002, "Invalid amount");
            BigDecimal fee = new BigDecimal(assets.get(symbol).get("withdrawal_fee").getAsString());
            move(userId, symbol, amount.negate(), BigDecimal.ZERO);
            w = new JsonObject();
            w.addProperty("id", String.valueOf(withdrawals.size() + 1));
            w.add("asset", asset(symbol));
            w.addProperty("target_address", str(in, "target_address"));
            w.addProperty("amount", amount.toPlainString());
            w.addProperty("fee", fee.toPlainString());
            w.addProperty("fee_asset_symbol", symbol);
            w.addProperty("state", "PENDING");
            w.addProperty("is_internal", false);
            w.addProperty("inserted_at", now());
            w.addProperty("user", userId);
            withdrawals.add(w);
        }
        tell("accounts", userId, null);
        return view(w);
    }

    public synchronized JsonArray withdrawals(String userId) {
        return mine(withdrawals, userId);
    }

    public synchronized JsonArray deposits(String userId) {
        return mine(deposits, userId);
    }

    /** A transfer between the user's accounts; the spot balance is the one this exchange keeps. */
    public synchronized void transfer(String userId, JsonObject in) {
        String symbol = symbolOf(str(in, "asset_uuid"));
        BigDecimal amount = num(in, "amount");
        if (amount.signum() <= 0) throw new Failure(422, 30002, "Invalid amount");
        String from = in.has("from_account_type") ? str(in, "from_account_type") : "SPOT";
        String to = in.has("to_account_type") ? str(in, "to_account_type") : "OTC";
        if (from.equals(to)) throw new Failure(422, 30005, "Same account");
        if (from.equals("SPOT")) move(userId, symbol, amount.negate(), BigDecimal.ZERO);
        if (to.equals("SPOT")) move(userId, symbol, amount, BigDecimal.ZERO);
        JsonObject t = new JsonObject();
        t.add("asset", asset(symbol));
        t.addProperty("direction", to.equals("SPOT") ? "IN" : "OUT");
        t.addProperty("from_account_type", from);
        t.addProperty("to_account_type", to);
        t.addProperty("amount", amount.toPlainString());
        t.addProperty("transfered_at", now());
        t.addProperty("user", userId);
        transfers.add(t);
    }

    public synchronized JsonArray transfers(String userId) {
        return mine(transfers, userId);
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
