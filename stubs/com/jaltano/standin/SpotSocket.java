/*
 * Stand-in for the exchange's spot market socket (wss://{api host}/ws/v2, protobuf frames), one
 * instance a connection: answers each subscribe request with a snapshot under the request's id,
 * then pushes updates of what changes in the Exchange (tickers, the latest candle, depth, trades, the user's orders,
 * accounts and margin accounts, these kept by MarginDesk) to the subscriptions they concern. The
 * exchange rates' list is answered with its snapshot alone.
 * Private streams need an authenticated token.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.Timestamp;
import com.jaltano.internal.WebSocketProtos;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

class SpotSocket extends WebSocketListener implements Exchange.Listener {

    private final Exchange exchange;
    private volatile WebSocket socket;
    private volatile String userId;
    /** request id -> the subscribe request, while subscribed */
    private final Map<String, WebSocketProtos.Request> subscriptions = new ConcurrentHashMap<>();
    /** request id -> the user's orders as that orders subscription last saw them, by order id */
    private final Map<String, Map<String, JsonElement>> ordersSeen = new ConcurrentHashMap<>();

    SpotSocket(Exchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        exchange.addListener(this);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        exchange.listeners.remove(this);
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        exchange.listeners.remove(this);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        WebSocketProtos.Request request;
        try {
            request = WebSocketProtos.Request.parseFrom(bytes.toByteArray());
        } catch (Exception e) {
            webSocket.close(1003, "not a protobuf request");
            return;
        }
        String id = request.getRequestId();
        try {
            switch (request.getPayloadCase()) {
                case AUTHENTICATE_CUSTOMER_REQUEST:
                    String token = request.getAuthenticateCustomerRequest().getToken();
                    userId = exchange.userOf(token.startsWith("Bearer ") ? token : "Bearer " + token);
                    return;
                case UNSUBSCRIBE_MARKETS_TICKER_REQUEST: {
                    // only the markets named stop; a ticker subscription left with none ends
                    List<String> stopped = request.getUnsubscribeMarketsTickerRequest().getMarketsList();
                    subscriptions.replaceAll((key, r) -> !r.hasSubscribeMarketsTickerRequest() ? r : r.toBuilder()
                            .setSubscribeMarketsTickerRequest(WebSocketProtos.SubscribeMarketsTickerRequest.newBuilder()
                                    .addAllMarkets(r.getSubscribeMarketsTickerRequest().getMarketsList().stream()
                                            .filter(m -> !stopped.contains(m)).collect(Collectors.toList()))).build());
                    subscriptions.values().removeIf(r -> r.hasSubscribeMarketsTickerRequest()
                            && r.getSubscribeMarketsTickerRequest().getMarketsCount() == 0);
                    return;
                }
                case UNSUBSCRIBE_MARKET_TRADES_REQUEST:
                case UNSUBSCRIBE_MARKET_CANDLES_REQUEST:
                case UNSUBSCRIBE_MARKET_DEPTH_REQUEST:
                case UNSUBSCRIBE_VIEWER_ACCOUNTS_REQUEST:
                case UNSUBSCRIBE_VIEWER_MARGIN_ACCOUNTS_REQUEST:
                case UNSUBSCRIBE_VIEWER_ORDERS_REQUEST:
                case UNSUBSCRIBE_EXCHANGE_RATES_LIST_REQUEST:
                    // the subscriptions of that kind on the stream named (its market, and period for candles)
                    String type = request.getPayloadCase().name().replace("UNSUBSCRIBE_", "SUBSCRIBE_");
                    String stream = streamOf(request);
                    subscriptions.values().removeIf(r -> r.getPayloadCase().name().equals(type) && streamOf(r).equals(stream));
                    return;
                default:
                    subscriptions.put(id, request);
                    send(snapshot(request));
            }
        } catch (Exchange.Failure f) {
            send(WebSocketProtos.Response.newBuilder().setRequestId(id)
                    .setError(WebSocketProtos.ErrorInfo.newBuilder().setCode(f.code).setMessage(f.getMessage())).build());
        }
    }

    /** The market (and candle period) a market-scoped request names; "" for the others. */
    private static String streamOf(WebSocketProtos.Request r) {
        switch (r.getPayloadCase()) {
            case SUBSCRIBE_MARKET_TRADES_REQUEST: return r.getSubscribeMarketTradesRequest().getMarket();
            case UNSUBSCRIBE_MARKET_TRADES_REQUEST: return r.getUnsubscribeMarketTradesRequest().getMarket();
            case SUBSCRIBE_MARKET_CANDLES_REQUEST:
                return r.getSubscribeMarketCandlesRequest().getMarket() + " " + r.getSubscribeMarketCandlesRequest().getPeriod();
            case UNSUBSCRIBE_MARKET_CANDLES_REQUEST:
                return r.getUnsubscribeMarketCandlesRequest().getMarket() + " " + r.getUnsubscribeMarketCandlesRequest().getPeriod();
            case SUBSCRIBE_MARKET_DEPTH_REQUEST: return r.getSubscribeMarketDepthRequest().getMarket();
            case UNSUBSCRIBE_MARKET_DEPTH_REQUEST: return r.getUnsubscribeMarketDepthRequest().getMarket();
            case SUBSCRIBE_VIEWER_ORDERS_REQUEST: return r.getSubscribeViewerOrdersRequest().getMarket();
            case UNSUBSCRIBE_VIEWER_ORDERS_REQUEST: return r.getUnsubscribeViewerOrdersRequest().getMarket();
            default: return "";
        }
    }

    private WebSocketProtos.Response snapshot(WebSocketProtos.Request r) {
        WebSocketProtos.Response.Builder out = WebSocketProtos.Response.newBuilder().setRequestId(r.getRequestId());
        switch (r.getPayloadCase()) {
            case SUBSCRIBE_MARKETS_TICKER_REQUEST: {
                WebSocketProtos.TickersSnapshot.Builder s = WebSocketProtos.TickersSnapshot.newBuilder();
                for (String market : r.getSubscribeMarketsTickerRequest().getMarketsList()) s.addTickers(ticker(market));
                return out.setTickersSnapshot(s).build();
            }
            case SUBSCRIBE_MARKET_TRADES_REQUEST: {
                WebSocketProtos.SubscribeMarketTradesRequest q = r.getSubscribeMarketTradesRequest();
                WebSocketProtos.TradesSnapshot.Builder s = WebSocketProtos.TradesSnapshot.newBuilder();
                for (JsonElement t : exchange.trades(q.getMarket(), q.getLimit())) s.addTrades(trade(q.getMarket(), t.getAsJsonObject()));
                return out.setTradesSnapshot(s).build();
            }
            case SUBSCRIBE_MARKET_CANDLES_REQUEST: {
                WebSocketProtos.SubscribeMarketCandlesRequest q = r.getSubscribeMarketCandlesRequest();
                WebSocketProtos.CandlesSnapshot.Builder s = WebSocketProtos.CandlesSnapshot.newBuilder();
                JsonArray candles = exchange.candles(q.getMarket(), q.getLimit(), ExchangeServer.periodSeconds(q.getPeriod().name()));
                for (JsonElement c : candles) s.addCandles(candle(q.getMarket(), q.getPeriod(), c.getAsJsonObject()));
                return out.setCandlesSnapshot(s).build();
            }
            case SUBSCRIBE_MARKET_DEPTH_REQUEST:
                return out.setDepthSnapshot(WebSocketProtos.DepthSnapshot.newBuilder()
                        .setDepth(depth(r.getSubscribeMarketDepthRequest().getMarket()))).build();
            case SUBSCRIBE_VIEWER_ACCOUNTS_REQUEST: {
                WebSocketProtos.AccountsSnapshot.Builder s = WebSocketProtos.AccountsSnapshot.newBuilder();
                for (JsonElement a : exchange.accounts(viewer())) s.addAccounts(account(a.getAsJsonObject()));
                return out.setAccountsSnapshot(s).build();
            }
            case SUBSCRIBE_VIEWER_MARGIN_ACCOUNTS_REQUEST: {
                WebSocketProtos.MarginAccountsSnapshot.Builder s = WebSocketProtos.MarginAccountsSnapshot.newBuilder();
                for (JsonElement a : exchange.margin.marginAccounts(viewer(), null).getAsJsonArray("accounts")) s.addAccounts(marginAccount(a.getAsJsonObject()));
                return out.setMarginAccountsSnapshot(s).build();
            }
            case SUBSCRIBE_VIEWER_ORDERS_REQUEST: {
                String market = r.getSubscribeViewerOrdersRequest().getMarket();
                String pair = market.isEmpty() ? null : exchange.pairSeed(market).get("uuid").getAsString();
                String bu = r.getSubscribeViewerOrdersRequest().getBusinessUnit().name();
                WebSocketProtos.OrdersSnapshot.Builder s = WebSocketProtos.OrdersSnapshot.newBuilder();
                for (JsonElement o : exchange.orders(viewer(), pair, "PENDING", bu, 0)) {
                    s.addOrders(order(market, o.getAsJsonObject()));
                }
                seen(r.getRequestId(), exchange.orders(viewer(), pair, null, bu, 0));
                return out.setOrdersSnapshot(s).build();
            }
            case SUBSCRIBE_EXCHANGE_RATES_LIST_REQUEST: {
                // each base's price in the quote (a fiat at the seed's rate per USDT); a base with no market to price it is left out
                String quote = r.getSubscribeExchangeRatesListRequest().getQuote();
                WebSocketProtos.ExchangeRatesListSnapshot.Builder s = WebSocketProtos.ExchangeRatesListSnapshot.newBuilder().setQuoteAsset(quote);
                for (String base : r.getSubscribeExchangeRatesListRequest().getBasesList()) {
                    java.math.BigDecimal price = exchange.price(base, quote);
                    if (price != null) s.addBaseAssets(WebSocketProtos.ExchangeRate.newBuilder().setBaseAsset(base)
                            .setQuoteAsset(quote).setPrice(price.stripTrailingZeros().toPlainString()));
                }
                return out.setExchangeRatesListSnapshot(s).build();
            }
            default:
                throw new Exchange.Failure(404, 40404, "Unsupported subscription " + r.getPayloadCase());
        }
    }

    private String viewer() {
        if (userId == null) throw new Exchange.Failure(401, 10002, "Unauthorized");
        return userId;
    }

    /** Pushes updates to the subscriptions a change concerns. */
    @Override
    public void changed(String what, String user, String pairUuid) {
        for (WebSocketProtos.Request r : subscriptions.values()) {
            WebSocketProtos.Response.Builder out = WebSocketProtos.Response.newBuilder().setRequestId(r.getRequestId());
            try {
                switch (r.getPayloadCase()) {
                    case SUBSCRIBE_MARKETS_TICKER_REQUEST:
                        if (!what.equals("ticker")) break;
                        for (String market : r.getSubscribeMarketsTickerRequest().getMarketsList()) {
                            if (concerns(market, pairUuid)) {
                                send(out.setTickerUpdate(WebSocketProtos.TickerUpdate.newBuilder().setTicker(ticker(market))).build());
                            }
                        }
                        break;
                    case SUBSCRIBE_MARKET_DEPTH_REQUEST: {
                        String market = r.getSubscribeMarketDepthRequest().getMarket();
                        if (concerns(market, pairUuid)) {
                            send(out.setDepthUpdate(WebSocketProtos.DepthUpdate.newBuilder().setDepth(depth(market))).build());
                        }
                        break;
                    }
                    case SUBSCRIBE_MARKET_TRADES_REQUEST: {
                        String market = r.getSubscribeMarketTradesRequest().getMarket();
                        JsonArray last = exchange.trades(market, 1);
                        if (what.equals("orders") && concerns(market, pairUuid) && last.size() > 0) {
                            send(out.setTradeUpdate(WebSocketProtos.TradeUpdate.newBuilder()
                                    .setTrade(trade(market, last.get(0).getAsJsonObject()))).build());
                        }
                        break;
                    }
                    case SUBSCRIBE_MARKET_CANDLES_REQUEST: {
                        // a price move pushes the latest candle of the period subscribed
                        WebSocketProtos.SubscribeMarketCandlesRequest q = r.getSubscribeMarketCandlesRequest();
                        if (!what.equals("ticker") || !concerns(q.getMarket(), pairUuid)) break;
                        JsonObject latest = exchange.candles(q.getMarket(), 1, ExchangeServer.periodSeconds(q.getPeriod().name())).get(0).getAsJsonObject();
                        send(out.setCandleUpdate(WebSocketProtos.CandleUpdate.newBuilder().setCandle(candle(q.getMarket(), q.getPeriod(), latest))).build());
                        break;
                    }
                    case SUBSCRIBE_VIEWER_ACCOUNTS_REQUEST:
                        if (!what.equals("accounts") || !user.equals(userId)) break;
                        for (JsonElement a : exchange.accounts(user)) {
                            send(WebSocketProtos.Response.newBuilder().setRequestId(r.getRequestId())
                                    .setAccountUpdate(WebSocketProtos.AccountUpdate.newBuilder().setAccount(account(a.getAsJsonObject()))).build());
                        }
                        break;
                    case SUBSCRIBE_VIEWER_MARGIN_ACCOUNTS_REQUEST:
                        if (!(what.equals("ticker") ? userId != null : what.equals("accounts") && user.equals(userId)) || pairUuid == null) break;
                        for (JsonElement a : exchange.margin.marginAccounts(userId, pairUuid).getAsJsonArray("accounts")) {
                            send(out.setMarginAccountUpdate(WebSocketProtos.MarginAccountUpdate.newBuilder().setAccount(marginAccount(a.getAsJsonObject()))).build());
                        }
                        break;
                    case SUBSCRIBE_VIEWER_ORDERS_REQUEST: {
                        String market = r.getSubscribeViewerOrdersRequest().getMarket();
                        if (!what.equals("orders") || !user.equals(userId) || (!market.isEmpty() && !concerns(market, pairUuid))) break;
                        // the orders that changed since this subscription last saw them
                        String bu = r.getSubscribeViewerOrdersRequest().getBusinessUnit().name();
                        for (JsonElement o : seen(r.getRequestId(), exchange.orders(user, pairUuid, null, bu, 0))) {
                            send(out.setOrderUpdate(WebSocketProtos.OrderUpdate.newBuilder()
                                    .setOrder(order(market, o.getAsJsonObject()))).build());
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exchange.Failure ignored) {
                // a subscription to a market that is gone gets no updates
            }
        }
    }

    /** Keeps the orders as the subscription now sees them; returns those new or changed since it last did. */
    private List<JsonElement> seen(String requestId, JsonArray orders) {
        Map<String, JsonElement> seen = ordersSeen.computeIfAbsent(requestId, k -> new ConcurrentHashMap<>());
        List<JsonElement> changed = new java.util.ArrayList<>();
        for (JsonElement o : orders) {
            if (!o.equals(seen.put(o.getAsJsonObject().get("id").getAsString(), o))) changed.add(o);
        }
        return changed;
    }

    private boolean concerns(String market, String pairUuid) {
        return pairUuid != null && exchange.pairSeed(market).get("uuid").getAsString().equals(pairUuid);
    }

    private void send(WebSocketProtos.Response response) {
        WebSocket s = socket;
        if (s != null) s.send(ByteString.of(response.toByteArray()));
    }

    private WebSocketProtos.Ticker ticker(String market) {
        JsonObject t = exchange.ticker(market);
        return WebSocketProtos.Ticker.newBuilder().setMarket(market)
                .setOpen(t.get("open").getAsString()).setHigh(t.get("high").getAsString())
                .setLow(t.get("low").getAsString()).setClose(t.get("close").getAsString())
                .setVolume(t.get("volume").getAsString())
                .setDailyChange(t.get("close").getAsBigDecimal().subtract(t.get("open").getAsBigDecimal()).toPlainString())
                .setDailyChangePerc(t.get("daily_change_perc").getAsString()).build();
    }

    private static WebSocketProtos.Trade trade(String market, JsonObject t) {
        return WebSocketProtos.Trade.newBuilder().setId(t.get("id").getAsLong()).setMarket(market)
                .setPrice(t.get("price").getAsString()).setAmount(t.get("amount").getAsString())
                .setTakerSide(WebSocketProtos.Order.Side.valueOf(t.get("taker_side").getAsString()))
                .setCreatedAt(now()).build();
    }

    private static WebSocketProtos.Candle candle(String market, WebSocketProtos.Candle.Period period, JsonObject c) {
        long seconds = java.time.Instant.parse(c.get("time").getAsString()).getEpochSecond();
        return WebSocketProtos.Candle.newBuilder().setMarket(market).setPeriod(period)
                .setOpen(c.get("open").getAsString()).setHigh(c.get("high").getAsString())
                .setLow(c.get("low").getAsString()).setClose(c.get("close").getAsString())
                .setVolume(c.get("volume").getAsString())
                .setTime(Timestamp.newBuilder().setSeconds(seconds)).build();
    }

    private WebSocketProtos.Depth depth(String market) {
        JsonObject d = exchange.depth(market, 20);
        WebSocketProtos.Depth.Builder b = WebSocketProtos.Depth.newBuilder().setMarket(market);
        for (JsonElement l : d.getAsJsonArray("bids")) b.addBids(level(l.getAsJsonObject()));
        for (JsonElement l : d.getAsJsonArray("asks")) b.addAsks(level(l.getAsJsonObject()));
        return b.build();
    }

    private static WebSocketProtos.PriceLevel level(JsonObject l) {
        return WebSocketProtos.PriceLevel.newBuilder().setPrice(l.get("price").getAsString())
                .setAmount(l.get("quantity").getAsString()).build();
    }

    /** An account by its asset's uuid, its balance what it holds, locked funds included, as the order form reads it. */
    private static WebSocketProtos.Account account(JsonObject a) {
        return WebSocketProtos.Account.newBuilder().setAsset(a.get("asset_uuid").getAsString())
                .setBalance(a.get("balance").getAsBigDecimal().add(a.get("locked_balance").getAsBigDecimal()).toPlainString())
                .setLockedBalance(a.get("locked_balance").getAsString()).build();
    }

    /** A margin market's account as MarginDesk shows it (acct/v1/me/margin/accounts), its assets by uuid. */
    private static WebSocketProtos.MarginMarketAccount marginAccount(JsonObject a) {
        WebSocketProtos.MarginMarketAccount.Builder m = WebSocketProtos.MarginMarketAccount.newBuilder().setName(a.get("market_name").getAsString())
                .setRiskRate(a.get("risk_rate").getAsString()).setLiquidationPrice(a.get("liquidation_price").getAsString());
        for (String side : new String[]{"base", "quote"}) {
            JsonObject b = a.getAsJsonObject(side);
            WebSocketProtos.MarginMarketAccount.AssetBalance balance = WebSocketProtos.MarginMarketAccount.AssetBalance.newBuilder()
                    .setAsset(b.getAsJsonObject("asset").get("uuid").getAsString()).setBalance(b.get("balance").getAsString())
                    .setLockedBalance(b.get("locked_balance").getAsString()).setLoanBalance(b.get("loan_balance").getAsString()).build();
            if (side.equals("base")) m.setBase(balance);
            else m.setQuota(balance);
        }
        return m.build();
    }

    private static WebSocketProtos.Order order(String market, JsonObject o) {
        return WebSocketProtos.Order.newBuilder().setId(o.get("id").getAsString())
                .setMarket(market.isEmpty() ? o.getAsJsonObject("asset_pair").get("name").getAsString() : market)
                .setSide(WebSocketProtos.Order.Side.valueOf(o.get("side").getAsString()))
                .setState(WebSocketProtos.Order.State.valueOf(o.get("state").getAsString()))
                .setType(WebSocketProtos.Order.Type.valueOf(o.get("type").getAsString()))
                .setPrice(o.get("price").getAsString()).setAmount(o.get("amount").getAsString())
                .setFilledAmount(o.get("filled_amount").getAsString())
                .setCreatedAt(now()).setUpdatedAt(now()).build();
    }

    private static Timestamp now() {
        return Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000).build();
    }
}
