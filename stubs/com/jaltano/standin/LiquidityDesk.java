/*
 * Stand-in for the exchange's liquidity pools (AMM), which can't be had here: the routes under
 * https://{api host}/api/xn/v1/ for liquidities, served by ExchangeServer. The pools are seeded from
 * "liquidity" in stubs/standin/exchange.json: one pool per market with its base and quote reserves
 * and the shares issued against them (the seeded shares belong to no user). Adding takes both
 * amounts, at the pool's ratio, from the user's spot balances into the reserves and gives shares in
 * proportion; removing a fraction of the user's shares gives back that part of both reserves to the
 * spot balances. Every add and remove is kept as a record. No trades go through the pools here, so
 * no rewards accrue: the reward lists are empty and a claim pays nothing. Also the liquidity (AMM)
 * agreement (xn/v1/me/disclaimer/confirm, business 2), kept on the user, which the profile reads.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LiquidityDesk {

    private static final class Pool {
        final JsonObject pair;
        BigDecimal base, quote, shares;
        /** user -> {shares, principal in USDT} */
        final Map<String, BigDecimal[]> holders = new LinkedHashMap<>();

        Pool(JsonObject pair) {
            this.pair = pair;
        }

        String base() {
            return pair.get("base").getAsString();
        }

        String quote() {
            return pair.get("quote").getAsString();
        }

        BigDecimal[] holder(String user) {
            return holders.computeIfAbsent(user, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        }
    }

    private final Exchange exchange;
    /** by market uuid */
    private final Map<String, Pool> pools = new LinkedHashMap<>();
    private final List<JsonObject> records = new ArrayList<>();

    LiquidityDesk(Exchange exchange) {
        this.exchange = exchange;
        if (!exchange.seed.has("liquidity")) return;
        for (JsonElement e : exchange.seed.getAsJsonArray("liquidity")) {
            JsonObject s = e.getAsJsonObject();
            Pool p = new Pool(exchange.pairSeed(s.get("pair").getAsString()));
            p.base = new BigDecimal(s.get("base").getAsString());
            p.quote = new BigDecimal(s.get("quote").getAsString());
            p.shares = new BigDecimal(s.get("shares").getAsString());
            pools.put(p.pair.get("uuid").getAsString(), p);
        }
    }

    void routes(ExchangeServer s) {
        s.on("GET", "xn/v1/liquidities", (r, m, b) -> {
            JsonArray list = new JsonArray();
            for (Pool p : pools.values()) list.add(product(p));
            return list;
        });
        s.on("GET", "xn/v1/liquidity/([^/]+)", (r, m, b) -> product(pool(m.group(1))));
        s.on("GET", "xn/v1/liquidities/([^/]+)/calculation_amount", (r, m, b) -> {
            Pool p = pool(m.group(1));
            JsonObject o = new JsonObject();
            synchronized (exchange) {
                o.addProperty("base_lock", plain(p.base));
                o.addProperty("quote_lock", plain(p.quote));
            }
            return o;
        });
        s.on("GET", "xn/v1/me/liquidities", (r, m, b) -> {
            String user = s.user(r);
            JsonArray list = new JsonArray();
            synchronized (exchange) {
                for (Pool p : pools.values()) if (p.holder(user)[0].signum() > 0) list.add(position(p, user));
            }
            return list;
        });
        // no trades go through the pools here: nothing is earned, nothing is left to claim
        s.on("GET", "xn/v1/me/liquidities/plat_rewards", (r, m, b) -> {
            s.user(r);
            return new JsonArray();
        });
        s.on("POST", "xn/v1/me/liquidities/plat_rewards", (r, m, b) -> {
            s.user(r);
            pool(Exchange.str(b, "market_uuid"));
            return new JsonArray();
        });
        // after plat_rewards, which this pattern would take too
        s.on("GET", "xn/v1/me/liquidities/([^/]+)", (r, m, b) -> position(pool(m.group(1)), s.user(r)));
        s.on("POST", "xn/v1/me/liquidity", (r, m, b) -> add(s.user(r), Exchange.str(b, "market_uuid"),
                Exchange.num(b, "base_amount"), Exchange.num(b, "quote_amount")));
        s.on("POST", "xn/v1/me/liquidity/remove", (r, m, b) -> remove(s.user(r), Exchange.str(b, "market_uuid"),
                Exchange.num(b, "ratio")));
        s.on("GET", "xn/v1/me/liquidity/details", (r, m, b) -> details(s.user(r), ExchangeServer.q(r, "market_uuid"),
                ExchangeServer.qi(r, "limit")));
        s.on("GET", "xn/v1/me/liquidity/details/([^/]+)", (r, m, b) -> record(s.user(r), m.group(1)));
        s.on("GET", "xn/v1/me/liquidity/rewards", (r, m, b) -> {
            s.user(r);
            return new JsonArray();
        });
        s.on("POST", "xn/v1/me/disclaimer/confirm", (r, m, b) -> {
            JsonObject u = exchange.users.get(s.user(r));
            if (b.has("business") && b.get("business").getAsInt() == 2) {
                synchronized (exchange) {
                    u.addProperty("is_agreed_amm", true);
                }
                return new JsonObject();
            }
            throw new Exchange.Failure(404, 40400, "No such agreement here");
        });
    }

    private Pool pool(String marketUuid) {
        Pool p = pools.get(marketUuid);
        if (p == null) throw new Exchange.Failure(404, 50100, "No liquidity pool for this market");
        return p;
    }

    private static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private JsonObject asset(String symbol) {
        JsonObject a = new JsonObject();
        a.add("uuid", exchange.assets.get(symbol).get("uuid"));
        a.addProperty("symbol", symbol);
        a.addProperty("logo", "");
        a.add("scale", exchange.assets.get(symbol).get("scale"));
        return a;
    }

    private int scale(String symbol) {
        return exchange.assets.get(symbol).get("scale").getAsInt();
    }

    /** What amounts of both assets are worth in USDT at the markets' last prices. */
    private BigDecimal value(Pool p, BigDecimal base, BigDecimal quote) {
        return base.multiply(exchange.price(p.base(), "USDT")).add(quote.multiply(exchange.price(p.quote(), "USDT")));
    }

    private void describe(Pool p, JsonObject o) {
        o.add("market_uuid", p.pair.get("uuid"));
        o.add("market_name", p.pair.get("name"));
        o.add("base_asset", asset(p.base()));
        o.add("quote_asset", asset(p.quote()));
        o.add("base_scale", p.pair.get("base_scale"));
        o.add("quote_scale", p.pair.get("quote_scale"));
    }

    /** The pool as the market list and the pool screen read it. */
    private JsonObject product(Pool p) {
        JsonObject o = new JsonObject();
        synchronized (exchange) {
            describe(p, o);
            o.addProperty("total_lock", value(p, p.base, p.quote).setScale(2, RoundingMode.DOWN).toPlainString());
            o.addProperty("base_lock", plain(p.base));
            o.addProperty("quote_lock", plain(p.quote));
        }
        o.addProperty("7d_yield", "0");
        o.addProperty("24h_yield", "0");
        o.addProperty("volume", "0");
        o.add("plat_yields", new JsonArray());
        return o;
    }

    /** The user's part of the pool: shares, both amounts they stand for, worth, principal, earnings. */
    private JsonObject position(Pool p, String user) {
        JsonObject o = new JsonObject();
        synchronized (exchange) {
            BigDecimal[] h = p.holder(user);
            BigDecimal base = p.base.multiply(h[0]).divide(p.shares, scale(p.base()), RoundingMode.DOWN);
            BigDecimal quote = p.quote.multiply(h[0]).divide(p.shares, scale(p.quote()), RoundingMode.DOWN);
            BigDecimal worth = value(p, base, quote).setScale(2, RoundingMode.DOWN);
            describe(p, o);
            o.add("base_precision", p.pair.get("base_scale"));
            o.add("quote_precision", p.pair.get("quote_scale"));
            o.addProperty("share", plain(h[0]));
            o.addProperty("total_share", plain(p.shares));
            for (String key : new String[]{"base_share", "base_amount", "base_provided"}) o.addProperty(key, plain(base));
            for (String key : new String[]{"quote_share", "quote_amount", "quote_provided"}) o.addProperty(key, plain(quote));
            o.addProperty("total_provided", plain(worth));
            o.addProperty("total_value", plain(worth));
            o.addProperty("principal", plain(h[1]));
            o.addProperty("earnings", plain(worth.subtract(h[1])));
        }
        o.addProperty("base_reward", "0");
        o.addProperty("quote_reward", "0");
        o.addProperty("total_apr", "0");
        o.add("apr_rewards", new JsonArray());
        o.add("plat_yields", new JsonArray());
        o.add("unclaimed_rewards", new JsonArray());
        return o;
    }

    /**
     * Adds to the pool at its ratio: the smaller of the two given parts of the reserves is taken of
     * both (what is over of the other amount stays with the user), and that part of the shares is
     * issued to the user.
     */
    public JsonObject add(String user, String marketUuid, BigDecimal base, BigDecimal quote) {
        Pool p = pool(marketUuid);
        if (base.signum() <= 0 || quote.signum() <= 0) throw new Exchange.Failure(422, 30002, "Invalid amount");
        synchronized (exchange) {
            BigDecimal part = base.divide(p.base, 18, RoundingMode.DOWN).min(quote.divide(p.quote, 18, RoundingMode.DOWN));
            BigDecimal baseIn = p.base.multiply(part).setScale(scale(p.base()), RoundingMode.UP).min(base);
            BigDecimal quoteIn = p.quote.multiply(part).setScale(scale(p.quote()), RoundingMode.UP).min(quote);
            BigDecimal minted = p.shares.multiply(baseIn).divide(p.base, 8, RoundingMode.DOWN)
                    .min(p.shares.multiply(quoteIn).divide(p.quote, 8, RoundingMode.DOWN));
            if (minted.signum() <= 0) throw new Exchange.Failure(422, 30002, "Invalid amount");
            if (exchange.balances.get(user).get(p.base())[0].compareTo(baseIn) < 0
                    || exchange.balances.get(user).get(p.quote())[0].compareTo(quoteIn) < 0) {
                throw new Exchange.Failure(422, 10014, "Insufficient balance");
            }
            exchange.move(user, p.base(), baseIn.negate(), BigDecimal.ZERO);
            exchange.entry(user, p.base(), baseIn.negate(), "LIQUIDITYIN");
            exchange.move(user, p.quote(), quoteIn.negate(), BigDecimal.ZERO);
            exchange.entry(user, p.quote(), quoteIn.negate(), "LIQUIDITYIN");
            BigDecimal[] h = p.holder(user);
            h[1] = h[1].add(value(p, baseIn, quoteIn));
            h[0] = h[0].add(minted);
            p.base = p.base.add(baseIn);
            p.quote = p.quote.add(quoteIn);
            p.shares = p.shares.add(minted);
            return record(p, user, "ADD", baseIn, quoteIn, minted, minted.divide(p.shares, 8, RoundingMode.DOWN));
        }
    }

    /** Takes a fraction (0 to 1) of the user's shares out of the pool and pays that part of both reserves. */
    JsonObject remove(String user, String marketUuid, BigDecimal ratio) {
        Pool p = pool(marketUuid);
        if (ratio.signum() <= 0) throw new Exchange.Failure(422, 30002, "Invalid ratio");
        synchronized (exchange) {
            BigDecimal[] h = p.holder(user);
            if (ratio.compareTo(BigDecimal.ONE) > 0 || h[0].signum() == 0) {
                throw new Exchange.Failure(422, 50103, "More than the liquidity held");
            }
            BigDecimal burnt = ratio.compareTo(BigDecimal.ONE) == 0 ? h[0] : h[0].multiply(ratio).setScale(8, RoundingMode.DOWN);
            BigDecimal baseOut = p.base.multiply(burnt).divide(p.shares, scale(p.base()), RoundingMode.DOWN);
            BigDecimal quoteOut = p.quote.multiply(burnt).divide(p.shares, scale(p.quote()), RoundingMode.DOWN);
            BigDecimal poolPart = burnt.divide(p.shares, 8, RoundingMode.DOWN);
            p.base = p.base.subtract(baseOut);
            p.quote = p.quote.subtract(quoteOut);
            p.shares = p.shares.subtract(burnt);
            h[1] = h[1].subtract(h[1].multiply(burnt).divide(h[0], 8, RoundingMode.DOWN));
            h[0] = h[0].subtract(burnt);
            exchange.move(user, p.base(), baseOut, BigDecimal.ZERO);
            exchange.entry(user, p.base(), baseOut, "LIQUIDITYOUT");
            exchange.move(user, p.quote(), quoteOut, BigDecimal.ZERO);
            exchange.entry(user, p.quote(), quoteOut, "LIQUIDITYOUT");
            return record(p, user, "REMOVE", baseOut, quoteOut, burnt, poolPart);
        }
    }

    private JsonObject record(Pool p, String user, String type, BigDecimal base, BigDecimal quote, BigDecimal shares, BigDecimal poolPart) {
        JsonObject o = new JsonObject();
        describe(p, o);
        o.addProperty("guid", UUID.randomUUID().toString());
        o.addProperty("type", type);
        o.addProperty("state", "SUCCESS");
        o.addProperty("share", plain(p.holder(user)[0]));
        o.addProperty("delta_share", plain(shares));
        o.addProperty("delta_base_amount", plain(base));
        o.addProperty("delta_quote_amount", plain(quote));
        o.addProperty("delta_share_ratio", plain(poolPart));
        o.addProperty("created_at", Exchange.now());
        o.addProperty("user", user);
        records.add(o);
        return view(o);
    }

    private static JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("user");
        return v;
    }

    /** The user's adds and removes, newest first, of one market unless none is given. */
    private JsonArray details(String user, String marketUuid, int limit) {
        JsonArray list = new JsonArray();
        synchronized (exchange) {
            for (int i = records.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
                JsonObject o = records.get(i);
                if (!o.get("user").getAsString().equals(user)) continue;
                if (marketUuid != null && !marketUuid.isEmpty() && !o.get("market_uuid").getAsString().equals(marketUuid)) continue;
                list.add(view(o));
            }
        }
        return list;
    }

    private JsonObject record(String user, String guid) {
        synchronized (exchange) {
            for (JsonObject o : records) {
                if (o.get("guid").getAsString().equals(guid) && o.get("user").getAsString().equals(user)) return view(o);
            }
        }
        throw new Exchange.Failure(404, 40400, "No such liquidity record");
    }

    /** The user's shares of a market's pool and the pool's shares in all (for tests). */
    public BigDecimal[] shares(String user, String marketUuid) {
        synchronized (exchange) {
            Pool p = pool(marketUuid);
            return new BigDecimal[]{p.holder(user)[0], p.shares};
        }
    }
}
