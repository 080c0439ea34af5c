/*
 * Stand-in for the exchange's OTC (P2P) server, which can't be had here: the OTC API under
 * https://{otc host}/api/otc/, served by ExchangeServer. Ads of a stand-in merchant, seeded from
 * the "otc" part of stubs/standin/exchange.json; the user's OTC balances; orders against the ads
 * (create, mark paid, which the merchant answers by releasing, cancel, release of a sell order).
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OtcDesk {

    private static final int PROCESS = 1, DONE = 2, CANCELLED = 4, UNPAID = 1, PAID = 2;

    private final Exchange exchange;
    private final Map<String, JsonObject> ads = new LinkedHashMap<>();
    private final Map<String, JsonObject> merchants = new LinkedHashMap<>();
    /** user -> symbol -> {available, locked} */
    private final Map<String, Map<String, BigDecimal[]>> balances = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();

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
        }
    }

    void routes(ExchangeServer s) {
        s.onOtc("GET", "v2/trade/list/all", (r, m, b) -> adList(ExchangeServer.q(r, "token_type"), ExchangeServer.q(r, "type"), ExchangeServer.q(r, "currency")));
        s.onOtc("GET", "v2/user/asset/list", (r, m, b) -> assets(s.user(r)));
        s.onOtc("GET", "v2/complain/reasons", (r, m, b) -> exchange.seed.getAsJsonObject("otc").getAsJsonArray("complain_reasons"));
        s.onOtc("POST", "v2/order/buy/create", (r, m, b) -> create(s.user(r), b, "sell"));
        s.onOtc("POST", "v2/order/sell/create", (r, m, b) -> create(s.user(r), b, "buy"));
        s.onOtc("GET", "v2/order/search", (r, m, b) -> search(s.user(r), ExchangeServer.qi(r, "order_status")));
        s.onOtc("GET", "v2/order/detail/([^/]+)", (r, m, b) -> view(order(s.user(r), m.group(1))));
        s.onOtc("PUT", "v2/order/payment/confirm", (r, m, b) -> paid(s.user(r), Exchange.str(b, "order_serial")));
        s.onOtc("PUT", "v2/order/cancel", (r, m, b) -> {
            cancel(s.user(r), Exchange.str(b, "order_serial"));
            return new JsonObject();
        });
        s.onOtc("PUT", "v2/order/deliver", (r, m, b) -> {
            release(s.user(r), Exchange.str(b, "order_serial"));
            return new JsonObject();
        });
    }

    private synchronized JsonObject adList(String token, String type, String currency) {
        JsonArray list = new JsonArray();
        for (JsonObject ad : ads.values()) {
            if (token != null && !token.isEmpty() && !token.equals(ad.get("token_type").getAsString())) continue;
            if (type != null && !type.isEmpty() && !type.equals(ad.get("type").getAsString())) continue;
            if (currency != null && !currency.isEmpty() && !currency.equals(ad.get("currency").getAsString())) continue;
            list.add(ad(ad));
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    private JsonObject ad(JsonObject seed) {
        JsonObject ad = seed.deepCopy();
        ad.remove("type");
        ad.addProperty("user_name", merchants.get(seed.get("cid").getAsString()).get("name").getAsString());
        ad.addProperty("currency_precision", 2);
        ad.addProperty("token_precision", 6);
        ad.addProperty("month_rate", "99%");
        ad.addProperty("total_times", "100");
        ad.addProperty("show_bm", "0");
        ad.addProperty("created_time", Exchange.now());
        ad.addProperty("updated_time", Exchange.now());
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
        BigDecimal amount = Exchange.num(in, "token_amount");
        BigDecimal price = ad.get("price").getAsBigDecimal(), cash = amount.multiply(price);
        if (amount.signum() <= 0 || amount.compareTo(ad.get("remain_amount").getAsBigDecimal()) > 0) {
            throw new Exchange.Failure(422, 4002, "Amount out of the ad's range");
        }
        if (cash.compareTo(ad.get("min_pay").getAsBigDecimal()) < 0) throw new Exchange.Failure(422, 4003, "Below the ad's minimum");
        String symbol = ad.get("token_type").getAsString();
        boolean buying = adType.equals("sell");
        if (!buying) lock(user, symbol, amount);
        ad.addProperty("remain_amount", ad.get("remain_amount").getAsBigDecimal().subtract(amount).toPlainString());
        JsonObject o = new JsonObject();
        o.addProperty("order_serial", "OTC" + (orders.size() + 1001));
        o.addProperty("ads_id", ad.get("id").getAsString());
        o.addProperty("user", user);
        o.addProperty("created_at", Exchange.now());
        o.addProperty("updated_at", Exchange.now());
        o.add("currency", ad.get("currency"));
        o.add("token_type", ad.get("token_type"));
        o.addProperty("price", price.toPlainString());
        o.addProperty("token_amount", amount.toPlainString());
        o.addProperty("total_price", cash.toPlainString());
        o.addProperty("status", PROCESS);
        o.addProperty("paid", UNPAID);
        o.addProperty("ads_type", buying ? 2 : 1);
        o.addProperty("buyer_cid", buying ? user : ad.get("cid").getAsString());
        o.addProperty("seller_cid", buying ? ad.get("cid").getAsString() : user);
        o.addProperty("bu", in.has("business_unit") ? in.get("business_unit").getAsInt() : 1);   // 1 NORMAL, 2 LIGHTNING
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
            if (o.get("user").getAsString().equals(user) && (status == 0 || o.get("status").getAsInt() == status)) list.add(view(o));
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return result;
    }

    /** The buyer marks the order paid; the stand-in merchant then releases the tokens. */
    private synchronized JsonObject paid(String user, String serial) {
        JsonObject o = open(user, serial);
        if (!o.get("buyer_cid").getAsString().equals(user)) throw new Exchange.Failure(422, 4006, "Only the buyer pays");
        o.addProperty("paid", PAID);
        BigDecimal[] b = balances.get(user).get(o.get("token_type").getAsString());
        b[0] = b[0].add(o.get("token_amount").getAsBigDecimal());
        o.addProperty("status", DONE);
        o.addProperty("updated_at", Exchange.now());
        return view(o);
    }

    /** The seller releases the tokens of a sell order to the merchant. */
    private synchronized void release(String user, String serial) {
        JsonObject o = open(user, serial);
        if (!o.get("seller_cid").getAsString().equals(user)) throw new Exchange.Failure(422, 4007, "Only the seller releases");
        BigDecimal[] b = balances.get(user).get(o.get("token_type").getAsString());
        b[1] = b[1].subtract(o.get("token_amount").getAsBigDecimal());
        o.addProperty("status", DONE);
        o.addProperty("updated_at", Exchange.now());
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
        o.addProperty("updated_at", Exchange.now());
    }

    private JsonObject open(String user, String serial) {
        JsonObject o = order(user, serial);
        if (o.get("status").getAsInt() != PROCESS) throw new Exchange.Failure(422, 4008, "Order is closed");
        return o;
    }

    private JsonObject view(JsonObject o) {
        JsonObject v = o.deepCopy();
        v.remove("user");
        JsonObject info = new JsonObject();
        info.add("remark", ads.get(o.get("ads_id").getAsString()).get("remark"));
        v.add("ads_info", info);
        v.add("payment_accounts", new JsonArray());
        v.addProperty("show_refer", 0);
        return v;
    }
}
