/*
 * Stand-in for the exchange's perpetual contract server, which can't be had here: the REST API
 * under https://{contract host}/api/contract/v1/ and the JSON socket /ws/contract/v3/realtime,
 * served by ExchangeServer. Contracts seeded from "contracts" in stubs/standin/exchange.json,
 * priced from their spot market; each user's contract cash (USDT); orders (a limit order holds its
 * margin until cancelled, a market order fills at the latest price into the position, a fill the
 * socket's trades topic gives and pushes); a position can be closed (an opposite order), given
 * added margin (isolated) and a stop-loss/take-profit;
 * each user's leverage and margin mode per contract (20x cross until changed, kept with no position); an order's cost.
 * Errors carry the anomaly name the app reads.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class ContractDesk implements Exchange.Book {

    private static final BigDecimal LEVERAGE = BigDecimal.valueOf(20);

    private final Exchange exchange;
    private final Map<String, JsonObject> contracts = new LinkedHashMap<>();
    /** user -> cash balance (USDT) */
    private final Map<String, BigDecimal> cash = new LinkedHashMap<>();
    /** user -> symbol -> {signed size, entry price, added margin} */
    private final Map<String, Map<String, BigDecimal[]>> positions = new LinkedHashMap<>();
    /** user -> symbol -> the leverage set (LEVERAGE until changed) */
    private final Map<String, Map<String, BigDecimal>> leverages = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    /** user -> symbol -> the position's stop-loss/take-profit */
    private final Map<String, Map<String, JsonObject>> profits = new LinkedHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    ContractDesk(Exchange exchange) {
        this.exchange = exchange;
        for (JsonElement e : exchange.seed.getAsJsonArray("contracts")) contracts.put(e.getAsJsonObject().get("symbol").getAsString(), e.getAsJsonObject());
        for (JsonElement e : exchange.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            cash.put(u.get("id").getAsString(), u.has("contract_cash") ? u.get("contract_cash").getAsBigDecimal() : BigDecimal.ZERO);
            positions.put(u.get("id").getAsString(), new LinkedHashMap<>());
            profits.put(u.get("id").getAsString(), new LinkedHashMap<>());
            leverages.put(u.get("id").getAsString(), new LinkedHashMap<>());
        }
        exchange.books.put("CONTRACT", this);
        exchange.addListener((what, user, pair) -> {
            if (what.equals("ticker")) {
                for (JsonObject c : contracts.values()) {
                    if (exchange.pairSeed(c.get("pair").getAsString()).get("uuid").getAsString().equals(pair)) {
                        push("instruments", c.get("symbol").getAsString(), null, single(instrument(c)));
                        push("orderBookL2", c.get("symbol").getAsString(), null, orderBook(c));
                        for (String u : positions.keySet()) if (positions.get(u).containsKey(c.get("symbol").getAsString())) push("positions", c.get("symbol").getAsString(), u, single(position(u, c.get("symbol").getAsString())));
                        for (Socket k : sockets) for (JsonObject arg : k.subscribed) if (arg.get("topic").getAsString().equals("candlesticks") && arg.get("symbol").getAsString().equals(c.get("symbol").getAsString())) {
                            k.send("update", arg, candles(c.get("symbol").getAsString(), arg.get("type").getAsString(), 1, 0, Long.MAX_VALUE));   // the snapshot's latest, for the subscribed period
                        }
                    }
                }
            }
        });
    }

    void routes(ExchangeServer s) {
        s.onContract("GET", "symbols", (r, m, b) -> symbols());
        s.onContract("GET", "instruments", (r, m, b) -> instruments());
        s.onContract("GET", "accounts", (r, m, b) -> single(accounts(s.user(r))));
        s.onContract("GET", "candlesticks/([^@/]+)@([^/]+)/history", (r, m, b) -> ExchangeServer.q(r, "from") == null ? candles(m.group(2), m.group(1), ExchangeServer.qi(r, "limit"), 0, Long.MAX_VALUE)
                : candles(m.group(2), m.group(1), 500, Long.parseLong(ExchangeServer.q(r, "from")), Long.parseLong(ExchangeServer.q(r, "to"))));
        s.onContract("GET", "orders/opening", (r, m, b) -> orders(s.user(r), ExchangeServer.q(r, "symbol"), true));
        s.onContract("GET", "orders/opening/count", (r, m, b) -> {
            JsonObject c = new JsonObject();
            c.addProperty("count", orders(s.user(r), ExchangeServer.q(r, "symbol"), true).size());
            return c;
        });
        s.onContract("GET", "orders", (r, m, b) -> orders(s.user(r), ExchangeServer.q(r, "symbol"), false, ExchangeServer.q(r, "id"), ExchangeServer.q(r, "status"), ExchangeServer.qi(r, "limit")));
        s.onContract("POST", "orders", (r, m, b) -> place(s.user(r), b));
        s.onContract("POST", "orders/cost", (r, m, b) -> cost(s.user(r), b));
        s.onContract("DELETE", "orders/([^/]+)", (r, m, b) -> {
            cancel(s.user(r), m.group(1));
            return null;
        });
        s.onContract("GET", "orders/([^/]+)", (r, m, b) -> order(s.user(r), m.group(1)));
        s.onContract("DELETE", "orders", (r, m, b) -> {
            String user = s.user(r);
            for (JsonElement o : orders(user, ExchangeServer.q(r, "symbol"), true)) cancel(user, o.getAsJsonObject().get("id").getAsString());
            return null;
        });
        s.onContract("GET", "trades", (r, m, b) -> trades(s.user(r), ExchangeServer.q(r, "symbol"), ExchangeServer.q(r, "id"), ExchangeServer.qi(r, "limit")));
        s.onContract("GET", "spec/([^/]+)", (r, m, b) -> {
            JsonObject spec = new JsonObject();
            spec.add("xPerContract", contract(m.group(1)).get("multiplier"));
            return spec;
        });
        s.onContract("DELETE", "positions/([^/]+)", (r, m, b) -> closePosition(s.user(r), m.group(1), ExchangeServer.q(r, "price"), ExchangeServer.q(r, "size")));
        s.onContract("POST", "positions/([^/]+)/pnl/estimation", (r, m, b) -> {
            BigDecimal[] p = held(s.user(r), m.group(1));
            BigDecimal price = b.has("price") && !b.get("price").isJsonNull() ? Exchange.num(b, "price") : price(contract(m.group(1)));
            BigDecimal size = Exchange.num(b, "size").min(p[0].abs());
            JsonObject e = new JsonObject();
            e.addProperty("symbol", m.group(1));
            e.addProperty("pnl", price.subtract(p[1]).multiply(size).multiply(BigDecimal.valueOf(p[0].signum())).toPlainString());
            return e;
        });
        s.onContract("POST", "positions/([^/]+)/margin/estimation", (r, m, b) -> marginEstimation(s.user(r), m.group(1), b));
        s.onContract("PUT", "positions/([^/]+)/margin", (r, m, b) -> changeMargin(s.user(r), m.group(1), b));
        s.onContract("POST", "orders/profit", (r, m, b) -> {
            String symbol = Exchange.str(b, "symbol");
            BigDecimal[] p = held(s.user(r), symbol);
            JsonObject e = new JsonObject();
            e.addProperty("symbol", symbol);
            e.addProperty("stopProfit", profitAt(p, Exchange.num(b, "stop")));
            e.addProperty("lossProfit", new BigDecimal(profitAt(p, Exchange.num(b, "loss"))).negate().toPlainString());   // the loss, as the app reads it
            return e;
        });
        s.onContract("POST", "orders/stop", (r, m, b) -> stopLoss(s.user(r), b));
        s.onContract("POST", "profits/estimation", (r, m, b) -> {
            BigDecimal[] p = held(s.user(r), Exchange.str(b, "symbol"));
            BigDecimal size = Exchange.num(b, "size"), sign = BigDecimal.valueOf(p[0].signum()), margin = marginOf(p, leverage(s.user(r), Exchange.str(b, "symbol")));
            JsonObject e = b.deepCopy();
            if (b.has("price") && !b.get("price").isJsonNull()) {   // the PnL at a price
                e.addProperty("pnl", Exchange.num(b, "price").subtract(p[1]).multiply(size).multiply(sign).toPlainString());
            } else {                                                 // the price for a PnL, or for a rate of the margin
                if (!b.has("pnl") || b.get("pnl").isJsonNull()) e.addProperty("pnl", Exchange.num(b, "pnl-rate").multiply(margin).toPlainString());
                BigDecimal step = new BigDecimal(contract(Exchange.str(b, "symbol")).get("priceStep").getAsString());   // on the contract's price step
                e.addProperty("price", p[1].add(new BigDecimal(e.get("pnl").getAsString()).divide(size.multiply(sign), 8, RoundingMode.HALF_UP))
                        .divide(step, 0, RoundingMode.HALF_UP).multiply(step).toPlainString());
                e.addProperty("pnl", Exchange.num(e, "price").subtract(p[1]).multiply(size).multiply(sign).toPlainString());   // the PnL at that price
            }
            e.addProperty("pnl-rate", new BigDecimal(e.get("pnl").getAsString()).divide(margin, 4, RoundingMode.HALF_UP).toPlainString());
            return e;
        });
        s.onContract("GET", "positions/adl-ranking", (r, m, b) -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, BigDecimal[]> e : positions.get(s.user(r)).entrySet()) {
                if (e.getValue()[0].signum() != 0) list.add(adlRanking(e.getKey()));
            }
            return list;
        });
        s.onContract("GET", "positions/([^/]+)/adl-ranking", (r, m, b) -> {
            held(s.user(r), m.group(1));
            return adlRanking(m.group(1));
        });
    }

    private JsonObject contract(String symbol) {
        JsonObject c = contracts.get(symbol);
        if (c == null) throw new Exchange.Failure(404, 40410, "No such contract");
        return c;
    }

    private BigDecimal price(JsonObject c) {
        return new BigDecimal(exchange.ticker(c.get("pair").getAsString()).get("close").getAsString());
    }

    private JsonArray symbols() {
        JsonArray list = new JsonArray();
        for (JsonObject c : contracts.values()) {
            JsonObject s = c.deepCopy();
            s.remove("pair");
            s.addProperty("enable", true);
            s.addProperty("isInverse", false);
            list.add(s);
        }
        return list;
    }

    private JsonObject instrument(JsonObject c) {
        JsonObject t = exchange.ticker(c.get("pair").getAsString()), i = new JsonObject();
        i.add("symbol", c.get("symbol"));
        i.add("latestPrice", t.get("close"));
        i.add("markPrice", t.get("close"));
        i.add("indexPrice", t.get("close"));
        i.add("last24hMaxPrice", t.get("high"));
        i.add("last24hMinPrice", t.get("low"));
        i.add("volume24h", t.get("volume"));
        i.addProperty("last24hPriceChange", new BigDecimal(t.get("daily_change_perc").getAsString()).movePointLeft(2).toPlainString());   // a fraction
        i.addProperty("fundingRate", "0.0001");
        i.addProperty("nextFundingRate", "0.0001");
        i.addProperty("nextFundingTime", String.valueOf((System.currentTimeMillis() / 28800000 + 1) * 28800000));
        i.addProperty("openInterest", "0");
        BigDecimal turnover = new BigDecimal(t.get("volume").getAsString()).multiply(new BigDecimal(t.get("close").getAsString()));
        i.addProperty("turnover24h", turnover.toPlainString());
        i.addProperty("volume24hInUsd", turnover.toPlainString());
        i.add("usdtPrice", exchange.seed.getAsJsonObject("cards").getAsJsonObject("fiats").get("USD"));   // USDT's price in USD, at the seed's rate
        i.addProperty("btcPrice", new BigDecimal(t.get("close").getAsString())
                .divide(new BigDecimal(exchange.ticker("BTC-USDT").get("close").getAsString()), 8, RoundingMode.HALF_UP).toPlainString());
        i.addProperty("openValue", "0");
        return i;
    }

    /** The contract's order book, its spot market's depth as BFWS reads it: price to size on each side, a whole book (from 0). */
    private JsonObject orderBook(JsonObject c) {
        JsonObject depth = exchange.depth(c.get("pair").getAsString(), 0), book = new JsonObject();
        book.addProperty("from", 0);
        book.addProperty("to", 0);
        for (String side : new String[] {"bids", "asks"}) {
            JsonObject levels = new JsonObject();
            for (JsonElement l : depth.getAsJsonArray(side)) levels.add(l.getAsJsonObject().get("price").getAsString(), l.getAsJsonObject().get("quantity"));
            book.add(side, levels);
        }
        return book;
    }

    private JsonArray instruments() {
        JsonArray list = new JsonArray();
        for (JsonObject c : contracts.values()) list.add(instrument(c));
        return list;
    }

    /** The latest `limit` (100 if none) of the candles from `from` up to `to` (ms) in the series the exchange walks for the period: its longest, of 500. */
    private JsonArray candles(String symbol, String type, int limit, long from, long to) {
        long seconds;
        switch (type) {
            case "1MIN": seconds = 60; break;
            case "5MIN": seconds = 300; break;
            case "15MIN": seconds = 900; break;
            case "30MIN": seconds = 1800; break;
            case "1H": seconds = 3600; break;
            case "4H": seconds = 4 * 3600; break;
            case "12H": seconds = 12 * 3600; break;
            case "1W": seconds = 7 * 86400; break;
            default: seconds = 86400;
        }
        JsonArray list = new JsonArray();
        for (JsonElement k : exchange.candles(contract(symbol).get("pair").getAsString(), 500, seconds)) {
            JsonObject c = k.getAsJsonObject();
            c.addProperty("time", String.valueOf(java.time.Instant.parse(c.get("time").getAsString()).toEpochMilli()));
            if (c.get("time").getAsLong() >= from && c.get("time").getAsLong() < to) list.add(c);
        }
        while (list.size() > (limit <= 0 ? 100 : limit)) list.remove(0);
        return list;
    }

    private synchronized BigDecimal orderMargin(String user) {
        BigDecimal held = BigDecimal.ZERO;
        for (JsonObject o : orders) {
            if (o.get("userId").getAsString().equals(user) && o.get("status").getAsString().equals("NEW") && !o.has("profit") && !o.get("reduceOnly").getAsBoolean()) {
                held = held.add(new BigDecimal(o.get("notional").getAsString()).divide(leverage(user, o.get("symbol").getAsString()), 8, RoundingMode.HALF_UP));
            }
        }
        return held;
    }

    private synchronized BigDecimal positionMargin(String user) {
        BigDecimal held = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> p : positions.get(user).entrySet()) held = held.add(marginOf(p.getValue(), leverage(user, p.getKey())));
        return held;
    }

    private synchronized JsonObject cashOf(String user) {
        BigDecimal balance = cash.get(user), om = orderMargin(user), pm = positionMargin(user);
        JsonObject c = new JsonObject();
        c.addProperty("id", user + "-USDT");
        c.addProperty("userId", user);
        c.addProperty("currency", "USDT");
        c.addProperty("balances", balance.toPlainString());
        c.addProperty("marginBalances", balance.toPlainString());
        c.addProperty("orderMargin", om.toPlainString());
        c.addProperty("positionMargin", pm.toPlainString());
        c.addProperty("margin", om.add(pm).toPlainString());
        c.addProperty("available", balance.subtract(om).subtract(pm).toPlainString());
        c.addProperty("unrealizedPnl", "0");
        c.addProperty("leverage", LEVERAGE.toPlainString());
        return c;
    }

    synchronized JsonObject accounts(String user) {
        JsonArray list = new JsonArray();
        for (String symbol : contracts.keySet()) list.add(position(user, symbol));   // none held is size 0, at the kept leverage
        JsonObject a = new JsonObject();
        a.add("positions", list);
        a.add("cash", cashOf(user));
        return a;
    }

    private JsonObject position(String user, String symbol) {
        BigDecimal[] p = positions.get(user).getOrDefault(symbol, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        BigDecimal mark = price(contract(symbol));
        JsonObject o = new JsonObject();
        o.addProperty("id", user + "-" + symbol);
        o.addProperty("userId", user);
        o.addProperty("symbol", symbol);
        o.addProperty("currency", "USDT");
        o.addProperty("isCross", p.length < 3);
        o.addProperty("size", p[0].toPlainString());
        o.addProperty("entryPrice", p[1].toPlainString());
        o.addProperty("markPrice", mark.toPlainString());
        o.addProperty("leverage", leverage(user, symbol).toPlainString());
        o.addProperty("margin", marginOf(p, leverage(user, symbol)).toPlainString());
        o.addProperty("unrealizedPnl", mark.subtract(p[1]).multiply(p[0]).toPlainString());
        // the rest of the position's figures the app reads, from the same state
        JsonObject c = contract(symbol);
        BigDecimal notional = p[0].abs().multiply(p[1]), margin = marginOf(p, leverage(user, symbol));
        BigDecimal maintenance = new BigDecimal(c.get("maintenanceMargin").getAsString()).multiply(notional);
        o.addProperty("notional", notional.toPlainString());
        o.addProperty("value", p[0].abs().multiply(mark).toPlainString());
        o.addProperty("orderMargin", "0");
        o.addProperty("marginRate", notional.signum() == 0 ? "0" : margin.divide(notional, 8, RoundingMode.HALF_UP).toPlainString());
        o.addProperty("feeRateTaker", "0");
        o.addProperty("feeRateMaker", "0");
        o.addProperty("buyingSize", "0");
        o.addProperty("buyingNotional", "0");
        o.addProperty("sellingSize", "0");
        o.addProperty("sellingNotional", "0");
        o.addProperty("realisedPnl", "0");
        o.addProperty("totalPnl", mark.subtract(p[1]).multiply(p[0]).toPlainString());
        o.add("riskLimit", c.get("riskLimit"));
        o.addProperty("seqNo", String.valueOf(orders.size()));
        o.addProperty("rom", margin.signum() == 0 ? "0" : mark.subtract(p[1]).multiply(p[0]).divide(margin, 8, RoundingMode.HALF_UP).toPlainString());
        o.addProperty("equity", margin.add(mark.subtract(p[1]).multiply(p[0])).toPlainString());
        o.addProperty("risk", risk(maintenance, margin));
        o.addProperty("liquidatePrice", liquidatePrice(p, margin, maintenance));
        return o;
    }

    /** The maintenance margin's share of the margin held. */
    private static String risk(BigDecimal maintenance, BigDecimal margin) {
        return margin.signum() == 0 ? "0" : maintenance.divide(margin, 8, RoundingMode.HALF_UP).toPlainString();
    }

    /** Where the margin left above the maintenance margin is lost. */
    private static String liquidatePrice(BigDecimal[] p, BigDecimal margin, BigDecimal maintenance) {
        return p[0].signum() == 0 ? "0"
                : p[1].subtract(margin.subtract(maintenance).divide(p[0], 8, RoundingMode.HALF_UP)).max(BigDecimal.ZERO).toPlainString();
    }

    private JsonArray orders(String user, String symbol, boolean open) {
        return orders(user, symbol, open, null, null, 0);
    }

    /** As above, older than the order whose id is after (an order's id is C and its place in the list, from 1), of the statuses listed, at most limit. */
    private synchronized JsonArray orders(String user, String symbol, boolean open, String after, String statuses, int limit) {
        JsonArray list = new JsonArray();
        int from = after == null || after.isEmpty() ? orders.size() : Integer.parseInt(after.substring(1)) - 1;
        java.util.List<String> asked = statuses == null ? null : java.util.Arrays.asList(statuses.split(","));
        for (int i = from - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            JsonObject o = orders.get(i);
            if (!o.get("userId").getAsString().equals(user)) continue;
            if (symbol != null && !symbol.isEmpty() && !o.get("symbol").getAsString().equals(symbol)) continue;
            if (open != o.get("status").getAsString().equals("NEW")) continue;
            if (asked != null && !asked.contains(o.get("status").getAsString())) continue;
            list.add(o);
        }
        return list;
    }

    private synchronized JsonObject order(String user, String id) {
        for (JsonObject o : orders) if (o.get("id").getAsString().equals(id) && o.get("userId").getAsString().equals(user)) return o;
        throw new Exchange.Failure(404, 40402, "anomaly.order/not-found");
    }

    /** The fills: each filled order as one trade (its id T and the order's), older than the fill whose id is after, at most limit. */
    private synchronized JsonArray trades(String user, String symbol, String after, int limit) {
        JsonArray list = new JsonArray();
        int from = after == null || after.isEmpty() ? orders.size() : Integer.parseInt(after.substring(2)) - 1;
        for (int i = from - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            JsonObject o = orders.get(i);
            if (!o.get("userId").getAsString().equals(user) || !o.get("status").getAsString().equals("FILLED")) continue;
            if (symbol != null && !symbol.isEmpty() && !o.get("symbol").getAsString().equals(symbol)) continue;
            list.add(trade(o));
        }
        return list;
    }

    /** The symbol's fills, every user's, oldest first: the trades topic's (the app takes the last as the latest). */
    private synchronized JsonArray fills(String symbol) {
        JsonArray list = new JsonArray();
        for (JsonObject o : orders) if (o.get("symbol").getAsString().equals(symbol) && o.get("status").getAsString().equals("FILLED")) list.add(trade(o));
        return list;
    }

    private static JsonObject trade(JsonObject o) {
        JsonObject t = new JsonObject();
        t.addProperty("id", "T" + o.get("id").getAsString());
        t.addProperty("orderId", o.get("id").getAsString());
        t.add("symbol", o.get("symbol"));
        t.add("side", o.get("side"));
        t.add("price", o.get("avgPrice"));
        t.add("size", o.get("filled"));
        t.add("notional", o.get("filledNotional"));
        t.addProperty("fee", "0");
        t.addProperty("feeRate", "0");
        t.addProperty("pnl", "0");
        t.add("currency", o.get("currency"));
        t.add("matchedAt", o.get("ts"));
        t.add("ts", o.get("ts"));
        return t;
    }

    private synchronized BigDecimal[] held(String user, String symbol) {
        BigDecimal[] p = positions.get(user).get(symbol);
        if (p == null || p[0].signum() == 0) throw new Exchange.Failure(422, 30005, "anomaly.position/not-found");
        return p;
    }

    /** A close is an opposite order: at the market when no price is given, else a limit order. */
    private JsonObject closePosition(String user, String symbol, String price, String size) {
        BigDecimal[] p = held(user, symbol);
        JsonObject in = new JsonObject();
        in.addProperty("symbol", symbol);
        in.addProperty("side", p[0].signum() > 0 ? "SELL" : "BUY");
        in.addProperty("size", size == null ? p[0].abs().toPlainString() : size);
        in.addProperty("type", price == null || price.isEmpty() ? "MARKET" : "LIMIT");
        in.addProperty("reduceOnly", true);
        if (price != null && !price.isEmpty()) in.addProperty("price", price);
        return place(user, in);
    }

    private synchronized BigDecimal marginOf(BigDecimal[] p, BigDecimal leverage) {
        return p[0].abs().multiply(p[1]).divide(leverage, 8, RoundingMode.HALF_UP).add(p.length > 2 ? p[2] : BigDecimal.ZERO);
    }

    private synchronized BigDecimal leverage(String user, String symbol) {
        return leverages.get(user).getOrDefault(symbol, LEVERAGE);
    }

    /** The contract's highest leverage, as the app works it out: 1 / (max(0, minRiskLimit - riskLimit) x tick size (not inverse) + initialMargin), to one decimal down. */
    private static BigDecimal maxLeverage(JsonObject c) {
        BigDecimal over = BigDecimal.ZERO.max(new BigDecimal(c.get("minRiskLimit").getAsString()).subtract(new BigDecimal(c.get("riskLimit").getAsString())));
        return BigDecimal.ONE.divide(over.multiply(new BigDecimal("0.000000005")).add(new BigDecimal(c.get("initialMargin").getAsString())), 1, RoundingMode.DOWN);
    }

    /** A positive number given in the request, or null. */
    private static BigDecimal positive(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() && Exchange.num(in, key).signum() > 0 ? Exchange.num(in, key) : null;
    }

    /**
     * The margin a position (none is size 0) would hold with "margin" given (its new total) or at
     * the "leverage" given, and the cash left.
     */
    private synchronized JsonObject marginEstimation(String user, String symbol, JsonObject in) {
        BigDecimal[] p = positions.get(user).getOrDefault(contract(symbol).get("symbol").getAsString(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        BigDecimal leverage = positive(in, "leverage") != null ? positive(in, "leverage") : leverage(user, symbol);
        BigDecimal old = marginOf(p, leverage(user, symbol));
        BigDecimal wanted = in.has("margin") && !in.get("margin").isJsonNull() ? Exchange.num(in, "margin")
                : leverage.compareTo(leverage(user, symbol)) != 0 ? marginOf(new BigDecimal[]{p[0], p[1]}, leverage) : old;
        BigDecimal available = new BigDecimal(cashOf(user).get("available").getAsString());
        JsonObject e = new JsonObject();
        e.addProperty("oldMargin", old.toPlainString());
        e.addProperty("newMargin", wanted.toPlainString());
        e.addProperty("oldAvailable", available.toPlainString());
        e.addProperty("newAvailable", available.subtract(wanted.subtract(old)).toPlainString());
        // the position's liquidation price, risk and risk limit, as position() gives them, with the old margin and the new
        BigDecimal maintenance = new BigDecimal(contract(symbol).get("maintenanceMargin").getAsString()).multiply(p[0].abs().multiply(p[1]));
        for (String k : new String[]{"old", "new"}) {
            BigDecimal margin = k.equals("old") ? old : wanted;
            e.addProperty(k + "LiqPrice", liquidatePrice(p, margin, maintenance));
            e.addProperty(k + "Risk", risk(maintenance, margin));
            e.add(k + "RiskLimit", contract(symbol).get("riskLimit"));
        }
        e.addProperty("oldLeverage", leverage(user, symbol).toPlainString());
        e.addProperty("newLeverage", leverage.toPlainString());
        return e;
    }

    /**
     * The "leverage" given is kept for the contract, with a position or none (size 0). Isolated
     * (isCross false): the position holds "margin" (its new total; the leverage's margin when a
     * leverage is given, else kept), the difference taken from or given back to the cash; cross:
     * back to the leverage's margin.
     */
    private JsonObject changeMargin(String user, String symbol, JsonObject in) {
        JsonObject r = new JsonObject();
        synchronized (this) {
            BigDecimal[] p = positions.get(user).computeIfAbsent(contract(symbol).get("symbol").getAsString(), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal old = marginOf(p, leverage(user, symbol));
            BigDecimal leverage = positive(in, "leverage") != null ? positive(in, "leverage") : leverage(user, symbol);
            if (leverage.compareTo(maxLeverage(contract(symbol))) > 0) throw new Exchange.Failure(422, 30006, "anomaly.adjust-margin/leverage-too-high");
            BigDecimal base = marginOf(new BigDecimal[]{p[0], p[1]}, leverage);
            if (in.has("isCross") && in.get("isCross").getAsBoolean()) {
                positions.get(user).put(symbol, new BigDecimal[]{p[0], p[1]});
            } else {
                BigDecimal wanted = in.has("margin") && !in.get("margin").isJsonNull() ? Exchange.num(in, "margin") : positive(in, "leverage") != null ? base : old;
                if ((wanted.signum() <= 0 && p[0].signum() != 0) || wanted.subtract(old).compareTo(new BigDecimal(cashOf(user).get("available").getAsString())) > 0) {
                    throw new Exchange.Failure(422, 30001, "anomaly.adjust-margin/cash-insufficient-balance");
                }
                positions.get(user).put(symbol, new BigDecimal[]{p[0], p[1], wanted.subtract(base)});
            }
            leverages.get(user).put(symbol, leverage);
            r.addProperty("leverage", leverage(user, symbol).toPlainString());
            r.addProperty("margin", marginOf(positions.get(user).get(symbol), leverage(user, symbol)).toPlainString());
            r.add("liquidatePrice", position(user, symbol).get("liquidatePrice"));
        }
        push("cash", null, user, single(cashOf(user)));
        push("positions", symbol, user, single(position(user, symbol)));
        return r;
    }

    /** No other trader stands against a position here, so none is first in line to be deleveraged. */
    private static JsonObject adlRanking(String symbol) {
        JsonObject a = new JsonObject();
        a.addProperty("symbol", symbol);
        a.addProperty("ranking", "0");
        return a;
    }

    private static String profitAt(BigDecimal[] p, BigDecimal price) {
        return price.signum() <= 0 ? "0" : price.subtract(p[1]).multiply(p[0]).toPlainString();
    }

    private synchronized JsonObject stopLoss(String user, JsonObject in) {
        String symbol = Exchange.str(in, "symbol");
        held(user, symbol);
        JsonObject saved = in.deepCopy();
        saved.addProperty("id", user + "-" + symbol + "-profit");
        saved.addProperty("userId", user);
        saved.addProperty("stopPrice", Exchange.str(in, "stop"));
        saved.addProperty("lossPrice", Exchange.str(in, "loss"));
        profits.get(user).put(symbol, saved);
        JsonObject r = new JsonObject();
        r.add("stopPrice", saved.get("stopPrice"));
        r.add("lossPrice", saved.get("lossPrice"));
        return r;
    }

    private JsonObject place(String user, JsonObject in) {
        JsonObject o;
        synchronized (this) {
            JsonObject c = contract(Exchange.str(in, "symbol"));
            String side = Exchange.str(in, "side"), type = in.has("type") ? Exchange.str(in, "type") : "LIMIT";
            BigDecimal size = Exchange.num(in, "size");
            // a take-profit/stop-loss order waits for its trigger price and holds no margin
            JsonObject profit = in.has("profit") && in.get("profit").isJsonObject() ? in.getAsJsonObject("profit") : null;
            BigDecimal price = type.equals("MARKET") ? (profit != null ? Exchange.num(profit, "price") : price(c)) : Exchange.num(in, "price");
            if (size.signum() <= 0 || price.signum() <= 0) throw new Exchange.Failure(422, 30002, "Invalid size or price");
            if (!side.equals("BUY") && !side.equals("SELL")) throw new Exchange.Failure(422, 30003, "Invalid side");
            BigDecimal notional = size.multiply(price);
            // a market order: the margin the fill adds to the position's (what opens or adds takes margin, the part that
            // closes frees its own); a limit order: what it holds while it waits (orderMargin), as the confirm (cost) shows it;
            // a reduce-only or take-profit/stop-loss order takes none
            boolean reduceOnly = in.has("reduceOnly") && in.get("reduceOnly").getAsBoolean();
            BigDecimal[] held = positions.get(user).getOrDefault(c.get("symbol").getAsString(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal signed = side.equals("BUY") ? size : size.negate(), leverage = leverage(user, c.get("symbol").getAsString());
            BigDecimal taken = reduceOnly || profit != null ? BigDecimal.ZERO : type.equals("MARKET") ? marginOf(after(held, signed, price), leverage).subtract(marginOf(held, leverage))
                    : notional.divide(leverage, 8, RoundingMode.HALF_UP);
            if (taken.compareTo(new BigDecimal(cashOf(user).get("available").getAsString())) > 0) {
                throw new Exchange.Failure(422, 30001, "anomaly.open-order/cash-insufficient-balances");
            }
            o = new JsonObject();
            o.addProperty("id", "C" + (orders.size() + 1));
            o.addProperty("userId", user);
            o.add("symbol", c.get("symbol"));
            o.addProperty("side", side);
            o.addProperty("type", type);
            o.addProperty("size", size.toPlainString());
            o.addProperty("price", price.toPlainString());
            o.addProperty("notional", notional.toPlainString());
            o.addProperty("currency", "USDT");
            o.addProperty("reduceOnly", reduceOnly);
            o.addProperty("isLiquidate", false);
            o.addProperty("closePosition", false);
            o.addProperty("ts", System.currentTimeMillis());
            if (profit != null) o.add("profit", profit);
            if (type.equals("MARKET") && profit == null) {
                BigDecimal[] p = positions.get(user).computeIfAbsent(c.get("symbol").getAsString(), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                if (p[0].signum() != 0 && p[0].signum() != signed.signum()) {   // closing realises the PnL
                    BigDecimal closed = p[0].abs().min(size);
                    cash.put(user, cash.get(user).add(price.subtract(p[1]).multiply(closed).multiply(BigDecimal.valueOf(p[0].signum()))));
                }
                positions.get(user).put(c.get("symbol").getAsString(), after(p, signed, price));
                o.addProperty("status", "FILLED");
                o.addProperty("filled", size.toPlainString());
                o.addProperty("filledNotional", notional.toPlainString());
                o.addProperty("avgPrice", price.toPlainString());
            } else {
                o.addProperty("status", "NEW");
                o.addProperty("filled", "0");
                o.addProperty("filledNotional", "0");
                o.addProperty("avgPrice", "0");
            }
            orders.add(o);
        }
        pushPrivate(user, o.get("symbol").getAsString(), o);
        if (o.get("status").getAsString().equals("FILLED")) push("trades", o.get("symbol").getAsString(), null, single(trade(o)));
        return o;
    }

    /**
     * What an order from the form would cost at the user's leverage, as placing it charges: its value and margin, the
     * size the cash allows, the position before and after it (a market order at the latest price).
     */
    private synchronized JsonObject cost(String user, JsonObject in) {
        JsonObject c = contract(Exchange.str(in, "symbol"));
        String symbol = c.get("symbol").getAsString();
        boolean priced = !"MARKET".equals(Exchange.str(in, "type")) && in.has("price") && !in.get("price").isJsonNull() && !Exchange.str(in, "price").isEmpty();
        BigDecimal price = priced ? Exchange.num(in, "price") : price(c), size = Exchange.num(in, "size");
        BigDecimal leverage = leverage(user, symbol);   // the leverage placing the order takes
        BigDecimal available = new BigDecimal(cashOf(user).get("available").getAsString());
        BigDecimal[] p = positions.get(user).getOrDefault(symbol, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        BigDecimal[] n = after(p, Exchange.str(in, "side").equals("BUY") ? size : size.negate(), price);
        BigDecimal total = n[0], entry = n[1];
        JsonObject e = new JsonObject();
        e.addProperty("orderValue", size.multiply(price).toPlainString());
        e.addProperty("orderCost", size.multiply(price).divide(leverage, 8, RoundingMode.HALF_UP).toPlainString());
        e.addProperty("orderSizeCeiling", price.signum() <= 0 ? "0" : available.multiply(leverage).divide(price, 0, RoundingMode.DOWN).toPlainString());
        e.addProperty("markPrice", price(c).toPlainString());
        e.addProperty("isCross", in.has("isCross") && in.get("isCross").getAsBoolean());
        e.addProperty("oldLeverage", leverage(user, symbol).toPlainString());
        e.addProperty("newLeverage", leverage.toPlainString());
        e.addProperty("oldSize", p[0].toPlainString());
        e.addProperty("oldEntryPrice", p[1].toPlainString());
        e.addProperty("oldNotional", p[0].abs().multiply(p[1]).toPlainString());
        e.addProperty("oldMargin", marginOf(p, leverage(user, symbol)).toPlainString());
        e.addProperty("newSize", total.toPlainString());
        e.addProperty("newEntryPrice", entry.toPlainString());
        e.addProperty("newNotional", total.abs().multiply(entry).toPlainString());
        e.addProperty("newMargin", marginOf(n, leverage).toPlainString());
        return e;
    }

    /**
     * The position p after a fill of the signed size at the price, as placing fills it and its confirm (cost) tells it: the
     * entry price averaged when it adds, kept when it reduces, the price when it reverses; an isolated position keeps its
     * added margin, and closed, its margin mode (as the contract keeps its leverage).
     */
    private static BigDecimal[] after(BigDecimal[] p, BigDecimal signed, BigDecimal price) {
        BigDecimal total = p[0].add(signed);
        BigDecimal entry = total.signum() == 0 ? BigDecimal.ZERO : p[0].signum() * signed.signum() >= 0
                ? p[0].abs().multiply(p[1]).add(signed.abs().multiply(price)).divide(total.abs(), 8, RoundingMode.HALF_UP)
                : total.signum() == p[0].signum() ? p[1] : price;
        return p.length < 3 ? new BigDecimal[]{total, entry} : new BigDecimal[]{total, entry, total.signum() == 0 ? BigDecimal.ZERO : p[2]};
    }

    private void cancel(String user, String id) {
        JsonObject o = null;
        synchronized (this) {
            for (JsonObject x : orders) if (x.get("id").getAsString().equals(id) && x.get("userId").getAsString().equals(user)) o = x;
            if (o == null) throw new Exchange.Failure(404, 40402, "anomaly.order/not-found");
            if (!o.get("status").getAsString().equals("NEW")) throw new Exchange.Failure(422, 30004, "anomaly.order/closed");
            o.addProperty("status", "CANCELED");
        }
        pushPrivate(user, o.get("symbol").getAsString(), o);
    }

    // ---- the socket ----------------------------------------------------------------------

    WebSocketListener socket() {
        return new Socket();
    }

    private void pushPrivate(String user, String symbol, JsonObject order) {
        push("orders", null, user, single(order));
        push("cash", null, user, single(cashOf(user)));
        if (positions.get(user).containsKey(symbol)) push("positions", symbol, user, single(position(user, symbol)));
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private void push(String topic, String symbol, String user, JsonElement data) {
        for (Socket s : sockets) s.update(topic, symbol, user, data);
    }

    private class Socket extends WebSocketListener {
        private volatile WebSocket ws;
        private volatile String user;
        private final List<JsonObject> subscribed = new CopyOnWriteArrayList<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sockets.add(this);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String op = msg.has("op") ? msg.get("op").getAsString() : "";
            JsonArray args = msg.has("args") ? msg.getAsJsonArray("args") : new JsonArray();
            for (JsonElement a : args) {
                JsonObject arg = a.getAsJsonObject();
                switch (op) {
                    case "authorization": {
                        JsonObject reply = new JsonObject(), topic = new JsonObject();
                        topic.addProperty("topic", "authorization");
                        reply.add("arg", topic);
                        try {
                            user = exchange.userOf("Bearer " + arg.get("token").getAsString());
                            reply.addProperty("success", true);
                        } catch (Exchange.Failure f) {
                            reply.addProperty("success", false);
                        }
                        ws.send(reply.toString());
                        break;
                    }
                    case "subscribe":
                        subscribed.add(arg);
                        snapshot(arg);
                        break;
                    case "unsubscribe":
                        subscribed.remove(arg);
                        break;
                    default:
                        break;
                }
            }
        }

        private void snapshot(JsonObject arg) {
            String topic = arg.get("topic").getAsString();
            String symbol = arg.has("symbol") ? arg.get("symbol").getAsString() : null;
            JsonElement data;
            try {
                switch (topic) {
                    case "instruments": data = symbol == null ? instruments() : single(instrument(contract(symbol))); break;
                    case "candlesticks": data = candles(symbol, arg.get("type").getAsString(), 100, 0, Long.MAX_VALUE); break;
                    case "orders": data = user == null ? null : orders(user, null, true); break;
                    case "cash": data = user == null ? null : single(cashOf(user)); break;
                    case "positions": data = user == null ? null : symbol == null ? accounts(user).getAsJsonArray("positions") : single(position(user, contract(symbol).get("symbol").getAsString())); break;
                    case "orderBookL2": data = orderBook(contract(symbol)); break;
                    case "trades": data = fills(contract(symbol).get("symbol").getAsString()); break;
                    default: data = new JsonArray();
                }
            } catch (Exchange.Failure f) {
                return;
            }
            if (data != null) send("snapshot", arg, data);
        }

        void update(String topic, String symbol, String forUser, JsonElement data) {
            if (forUser != null && !forUser.equals(user)) return;
            for (JsonObject arg : subscribed) {
                if (!arg.get("topic").getAsString().equals(topic)) continue;
                if (symbol != null && arg.has("symbol") && !arg.get("symbol").getAsString().equals(symbol)) continue;
                send("update", arg, data);
            }
        }

        private void send(String action, JsonObject arg, JsonElement data) {
            JsonObject m = new JsonObject();
            m.addProperty("action", action);
            m.add("arg", arg);
            m.add("data", data);
            WebSocket s = ws;
            if (s != null) s.send(m.toString());
        }
    }

    /** The contract cash's side of a transfer between the user's accounts: USDT, not past what orders and positions leave free. */
    public synchronized BigDecimal move(String user, String symbol, String marketUuid, BigDecimal delta) {
        if (!symbol.equals("USDT")) throw new Exchange.Failure(422, 30000, "The contract account holds USDT");
        if (balance(user, symbol, null)[0].add(delta).signum() < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
        cash.put(user, cash.get(user).add(delta));
        push("cash", null, user, single(cashOf(user)));
        return cash.get(user);
    }

    public synchronized BigDecimal[] balance(String user, String symbol, String marketUuid) {
        if (!symbol.equals("USDT")) return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
        BigDecimal held = orderMargin(user).add(positionMargin(user));
        return new BigDecimal[]{cash.get(user).subtract(held), held};
    }
}
