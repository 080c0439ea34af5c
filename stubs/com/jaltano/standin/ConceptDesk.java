/*
 * Stand-in for the exchange's concept (sector) service, which can't be had here: the routes under
 * https://{api host}/api/fox/v1/, served by ExchangeServer. The concepts and their coins are seeded
 * from "concepts" in stubs/standin/exchange.json; prices, changes and volumes come from each coin's
 * USDT market, so they follow the markets.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ConceptDesk {

    private final Exchange exchange;

    ConceptDesk(Exchange exchange) {
        this.exchange = exchange;
    }

    void routes(ExchangeServer s) {
        s.on("GET", "fox/v1/assets", (r, m, b) -> wrap("assets", assets()));
        s.on("GET", "fox/v1/concepts", (r, m, b) -> wrap("concepts", concepts()));
        s.on("GET", "fox/v1/rankings/([^/]+)", (r, m, b) -> {
            JsonObject ranking = new JsonObject();
            ranking.add("assets", ranking(m.group(1)));
            return wrap("ranking", ranking);
        });
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private JsonArray seeded() {
        return exchange.seed.has("concepts") ? exchange.seed.getAsJsonArray("concepts") : new JsonArray();
    }

    /** A coin as the service describes it, from its USDT market; null without one. */
    private JsonObject asset(String symbol) {
        JsonObject pair = null;
        for (JsonElement e : exchange.seed.getAsJsonArray("pairs")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("base").getAsString().equals(symbol) && p.get("quote").getAsString().equals("USDT")) pair = p;
        }
        if (pair == null) return null;
        JsonObject t = exchange.ticker(pair.get("uuid").getAsString()), a = new JsonObject();
        BigDecimal price = new BigDecimal(t.get("close").getAsString());
        BigDecimal change = new BigDecimal(t.get("daily_change_perc").getAsString()).movePointLeft(2);   // a fraction
        BigDecimal volume = new BigDecimal(t.get("volume").getAsString()).multiply(price).setScale(2, RoundingMode.HALF_UP);
        a.add("id", pair.get("uuid"));
        a.addProperty("symbol", symbol);
        for (JsonElement e : exchange.seed.getAsJsonArray("assets")) {
            if (e.getAsJsonObject().get("symbol").getAsString().equals(symbol)) a.add("name", e.getAsJsonObject().get("name"));
        }
        a.addProperty("price", price.toPlainString());
        a.addProperty("price_high_24h", t.get("high").getAsString());
        a.addProperty("price_low_24h", t.get("low").getAsString());
        a.addProperty("price_change_24h", price.subtract(new BigDecimal(t.get("open").getAsString())).toPlainString());
        a.addProperty("price_change", a.get("price_change_24h").getAsString());
        a.addProperty("price_change_percentage_24h", change.toPlainString());
        a.addProperty("price_change_percentage", change.toPlainString());
        a.addProperty("total_volume_24h", volume.toPlainString());
        a.addProperty("total_volume", volume.toPlainString());
        a.addProperty("turnover_rate", "0");
        a.addProperty("market_cap", "0");
        a.addProperty("rank_value", volume.toPlainString());
        a.add("trade_name", pair.get("name"));
        JsonArray ids = new JsonArray();
        for (JsonElement c : seeded()) {
            for (JsonElement coin : c.getAsJsonObject().getAsJsonArray("symbols")) {
                if (coin.getAsString().equals(symbol)) ids.add(c.getAsJsonObject().get("id"));
            }
        }
        a.add("concept_ids", ids);
        return a;
    }

    private JsonArray assets() {
        JsonArray list = new JsonArray();
        for (JsonElement e : exchange.seed.getAsJsonArray("assets")) {
            JsonObject a = asset(e.getAsJsonObject().get("symbol").getAsString());
            if (a != null) list.add(a);
        }
        return list;
    }

    private static BigDecimal change(JsonObject asset) {
        return new BigDecimal(asset.get("price_change_percentage_24h").getAsString());
    }

    /** Each concept with its coins' mean change, the shares of its coins up and down, and its two best coins. */
    private JsonArray concepts() {
        JsonArray list = new JsonArray();
        for (JsonElement e : seeded()) {
            JsonObject seed = e.getAsJsonObject(), c = new JsonObject();
            List<JsonObject> coins = new ArrayList<>();
            for (JsonElement s : seed.getAsJsonArray("symbols")) {
                JsonObject a = asset(s.getAsString());
                if (a != null) coins.add(a);
            }
            if (coins.isEmpty()) continue;
            coins.sort(Comparator.comparing(ConceptDesk::change).reversed());
            BigDecimal sum = BigDecimal.ZERO;
            int up = 0, down = 0;
            for (JsonObject a : coins) {
                sum = sum.add(change(a));
                if (change(a).signum() >= 0) up++; else down++;
            }
            c.addProperty("trend_type", seed.get("id").getAsString());
            c.add("name", seed.get("name"));
            c.add("detail", seed.get("detail"));
            c.addProperty("change_percent", sum.divide(BigDecimal.valueOf(coins.size()), 4, RoundingMode.HALF_UP).toPlainString());
            c.addProperty("up_percent", String.valueOf(100 * up / coins.size()));
            c.addProperty("down_percent", String.valueOf(100 * down / coins.size()));
            c.add("primary_asset", coin(coins.get(0)));
            c.add("secondary_asset", coin(coins.get(Math.min(1, coins.size() - 1))));
            list.add(c);
        }
        return list;
    }

    private static JsonObject coin(JsonObject asset) {
        JsonObject c = new JsonObject();
        c.add("symbol", asset.get("symbol"));
        c.add("price", asset.get("price"));
        c.add("price_change_percentage", asset.get("price_change_percentage_24h"));
        return c;
    }

    /** The coins by a ranking key; the stand-in's markets keep one day, so every period ranks that day. */
    private JsonArray ranking(String key) {
        List<JsonObject> coins = new ArrayList<>();
        for (JsonElement e : assets()) coins.add(e.getAsJsonObject());
        Comparator<JsonObject> by;
        switch (key) {
            case "PRICE_CHANGE_PERCENTAGE_UP": by = Comparator.comparing(ConceptDesk::change).reversed(); break;
            case "PRICE_CHANGE_PERCENTAGE_DOWN": by = Comparator.comparing(ConceptDesk::change); break;
            case "TOTAL_VOLUME": by = Comparator.comparing((JsonObject a) -> new BigDecimal(a.get("total_volume_24h").getAsString())).reversed(); break;
            case "TURNOVER_RATE": by = Comparator.comparing((JsonObject a) -> new BigDecimal(a.get("turnover_rate").getAsString())).reversed(); break;
            default: throw new Exchange.Failure(404, 40400, "No such ranking");
        }
        coins.sort(by);
        JsonArray list = new JsonArray();
        for (JsonObject a : coins) list.add(a);
        return list;
    }
}
