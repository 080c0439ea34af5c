/*
 * Stand-in for the exchange's servers, which can't be had here. One okhttp MockWebServer on the
 * loopback (a free port, plain http: the app's scheme setting is "http" for it) answers the REST API
 * (https://{api host}/api/...) from the in-memory Exchange, with AccountDesk for the account centre
 * (/api/uc/...), MarginDesk for margin loans (/api/mg/v1/...), ConceptDesk for the sector boards
 * (/api/fox/v1/...), LiquidityDesk for the liquidity pools (/api/xn/v1/... liquidities) and
 * WalletDesk for the wallet (the fund and coffer accounts, each account kind's worth, ledgers,
 * deposits, the withdrawal whitelist, the savings); the OTC API (/api/otc/...: OtcDesk) and the
 * contract API (/api/contract/v1/...: ContractDesk); and upgrades /ws/v2 (the spot market socket,
 * protobuf frames: SpotSocket) and /ws/contract/v3/realtime (the contract socket, JSON topics:
 * ContractDesk) to web sockets. An unknown path answers 404.
 *
 * Alone: java -cp <class path> com.jaltano.standin.ExchangeServer [port]
 * (prints the host to give the app).
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ExchangeServer extends Dispatcher {

    public final Exchange exchange;
    private final ContractDesk contracts;
    public final AccountDesk accounts;
    public final LiquidityDesk liquidity;
    private final MockWebServer server = new MockWebServer();

    public ExchangeServer(Exchange exchange) {
        this.exchange = exchange;
        this.contracts = new ContractDesk(exchange);
        this.accounts = new AccountDesk(exchange);
        this.liquidity = new LiquidityDesk(exchange);
        routes();
        server.setDispatcher(this);
    }

    /** Starts on 127.0.0.1, on the given port (0: a free one). */
    public ExchangeServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The host, with its port, that the app's settings take for its API, OTC, contract and socket hosts. */
    public String host() {
        return "127.0.0.1:" + server.getPort();
    }

    // ---- REST -----------------------------------------------------------------------------

    interface Route {
        Object answer(RecordedRequest request, Matcher path, JsonObject body);
    }

    /** A route's page of rows and the page_token of the next page (none: the last page), beside the rows in the envelope. */
    static final class Page {
        final JsonArray rows;
        final String token;

        Page(JsonArray rows, String token) {
            this.rows = rows;
            this.token = token;
        }
    }

    private static final class Entry {
        final String method;
        final Pattern path;
        final Route route;
        /** the OTC API wraps its answers as {"status", "msg", "data"}; the contract API does not wrap them */
        final boolean otc, contract;

        Entry(String method, String path, Route route, boolean otc, boolean contract) {
            this.method = method;
            this.path = Pattern.compile("/api/" + (otc ? "otc/" : contract ? "contract/v1/" : "") + path);
            this.route = route;
            this.otc = otc;
            this.contract = contract;
        }
    }

    private final java.util.List<Entry> routes = new java.util.ArrayList<>();

    /** A route of the REST API (https://{api host}/api/...). */
    void on(String method, String path, Route route) {
        routes.add(new Entry(method, path, route, false, false));
    }

    /** A route of the OTC API (https://{otc host}/api/otc/...). */
    void onOtc(String method, String path, Route route) {
        routes.add(new Entry(method, path, route, true, false));
    }

    /** A route of the contract API (https://{contract host}/api/contract/v1/...). */
    void onContract(String method, String path, Route route) {
        routes.add(new Entry(method, path, route, false, true));
    }

    private void routes() {
        // public market data
        on("GET", "v3/ping", (r, m, b) -> {
            JsonObject t = new JsonObject();
            t.addProperty("Timestamp", System.currentTimeMillis() / 1000);
            return t;
        });
        on("GET", "uc/v2/assets", (r, m, b) -> exchange.assetList());
        on("GET", "uc/v2/assets/([^/]+)", (r, m, b) -> asset(m.group(1)));
        on("GET", "xn/v1/markets", (r, m, b) -> exchange.markets());
        on("GET", "xn/v1/asset_pairs", (r, m, b) -> exchange.pairList(q(r, "asset_pair_uuids")));
        on("GET", "xn/v1/rank", (r, m, b) -> exchange.pairList(null));
        on("GET", "xn/v1/asset_pairs/([^/]+)", (r, m, b) -> exchange.pair(m.group(1)));
        on("GET", "xn/v1/asset_pairs/([^/]+)/ticker", (r, m, b) -> exchange.ticker(m.group(1)));
        on("GET", "xn/v1/asset_pairs/([^/]+)/depth", (r, m, b) -> exchange.depth(m.group(1), qi(r, "limit")));
        on("GET", "xn/v1/asset_pairs/([^/]+)/trades", (r, m, b) -> exchange.trades(m.group(1), qi(r, "limit")));
        on("GET", "xn/v1/asset_pairs/([^/]+)/candles", (r, m, b) ->
                exchange.candles(m.group(1), qi(r, "limit"), periodSeconds(q(r, "period"))));
        on("GET", "xn/v1/trading/rules", (r, m, b) -> exchange.tradingRules(q(r, "trading_zone_id"), q(r, "asset_symbol")));
        on("GET", "xn/v1/trading/rules/([^/]+)", (r, m, b) -> exchange.tradingRules(m.group(1)));
        on("GET", "switch/v1/status", (r, m, b) -> null);
        on("GET", "xn/v1/top_assets", (r, m, b) -> exchange.topAssets(qi(r, "limit")));
        on("POST", "uc/v2/price", (r, m, b) -> exchange.prices(Exchange.str(b, "quote"), b.getAsJsonArray("bases")));
        on("GET", "lego/v1/config/promotion_asset_pairs", (r, m, b) -> exchange.promotedPairs(q(r, "location")));
        on("GET", "lego/v1/config/app_home", (r, m, b) -> wrap("configs", exchange.config("app_home")));
        on("GET", "lego/v1/config/app_settings", (r, m, b) -> wrap("settings", exchange.config("app_settings")));
        on("GET", "lego/v1/config/app_update", (r, m, b) -> exchange.appUpdate());
        on("GET", "lego/v1/config/app_onboarding", (r, m, b) -> exchange.config("app_onboarding"));
        on("GET", "lego/v1/config/asset_pair_risk_warnings", (r, m, b) -> {
            JsonElement warnings = exchange.config("asset_pair_risk_warnings").getAsJsonObject().get(q(r, "asset_pair_uuid"));
            return wrap("warnings", warnings == null ? new JsonArray() : warnings);
        });
        // the tips a screen shows (exchange.json's config.tips, by the screen's location), none if it holds none
        on("GET", "lego/v1/tips", (r, m, b) -> {
            JsonElement tips = exchange.config("tips").getAsJsonObject().get(q(r, "location"));
            return wrap("tips", tips == null ? new JsonArray() : tips);
        });
        // session
        on("POST", "uc/v2/login", (r, m, b) -> {
            JsonObject v = new JsonObject();
            String token = exchange.login(Exchange.str(b, "identity"), Exchange.str(b, "password"));
            JsonObject step = accounts.secondStep(token, b);
            if (step != null) return step;
            v.addProperty("token", token);
            v.addProperty("two_fa_verified", true);
            v.add("customer", exchange.profile(exchange.userOf("Bearer " + token)));
            return v;
        });
        on("DELETE", "uc/v2/logout", (r, m, b) -> {
            exchange.userOf(r.getHeader("Authorization"));
            exchange.logout(r.getHeader("Authorization").substring(7));
            return new JsonObject();
        });
        on("GET", "uc/v2/me/session", (r, m, b) -> {
            exchange.userOf(r.getHeader("Authorization"));
            JsonObject t = new JsonObject();
            t.addProperty("token", r.getHeader("Authorization").substring(7));
            return t;
        });
        on("GET", "uc/v2/me/profile", (r, m, b) -> exchange.profile(user(r)));
        on("PUT", "uc/v2/me/profile", (r, m, b) -> exchange.updateProfile(user(r), b));
        on("GET", "viper/v1/me/vip/level", (r, m, b) -> wrap("level", exchange.vipLevel(user(r))));
        // accounts
        on("GET", "xn/v1/me/accounts", (r, m, b) -> exchange.accounts(user(r)));
        on("GET", "uc/v2/me/spot/accounts/([^/]+)", (r, m, b) -> {
            // its balance what it holds, locked funds included, as the spot socket sends it: the app takes locked from it
            JsonObject a = exchange.account(user(r), m.group(1));
            a.addProperty("balance", a.get("balance").getAsBigDecimal().add(a.get("locked_balance").getAsBigDecimal()).toPlainString());
            return a;
        });
        // orders
        on("GET", "xn/v1/me/orders", (r, m, b) -> {
            JsonArray rows = exchange.orders(user(r), q(r, "asset_pair_uuid"), q(r, "state"), q(r, "bu"), qi(r, "limit"), q(r, "page_token"));
            // a full page names its last (oldest) order, after which the next page goes on
            return new Page(rows, rows.size() > 0 && rows.size() == qi(r, "limit")
                    ? rows.get(rows.size() - 1).getAsJsonObject().get("id").getAsString() : null);
        });
        on("POST", "xn/v1/me/orders", (r, m, b) -> exchange.placeOrder(user(r), b));
        on("GET", "xn/v1/me/trades", (r, m, b) -> exchange.myTrades(user(r), q(r, "asset_pair_uuid")));
        on("GET", "xn/v1/me/([^/]+)/trading_fee", (r, m, b) -> {
            user(r);
            return exchange.tradingFee(m.group(1));
        });
        on("POST", "xn/v1/me/orders/cancel", (r, m, b) -> {
            exchange.cancelOrders(user(r), q(r, "asset_pair_uuid"));
            return new JsonObject();
        });
        on("POST", "xn/v1/me/orders/([^/]+)/cancel", (r, m, b) -> {
            exchange.cancelOrder(user(r), m.group(1));
            return new JsonObject();
        });
        // favourite pairs
        on("GET", "xn/v1/me/fave_asset_pairs", (r, m, b) -> exchange.favourites(user(r)));
        on("POST", "xn/v1/me/fave_asset_pairs", (r, m, b) -> {
            exchange.addFavourites(user(r), java.util.Collections.singletonList(Exchange.str(b, "asset_pair_uuid")));
            return new JsonObject();
        });
        on("POST", "xn/v1/me/fave_asset_pairs/top", (r, m, b) -> {
            exchange.addFavourites(user(r), java.util.Collections.singletonList(Exchange.str(b, "asset_pair_uuid")));
            return new JsonObject();
        });
        on("POST", "xn/v1/me/fave_asset_pairs/multi", (r, m, b) -> {
            java.util.List<String> uuids = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement e : b.getAsJsonArray("asset_pair_uuids")) uuids.add(e.getAsString());
            exchange.addFavourites(user(r), uuids);
            return new JsonObject();
        });
        on("DELETE", "xn/v1/me/fave_asset_pairs/([^/]+)", (r, m, b) -> {
            exchange.removeFavourite(user(r), m.group(1));
            return new JsonObject();
        });
        // price alerts
        on("GET", "alert/v1/me/prices", (r, m, b) -> exchange.alerts(user(r), q(r, "asset_pair_uuid")));
        on("POST", "alert/v1/me/prices", (r, m, b) -> exchange.addAlert(user(r), b));
        on("DELETE", "alert/v1/me/prices/([^/]+)", (r, m, b) -> {
            exchange.deleteAlert(user(r), m.group(1));
            return new JsonObject();
        });
        // deposits, withdrawals, transfers
        on("GET", "uc/v2/me/deposits", (r, m, b) -> exchange.deposits(user(r), q(r, "asset_uuid")));
        on("GET", "uc/v2/me/withdrawals", (r, m, b) -> exchange.withdrawals(user(r), q(r, "asset_uuid")));
        on("GET", "uc/v3/assets/accounts", (r, m, b) -> {
            user(r);
            return exchange.assetAccounts();
        });
        on("GET", "cf/v1/me/investments", (r, m, b) -> exchange.investments(user(r), q(r, "asset_uuid"), q(r, "status")));
        on("GET", "cf/v1/me/investments/([0-9]+)", (r, m, b) -> exchange.investment(user(r), Integer.parseInt(m.group(1))));
        on("GET", "xn/v1/me/spot_accounts/details", (r, m, b) -> exchange.ledger(user(r), q(r, "asset_uuid"), q(r, "kind")));
        on("GET", "acct/v1/me/transferable_accounts/([^/]+)", (r, m, b) -> exchange.transferable(user(r), m.group(1)));
        on("GET", "uc/v2/me/assets/([^/]+)/addresses", (r, m, b) -> exchange.addresses(user(r), m.group(1)));
        on("POST", "uc/v2/me/withdrawals", (r, m, b) -> exchange.withdraw(user(r), b));
        on("POST", "uc/v2/me/withdrawals/([^/]+)/confirm", (r, m, b) -> exchange.confirmWithdrawal(user(r), m.group(1), b));
        on("GET", "uc/v2/me/withdrawals/quota", (r, m, b) -> {
            user(r);
            // no quota on the stand-in: the balance is the limit
            JsonObject quota = new JsonObject();
            quota.addProperty("skip_remaining_check", true);
            return quota;
        });
        on("GET", "uc/v2/me/whitelist_addresses", (r, m, b) -> exchange.whitelist(user(r), q(r, "asset_uuids"), q(r, "gateway_name")));
        on("POST", "uc/v2/me/inspect_address", (r, m, b) -> {
            user(r);
            return exchange.inspectAddress(b);
        });
        on("POST", "uc/v3/me/transfers", (r, m, b) -> {
            exchange.transfer(user(r), b);
            return new JsonObject();
        });
        on("GET", "uc/v2/me/transfers", (r, m, b) -> exchange.otcTransfers(user(r), q(r, "asset_uuid")));
        OtcDesk otc = new OtcDesk(exchange);
        otc.routes(this);
        otc.walletRoutes(this);
        accounts.routes(this);
        new MarginDesk(exchange).routes(this);
        new ConceptDesk(exchange).routes(this);
        contracts.routes(this);
        liquidity.routes(this);
        new WalletDesk(exchange).routes(this);
    }

    private JsonObject asset(String symbolOrUuid) {
        return exchange.asset(exchange.symbolOf(symbolOrUuid));
    }

    String user(RecordedRequest r) {
        return exchange.userOf(r.getHeader("Authorization"));
    }

    static String q(RecordedRequest r, String name) {
        HttpUrl url = r.getRequestUrl();
        return url == null ? null : url.queryParameter(name);
    }

    static int qi(RecordedRequest r, String name) {
        String v = q(r, name);
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Exchange.Failure(422, 30000, "Invalid " + name);
        }
    }

    /** Candle.Period names: MIN1 ... MONTH1. */
    static long periodSeconds(String period) {
        if (period == null) return 60;
        Matcher m = Pattern.compile("(MIN|HOUR|DAY|WEEK|MONTH)(\\d+)").matcher(period);
        if (!m.matches()) throw new Exchange.Failure(422, 30000, "Invalid period");
        long unit;
        switch (m.group(1)) {
            case "MIN": unit = 60; break;
            case "HOUR": unit = 3600; break;
            case "DAY": unit = 86400; break;
            case "WEEK": unit = 7 * 86400; break;
            default: unit = 30 * 86400;
        }
        return unit * Long.parseLong(m.group(2));
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (path.equals("/ws/v2")) {
            return new MockResponse().withWebSocketUpgrade(new SpotSocket(exchange));
        }
        if (path.equals("/ws/contract/v3/realtime")) {
            return new MockResponse().withWebSocketUpgrade(contracts.socket());
        }
        if (path.equals("/api/switch/v3/status") && request.getMethod().equals("GET")) {
            // the module switches as plain text, a number with one binary digit for each of the 13
            // modules; a 0 digit puts the module's screens into their maintenance notice
            return new MockResponse().setHeader("Content-Type", "text/plain").setBody(String.valueOf(exchange.moduleSwitches()));
        }
        Matcher coin = Pattern.compile("/api/info/v1/app/coin/([^/]+)").matcher(path);
        if (coin.matches() && request.getMethod().equals("GET")) {
            // the info service's coin page (the pair detail's coin tab), in the envelope the OTC client reads it with
            JsonObject envelope = new JsonObject();
            try {
                envelope.add("data", exchange.coinInfo(coin.group(1)));
                envelope.addProperty("status", 200);
                envelope.addProperty("msg", "ok");
            } catch (Exchange.Failure f) {
                envelope.addProperty("status", f.code);
                envelope.addProperty("msg", f.getMessage());
            }
            return json(200, envelope);
        }
        boolean known = false;
        for (Entry e : routes) {
            Matcher m = e.path.matcher(path);
            if (!m.matches()) continue;
            known = true;
            if (!e.method.equals(request.getMethod())) continue;
            try {
                String text = request.getBody().readUtf8();
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                Object data = e.route.answer(request, m, body);
                if (e.contract) {
                    return data == null ? new MockResponse().setResponseCode(200) : json(200, (JsonElement) data);
                }
                JsonObject envelope = new JsonObject();
                if (e.otc) {
                    envelope.addProperty("status", 200);
                    envelope.addProperty("msg", "ok");
                }
                if (data instanceof Page) {
                    envelope.addProperty("page_token", ((Page) data).token);
                    data = ((Page) data).rows;
                }
                envelope.add("data", data == null ? null : (JsonElement) data);
                if (path.equals("/api/switch/v1/status")) {
                    JsonObject system = new JsonObject();
                    system.addProperty("status", exchange.systemStatus());
                    envelope.add("system", system);
                }
                return json(200, envelope);
            } catch (Exchange.Failure f) {
                if (e.otc && f.status != 401) {
                    JsonObject failure = new JsonObject();
                    failure.addProperty("status", f.code);
                    failure.addProperty("msg", f.getMessage());
                    return json(200, failure);
                }
                if (e.contract) {
                    JsonObject failure = new JsonObject();
                    failure.addProperty("code", f.code);
                    failure.addProperty("anomaly", f.getMessage());
                    return json(f.status, failure);
                }
                return error(f.status, f.code, f.getMessage());
            } catch (RuntimeException bad) {
                return error(400, 40000, "Bad request: " + bad.getMessage());
            }
        }
        return known ? error(405, 40500, "Method not allowed") : error(404, 40400, "Not found");
    }

    private static MockResponse error(int status, int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return json(status, e);
    }

    private static MockResponse json(int status, JsonElement body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    public static void main(String[] args) throws Exception {
        ExchangeServer server = new ExchangeServer(Exchange.seeded()).start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in exchange on http://" + server.host() + "/api/");
    }
}
