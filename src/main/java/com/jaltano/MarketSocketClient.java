/*
 * Keeps one Scarlet WebSocket connection, built on OkHttp with protobuf messages and RxJava 2
 * streams, through which callers subscribe to public market streams and, while a token is held, to
 * account and order streams. Each subscribe call that goes ahead builds a Request whose id is a
 * type prefix, a slash and a random UUID. It filters the shared response Flowable through
 * ResponseMatcher and a per-stream predicate, then sends the request and records it in
 * activeRequests. Whenever Scarlet reaches Connected, the state observer authenticates with the
 * held token and resends the whole list. updateToken reads the JWT payload to decide whether to
 * adopt a token; a changed user id triggers clearSubscriptions, which prunes the private requests.
 */
package com.jaltano;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import com.datadog.android.DatadogEventListener;
import com.datadog.android.DatadogInterceptor;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;
import com.jaltano.internal.Logger;
import com.jaltano.internal.ProtoMapper;
import com.jaltano.internal.RefCounter;
import com.jaltano.internal.ScarletLifecycle;
import com.jaltano.internal.WebSocketProtos;
import com.jaltano.model.BalanceUpdate;
import com.jaltano.model.Candle;
import com.jaltano.model.CandlePatch;
import com.jaltano.model.DepthPatch;
import com.jaltano.model.MarginAccountInfo;
import com.jaltano.model.OrderPatch;
import com.jaltano.model.PriceQuote;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.TradePatch;
import com.tinder.scarlet.Scarlet;
import com.tinder.scarlet.lifecycle.android.AndroidLifecycle;
import com.tinder.scarlet.messageadapter.protobuf.ProtobufMessageAdapter;
import com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory;
import com.tinder.scarlet.websocket.okhttp.OkHttpClientUtils;
import com.tinder.scarlet.websocket.okhttp.request.RequestFactory;
import com.tinder.scarlet.ws.Receive;
import com.tinder.scarlet.ws.Send;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * One shared WebSocket client for market and account streams. Each subscribe method sends its
 * request once its answers are listened for (the snapshot can come back before the listening
 * starts) and keeps it in activeRequests so it is resent on each connection. It also retains a
 * RefCounter key and returns a SimpleCallback that wraps the filtered response stream.
 */
public class MarketSocketClient {
    /**
     * Double-checked singleton; volatile makes a fully constructed client visible to threads that
     * read the field outside the synchronized block.
     */
    static volatile MarketSocketClient instance;
    // subscriptions that are sent again after every reconnect
    private List<WebSocketProtos.Request> activeRequests = new CopyOnWriteArrayList<>();

    /**
     * Second lifecycle source combined with the app-foreground lifecycle. clearSubscriptions stops
     * and restarts it around pruning activeRequests.
     */
    private ScarletLifecycle sessionGate;
    /**
     * Scarlet-generated implementation of WebSocketService; every send and every response, event
     * and state stream goes through it.
     */
    private WebSocketService service;
    /**
     * User id taken from the current token's JWT claims; "-1" means no user, and any other id seen
     * in updateToken differs from it, so the first valid token always prunes the private requests.
     */
    private String userId = "-1";
    /**
     * Raw JWT without the "Bearer " prefix, which authenticate adds. It is empty or null when
     * logged out, and the private subscribe methods refuse to start in that case.
     */
    private String token;
    /**
     * Set true on the Connected state and false on failure, closing or closed events; nothing in
     * this class reads it.
     */
    private boolean connected = false;

    /**
     * Refreshed with the configured API host every time Scarlet builds a connection request.
     */
    public static String host = "";

    /**
     * Private; use getInstance. Throws RuntimeException when no API host is configured, so the
     * host must be set before the first getInstance call.
     */
    private MarketSocketClient(Application context) {
        if (!JaltanoConfig.hasApiHost()) {
            throw new RuntimeException("No domain, you must set before you can access this class.");
        }
        this.sessionGate = new ScarletLifecycle();
        // Starting token; updateToken replaces it later, and the Connected handler uses whatever
        // value is current at each connection.
        this.token = JaltanoConfig.getToken();

        Scarlet.Builder scarletBuilder = new Scarlet.Builder();
        // The OkHttp client carries a monitoring interceptor and event listener, and the builder
        // is passed through instrumentation before Scarlet uses it for the socket.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new DatadogInterceptor())
                .eventListenerFactory(new DatadogEventListener.Factory());
        // The combined lifecycle lets Scarlet connect only while sessionGate is started and the
        // application is in the foreground. The protobuf adapter turns Request and Response into
        // binary frames, and the RxJava 2 adapter exposes the @Receive methods as Flowables.
        Scarlet scarlet = scarletBuilder
                .webSocketFactory(OkHttpClientUtils
                        .newWebSocketFactory(NBSOkHttp3Instrumentation.builderInit(clientBuilder),
                                new RequestFactory() {
                                    // Called by Scarlet for each connection attempt, including
                                    // reconnects, so every attempt uses the scheme and host
                                    // configured at that moment.
                                    @Override
                                    public Request createRequest() {
                                        // Host and URL are read from JaltanoConfig when the request
                                        // is built, not when the client is created, so they follow
                                        // the current API key.
                                        host = JaltanoConfig.getApiHost();
                                        // The URL is scheme + "://" + host + "/ws/v2", and the
                                        // request asks for the "proto" subprotocol through the
                                        // Sec-WebSocket-Protocol header.
                                        return new Request.Builder()
                                                .url(JaltanoConfig.getSocketScheme() + "://" + JaltanoConfig.getApiHost() + "/ws/v2")
                                                .header("Sec-WebSocket-Protocol", "proto")
                                                .build();
                                    }
                                }))
                .lifecycle(sessionGate.combineWith(AndroidLifecycle.ofApplicationForeground(context)))
                .addMessageAdapterFactory(new ProtobufMessageAdapter.Factory())
                .addStreamAdapterFactory(new RxJava2StreamAdapterFactory())
                .build();

        // Scarlet creates the WebSocketService proxy here, and both observers below attach to it
        // for the client's lifetime. Their Disposables are not kept, so they are never cancelled.
        service = scarlet.create(WebSocketService.class);
        // Only clears the connected flag; the logging line records the event class name for every
        // event.
        service.observeEvents().subscribe(new Consumer<com.tinder.scarlet.WebSocket.Event>() {
            @Override
            public void accept(com.tinder.scarlet.WebSocket.Event event) throws Exception {
                Logger.debug("JaltanoWebSocket", "event: " + event.getClass().getName());
                // Failure, closing and closed events all mean the socket can no longer be written
                // to.
                if (event instanceof com.tinder.scarlet.WebSocket.Event.OnConnectionFailed
                        || event instanceof com.tinder.scarlet.WebSocket.Event.OnConnectionClosing
                        || event instanceof com.tinder.scarlet.WebSocket.Event.OnConnectionClosed) {
                    connected = false;
                }
            }
        });
        // Scarlet tells of an opened connection before it takes the connection as open and drops
        // what is sent in between, so the sending waits for its Connected state.
        service.observeState().subscribe(new Consumer<com.tinder.scarlet.State>() {
            @Override
            public void accept(com.tinder.scarlet.State state) throws Exception {
                // Fires on every transition into Connected, so authentication and resubscription
                // repeat after each reconnect or lifecycle restart.
                if (state instanceof com.tinder.scarlet.State.Connected) {
                    // connection is up: authenticate again and resend the active subscriptions
                    connected = true;
                    // Authentication goes out before the subscriptions in the loop, so private
                    // streams are resent after the token has been presented on this connection.
                    if (!TextUtils.isEmpty(token)) {
                        authenticate(token);
                    }
                    // activeRequests is a CopyOnWriteArrayList, so this loop walks a snapshot and
                    // is unaffected by subscribe or dispose calls running on other threads at the
                    // same time.
                    for (WebSocketProtos.Request request : activeRequests) {
                        service.send(request);
                    }
                }
            }
        });
    }

    /**
     * The Application is used only by the call that creates the instance; later calls ignore their
     * argument and return the existing client.
     */
    public static MarketSocketClient getInstance(Application context) {
        if (instance == null) {
            synchronized (MarketSocketClient.class) {
                if (instance == null) {
                    instance = new MarketSocketClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Subscribes to tickers of several markets at once. The callback gets the mapped snapshot list
     * first, then one TickerPatch per update for the listed markets. Call onFinish on the result
     * to stop.
     */
    public SimpleCallback subscribeTickers(final List<String> markets, final SubscriptionCallback<List<TickerPatch>, TickerPatch> callback) {
        // The "subscribe_tickers" prefix is the type ResponseMatcher compares; the UUID after the
        // slash ties the snapshot and errors to this call only.
        String requestId = "subscribe_tickers/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeMarketsTickerRequest(WebSocketProtos.SubscribeMarketsTickerRequest.newBuilder()
                        .addAllMarkets(markets)
                        .build())
                .setRequestId(requestId)
                .build();

        // Counts holders per market across all ticker subscriptions. retainAll takes every market
        // in the list, so two callers asking for the same market each hold one count.
        final RefCounter counter = RefCounter.getInstance("subscribe_tickers");
        counter.retainAll(markets.toArray(new String[0]));

        // Stream chain: ResponseMatcher keeps this request type, the second filter narrows updates
        // to this call's markets, doFinally cleans up on dispose or termination, and the consumer
        // maps payloads for the callback.
        Disposable disposable = service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    // An update for market B passes ResponseMatcher in a subscription to [A]
                    // because update ids only need the same type, so this check drops it.
                    // Snapshots and errors pass because they already matched by UUID.
                    boolean matches(WebSocketProtos.Response response) {
                        if (isUpdate(response)) {
                            return markets.contains(response.getTickerUpdate().getTicker().getMarket());
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // An unsubscribe is sent only for the markets releaseAll hands back; an
                        // empty result sends nothing, so markets still counted for other callers
                        // keep streaming.
                        List<String> releasedMarkets = counter.releaseAll(markets.toArray(new String[0]));
                        if (!releasedMarkets.isEmpty()) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeMarketsTickerRequest(WebSocketProtos.UnsubscribeMarketsTickerRequest.newBuilder()
                                            .addAllMarkets(releasedMarkets)
                                            .build())
                                    .build());
                        }
                        // Removing the request keeps the Connected handler from resubscribing to
                        // it after the next reconnect.
                        activeRequests.remove(request);
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    // The payload type decides the branch, and a Response carries one payload, so
                    // at most one of the three branches runs. With a null callback, responses are
                    // consumed and discarded while the counts stay held until dispose.
                    void handleResponse(WebSocketProtos.Response response) {
                        if (callback != null) {
                            // The whole snapshot list is mapped before the callback, so the
                            // callback receives the complete set in one call.
                            if (isSnapshot(response)) {
                                List<TickerPatch> tickers = new ArrayList<>();
                                for (WebSocketProtos.Ticker py : response.getTickersSnapshot().getTickersList()) {
                                    tickers.add(ProtoMapper.mapTicker(py));
                                }
                                callback.onSnapshot(tickers);
                            }
                            if (isUpdate(response)) {
                                TickerPatch ticker = ProtoMapper.mapTicker(response.getTickerUpdate().getTicker());
                                callback.onUpdate(ticker);
                            }

                            if (isError(response)) {
                                // Server-side errors arrive as an ERROR payload and are reported
                                // as CodedException with the server's code and message. The stream
                                // keeps running.
                                callback.onError(new CodedException(response.getError().getCode(), response.getError().getMessage()));
                            }
                        }
                    }
                });

        // The subscription above is already listening, so a snapshot that answers at once is not
        // missed. If the socket is not yet Connected, the request still sits in activeRequests and
        // the state observer sends it on connection.
        service.send(request);
        activeRequests.add(request);

        // Wraps the Disposable; onFinish disposes it, which runs the doFinally cleanup above.
        return new Subscription(disposable);
    }

    /**
     * Trades for one market. limit goes into the request unchanged, and the snapshot is delivered
     * as a list, then one TradePatch per update.
     */
    public SimpleCallback subscribeTrades(final String market, final int limit, final SubscriptionCallback<List<TradePatch>, TradePatch> callback) {
        String requestId = "subscribe_trades/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeMarketTradesRequest(WebSocketProtos.SubscribeMarketTradesRequest.newBuilder()
                        .setMarket(market)
                        .setLimit(limit)
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_trades");
        // One count per call under the market name, shared with other trade subscriptions to the
        // same market.
        counter.retain(market);

        Disposable disposable = service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    // Keeps only trade updates whose market equals this call's market; snapshot
                    // and error responses already matched this request's UUID.
                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            return market.equals(py.getTradeUpdate().getTrade().getMarket());
                        } else {
                            return true;
                        }

                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // A non-null key means the count for this market was handed back, and that
                        // key becomes the market in the unsubscribe request.
                        String releasedKey = counter.release(market);
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeMarketTradesRequest(WebSocketProtos.UnsubscribeMarketTradesRequest
                                            .newBuilder()
                                            .setMarket(releasedKey)
                                            .build())
                                    .build());
                        }
                        activeRequests.remove(request);
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    // Same dispatch as the other subscribe methods: snapshot list, single update
                    // or CodedException, and nothing when the callback is null.
                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<TradePatch> trades = new ArrayList<>();
                                for (WebSocketProtos.Trade p : py.getTradesSnapshot().getTradesList()) {
                                    trades.add(ProtoMapper.mapTrade(p));
                                }
                                callback.onSnapshot(trades);
                            }

                            if (isUpdate(py)) {
                                TradePatch trade = ProtoMapper.mapTrade(py.getTradeUpdate().getTrade());
                                callback.onUpdate(trade);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                });

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Candles for one market and period. The period is converted to its protobuf form both for the
     * request and for matching updates.
     */
    public SimpleCallback subscribeCandles(final String market, final int limit, final Candle.Period period, final SubscriptionCallback<List<CandlePatch>, CandlePatch> callback) {
        String requestId = "subscribe_candles/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeMarketCandlesRequest(WebSocketProtos.SubscribeMarketCandlesRequest.newBuilder()
                        .setMarket(market)
                        .setLimit(limit)
                        .setPeriod(ProtoMapper.toProtoPeriod(period))
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_candles");
        // The key joins market and period as strings, so one market at two periods is counted as
        // two separate keys.
        counter.retain(market + period);

        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            WebSocketProtos.Candle candle = py.getCandleUpdate().getCandle();

                            // Both market and period must match; otherwise, a second subscription
                            // to the same market at another period would receive these candles.
                            return market.equals(candle.getMarket()) && candle.getPeriod() == ProtoMapper.toProtoPeriod(period);
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // The unsubscribe is built from market and period, not from the released
                        // key, because the key is their joined string.
                        String releasedKey = counter.release(market + period);
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeMarketCandlesRequest(WebSocketProtos.UnsubscribeMarketCandlesRequest.newBuilder()
                                            .setMarket(market)
                                            .setPeriod(ProtoMapper.toProtoPeriod(period))
                                            .build())
                                    .build());
                        }
                        activeRequests.remove(request);
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<CandlePatch> candles = new ArrayList<>();
                                for (WebSocketProtos.Candle p : py.getCandlesSnapshot().getCandlesList()) {
                                    candles.add(ProtoMapper.mapCandle(p));
                                }
                                callback.onSnapshot(candles);
                            }
                            if (isUpdate(py)) {
                                CandlePatch candle = ProtoMapper.mapCandle(py.getCandleUpdate().getCandle());
                                callback.onUpdate(candle);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                });

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Order-book depth for one market. Unlike the list-based streams, the snapshot and each update
     * are both a single DepthPatch.
     */
    public SimpleCallback subscribeDepth(final String market, final SubscriptionCallback<DepthPatch, DepthPatch> callback) {
        String requestId = "subscribe_depth/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeMarketDepthRequest(WebSocketProtos.SubscribeMarketDepthRequest.newBuilder()
                        .setMarket(market)
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_depth");
        // Counted per market only, so depth subscriptions to one market share a count.
        counter.retain(market);

        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            return market.equals(py.getDepthUpdate().getDepth().getMarket());
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        String releasedKey = counter.release(market);
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeMarketDepthRequest(WebSocketProtos.UnsubscribeMarketDepthRequest.newBuilder()
                                            .setMarket(releasedKey)
                                            .build())
                                    .build());
                        }
                        activeRequests.remove(request);
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                // The snapshot carries one depth object rather than a repeated
                                // field, so it is mapped directly without a loop.
                                DepthPatch depth = ProtoMapper.mapDepth(py.getDepthSnapshot().getDepth());
                                callback.onSnapshot(depth);
                            }
                            if (isUpdate(py)) {
                                DepthPatch depth = ProtoMapper.mapDepth(py.getDepthUpdate().getDepth());
                                callback.onUpdate(depth);
                            }
                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                });

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Balances of the logged-in user. No market filter applies, so every account update that
     * passes ResponseMatcher reaches this callback.
     */
    public SimpleCallback subscribeAccounts(final SubscriptionCallback<List<BalanceUpdate>, BalanceUpdate> callback) {
        // Without a token, the callback gets error 45001 at once and nothing is sent or counted.
        if (TextUtils.isEmpty(this.token)) {
            if (callback != null) {
                callback.onError(new CodedException(45001L, "Login status error: not logged in"));
            }
            // Subscription with a null Disposable; its onFinish does nothing, so callers can still
            // call it safely.
            return new Subscription(null);
        }

        String requestId = "subscribe_accounts/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeViewerAccountsRequest(WebSocketProtos.SubscribeViewerAccountsRequest.newBuilder()
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_accounts");
        // One fixed key, so all account subscriptions share one count and one server-side
        // subscription.
        counter.retain("subscribe_accounts");

        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Releases only if this request was still in activeRequests.
                        // clearSubscriptions removes the request and releases the key itself, so
                        // this check avoids a second release and an unsubscribe the server no
                        // longer needs.
                        String releasedKey = activeRequests.remove(request) ? counter.release("subscribe_accounts") : null;
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeViewerAccountsRequest(WebSocketProtos.UnsubscribeViewerAccountsRequest.newBuilder()
                                            .build())
                                    .build());
                        }
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    // Same dispatch as the other streams: snapshot list of balances, single
                    // balance updates, or CodedException.
                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<BalanceUpdate> balanceUpdates = new ArrayList<>();
                                for (WebSocketProtos.Account p : py.getAccountsSnapshot().getAccountsList()) {
                                    balanceUpdates.add(ProtoMapper.mapAccount(p));
                                }
                                callback.onSnapshot(balanceUpdates);
                            }

                            if (isUpdate(py)) {
                                BalanceUpdate balanceUpdate = ProtoMapper.mapAccount(py.getAccountUpdate().getAccount());
                                callback.onUpdate(balanceUpdate);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }

                });

        service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Margin account info of the logged-in user; token check, fixed counter key and release rule
     * are the same as for subscribeAccounts.
     */
    public SimpleCallback subscribeMarginAccounts(final SubscriptionCallback<List<MarginAccountInfo>, MarginAccountInfo> callback) {
        if (TextUtils.isEmpty(this.token)) {
            if (callback != null) {
                callback.onError(new CodedException(45001L, "Login status error: not logged in"));
            }
            return new Subscription(null);
        }

        String requestId = "subscribe_margin_accounts/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeViewerMarginAccountsRequest(WebSocketProtos.SubscribeViewerMarginAccountsRequest.newBuilder()
                        .build())
                .setRequestId(requestId)
                .build();
        final RefCounter counter = RefCounter.getInstance("subscribe_margin_accounts");
        counter.retain("subscribe_margin_accounts");

        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Same guard as for accounts: once clearSubscriptions has taken the
                        // request out, the count is not released again.
                        String releasedKey = activeRequests.remove(request) ? counter.release("subscribe_margin_accounts") : null;
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeViewerMarginAccountsRequest(WebSocketProtos.UnsubscribeViewerMarginAccountsRequest.newBuilder()
                                            .build())
                                    .build());
                        }
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    // The snapshot list comes from the margin snapshot's accounts, and each update
                    // yields one MarginAccountInfo.
                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<MarginAccountInfo> marginAccountInfos = new ArrayList<>();
                                for (WebSocketProtos.MarginMarketAccount p : py.getMarginAccountsSnapshot().getAccountsList()) {
                                    marginAccountInfos.add(ProtoMapper.mapMarginAccount(p));
                                }
                                callback.onSnapshot(marginAccountInfos);
                            }

                            if (isUpdate(py)) {
                                MarginAccountInfo accountInfo = ProtoMapper.mapMarginAccount(py.getMarginAccountUpdate().getAccount());
                                callback.onUpdate(accountInfo);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }

                });

        service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Spot orders for one market. Failures raised by the stream itself reach the callback through
     * SubscribeErrorHandler as a JaltanoException. Server error payloads arrive as CodedException.
     */
    public SimpleCallback subscribeOrders(final String market, final SubscriptionCallback<List<OrderPatch>, OrderPatch> callback) {
        // Without a token, the callback gets error 45001 and a Subscription whose onFinish does
        // nothing.
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onError(new CodedException(45001L, "Login status error: not logged in"));
            }
            return new Subscription(null);
        }

        String requestId = "subscribe_orders/" + UUID.randomUUID();
        // The SPOT business unit separates this request from subscribeMarginOrders, which sends
        // the same request type with MARGIN.
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeViewerOrdersRequest(WebSocketProtos.SubscribeViewerOrdersRequest.newBuilder()
                        .setBusinessUnit(WebSocketProtos.BusinessUnit.SPOT)
                        .setMarket(market)
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_orders");
        // Counted by market under the "subscribe_orders" counter. clearSubscriptions releases the
        // same key when the user changes or logs out.
        counter.retain(market);

        // Unlike the public streams, this subscribe passes an error consumer. A stream failure
        // reaches the callback as a JaltanoException instead of being left unhandled.
        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            // Spot and margin updates share the order update payload. The
                            // request-id type has already separated them, and this check narrows
                            // them to the market.
                            return market.equals(py.getOrderUpdate().getOrder().getMarket());
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // The unsubscribe repeats SPOT and the market so the server can tell it
                        // apart from the margin subscription to the same market.
                        String releasedKey = activeRequests.remove(request) ? counter.release(market) : null;
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeViewerOrdersRequest(WebSocketProtos.UnsubscribeViewerOrdersRequest
                                            .newBuilder()
                                            .setBusinessUnit(WebSocketProtos.BusinessUnit.SPOT)
                                            .setMarket(market)
                                            .build())
                                    .build());
                        }
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<OrderPatch> orders = new ArrayList<>();
                                for (WebSocketProtos.Order p : py.getOrdersSnapshot().getOrdersList()) {
                                    orders.add(ProtoMapper.mapOrder(p));
                                }
                                callback.onSnapshot(orders);
                            }

                            if (isUpdate(py)) {
                                OrderPatch order = ProtoMapper.mapOrder(py.getOrderUpdate().getOrder());
                                callback.onUpdate(order);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                }, new SubscribeErrorHandler(callback));

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Margin orders for one market. It mirrors subscribeOrders but uses the MARGIN business unit
     * and its own counter and request-id prefix.
     */
    public SimpleCallback subscribeMarginOrders(final String market, final SubscriptionCallback<List<OrderPatch>, OrderPatch> callback) {
        if (TextUtils.isEmpty(this.token)) {
            if (callback != null) {
                callback.onError(new CodedException(45001L, "Login status error: not logged in"));
            }
            return new Subscription(null);
        }

        String requestId = "subscribe_margin_orders/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeViewerOrdersRequest(WebSocketProtos.SubscribeViewerOrdersRequest.newBuilder()
                        .setBusinessUnit(WebSocketProtos.BusinessUnit.MARGIN)
                        .setMarket(market)
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_margin_orders");
        // A separate counter from spot orders, so spot and margin subscriptions to one market are
        // counted independently.
        counter.retain(market);

        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            return market.equals(py.getOrderUpdate().getOrder().getMarket());
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Released only while the request is still listed, for the same reason as
                        // in the other private streams.
                        String releasedKey = activeRequests.remove(request) ? counter.release(market) : null;
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeViewerOrdersRequest(WebSocketProtos.UnsubscribeViewerOrdersRequest
                                            .newBuilder()
                                            .setBusinessUnit(WebSocketProtos.BusinessUnit.MARGIN)
                                            .setMarket(market)
                                            .build())
                                    .build());
                        }
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {
                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<OrderPatch> orders = new ArrayList<>();
                                for (WebSocketProtos.Order p : py.getOrdersSnapshot().getOrdersList()) {
                                    orders.add(ProtoMapper.mapOrder(p));
                                }
                                callback.onSnapshot(orders);
                            }

                            if (isUpdate(py)) {
                                OrderPatch order = ProtoMapper.mapOrder(py.getOrderUpdate().getOrder());
                                callback.onUpdate(order);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                }, new SubscribeErrorHandler(callback));

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * Rates of several base assets against one quote asset. Both the snapshot and each update
     * arrive as a list of PriceQuote.
     */
    public SimpleCallback subscribeExchangeRates(final List<String> bases, final String quote, final SubscriptionCallback<List<PriceQuote>, List<PriceQuote>> callback) {
        String requestId = "subscribe_exchange_rate/" + UUID.randomUUID();
        final WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setSubscribeExchangeRatesListRequest(WebSocketProtos.SubscribeExchangeRatesListRequest.newBuilder()
                        .addAllBases(bases)
                        .setQuote(quote)
                        .build())
                .setRequestId(requestId)
                .build();

        final RefCounter counter = RefCounter.getInstance("subscribe_exchange_rate");
        // Counted by quote only; two calls with different bases and the same quote share one
        // count.
        counter.retain(quote);

        // The error consumer gets a null callback, so stream failures are swallowed and never
        // reach the caller.
        Disposable disposable = this.service
                .observeResponses()
                .filter(new ResponseMatcher(request))
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        return matches((WebSocketProtos.Response) o);
                    }

                    boolean matches(WebSocketProtos.Response py) {
                        if (isUpdate(py)) {
                            // Updates are matched on the quote asset alone; the base list is not
                            // checked.
                            return quote.equals(py.getExchangeRatesListUpdate().getQuoteAsset());
                        } else {
                            return true;
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // The unsubscribe request names no bases or quote and is sent only when
                        // the quote's count is handed back.
                        String releasedKey = counter.release(quote);
                        if (releasedKey != null) {
                            service.send(WebSocketProtos.Request.newBuilder()
                                    .setUnsubscribeExchangeRatesListRequest(WebSocketProtos.UnsubscribeExchangeRatesListRequest.newBuilder().build())
                                    .build());
                        }
                        activeRequests.remove(request);
                    }
                })
                .subscribe(new Consumer<WebSocketProtos.Response>() {

                    @Override
                    public void accept(WebSocketProtos.Response response) throws Exception {
                        handleResponse(response);
                    }

                    // Both branches map every rate in the payload's base-asset list, so the update
                    // callback receives a whole list rather than one rate.
                    void handleResponse(WebSocketProtos.Response py) {
                        if (callback != null) {
                            if (isSnapshot(py)) {
                                List<PriceQuote> exchangeRates = new ArrayList<>();
                                for (WebSocketProtos.ExchangeRate p : py.getExchangeRatesListSnapshot().getBaseAssetsList()) {
                                    PriceQuote exchangeRate = ProtoMapper.mapExchangeRate(p);
                                    exchangeRates.add(exchangeRate);
                                }
                                callback.onSnapshot(exchangeRates);
                            }

                            if (isUpdate(py)) {
                                List<PriceQuote> exchangeRates = new ArrayList<>();
                                for (WebSocketProtos.ExchangeRate p : py.getExchangeRatesListUpdate().getBaseAssetsList()) {
                                    PriceQuote exchangeRate = ProtoMapper.mapExchangeRate(p);
                                    exchangeRates.add(exchangeRate);
                                }
                                callback.onUpdate(exchangeRates);
                            }

                            if (isError(py)) {
                                callback.onError(new CodedException(py.getError().getCode(), py.getError().getMessage()));
                            }
                        }
                    }
                }, new SubscribeErrorHandler(null));

        this.service.send(request);
        activeRequests.add(request);

        return new Subscription(disposable);
    }

    /**
     * An empty token logs out: private requests are pruned if a token was held, then the token and
     * userId are reset. A non-empty token is adopted only if its payload decodes, its id is not
     * "0" and it has not expired; otherwise, the stored state stays unchanged.
     */
    protected void updateToken(String token) {
        // The prune only runs when moving from a held token to none, so repeated logouts do
        // nothing extra.
        if (TextUtils.isEmpty(token)) {
            if (!TextUtils.isEmpty(this.token)) {
                clearSubscriptions();
            }
            this.token = "";
            this.userId = "-1";
        } else {
            // A JWT has three dot-separated parts. Any other count skips the token without error
            // and leaves the current token in place.
            String[] parts = token.split("\\.");
            if (parts.length == 3) {
                String id = "";
                boolean needToClose = true;
                try {
                    // The middle part is the claims JSON. Any decode or parse failure leaves
                    // needToClose true, so the token is ignored.
                    String jwt = new String(Base64.decode(parts[1], Base64.DEFAULT));
                    JSONObject claims = new JSONObject(jwt);
                    id = claims.optString("id");
                    // exp is in seconds and is scaled to milliseconds to compare with the clock:
                    // exp 2000 becomes 2000000. A missing exp reads as 0, so the token counts as
                    // expired.
                    long exp = claims.optLong("exp") * 1000;
                    needToClose = id.equals("0") || exp < System.currentTimeMillis();
                } catch (Exception e) {
                    //ignored
                }
                // Even an unchanged user re-authenticates here, so the server gets the fresh token
                // on the open connection.
                if (!needToClose) {
                    this.token = token;
                    // another user drops the private subscriptions, the same user only authenticates again
                    if (!this.userId.equals(id)) {
                        this.userId = id;
                        clearSubscriptions();
                    } else {
                        authenticate(token);
                    }
                }
            }
        }
    }

    /**
     * Removes only the private streams (accounts, margin accounts, spot orders and margin orders)
     * from activeRequests and releases their counter keys, which their streams' own ends then leave
     * alone. Public market streams stay in the list and are sent again on the next connection.
     */
    private void clearSubscriptions() {
        // sessionGate is part of the combined lifecycle given to Scarlet in the constructor. The
        // list is pruned between its stop and start calls.
        sessionGate.stop();

        // The iterator walks a copy-on-write snapshot, which does not support remove, so matched
        // requests are removed through the list itself.
        for (Iterator<WebSocketProtos.Request> i = activeRequests.iterator(); i.hasNext(); ) {
            WebSocketProtos.Request request = i.next();
            // The type is the prefix before the slash, as built by the subscribe methods, and it
            // doubles as the RefCounter name.
            String[] parts = request.getRequestId().split("/");
            String type = parts[0];
            boolean toRemove = false;
            RefCounter counter = RefCounter.getInstance(type);

            if (type.equals("subscribe_accounts")) {
                toRemove = true;
                counter.release(type);
            }

            if (type.equals("subscribe_margin_accounts")) {
                toRemove = true;
                counter.release(type);
            }

            // Order keys are markets, read back from the stored request; the spot and margin order
            // requests both use the same nested request type.
            if (type.equals("subscribe_orders")) {
                toRemove = true;
                counter.release(request.getSubscribeViewerOrdersRequest().getMarket());
            }

            if (type.equals("subscribe_margin_orders")) {
                toRemove = true;
                counter.release(request.getSubscribeViewerOrdersRequest().getMarket());
            }

            if (toRemove) {
                // Only the four private types are removed; public requests remain and are resent
                // after the restart.
                activeRequests.remove(request);
            }
        }

        // Once the connection is back in Connected, the state observer authenticates and resends
        // the pruned list.
        sessionGate.start();
    }

    /**
     * Sends the token with a "Bearer " prefix and the device id. The request is not stored, and
     * the Connected handler sends a new one each time.
     */
    private void authenticate(String token) {
        String requestId = "authenticate/" + UUID.randomUUID();
        WebSocketProtos.Request request = WebSocketProtos.Request.newBuilder()
                .setAuthenticateCustomerRequest(WebSocketProtos.AuthenticateCustomerRequest.newBuilder()
                        .setDeviceId(JaltanoConfig.getDeviceId())
                        .setToken("Bearer " + token)
                        .build())
                .setRequestId(requestId)
                .build();
        service.send(request);
    }

    /**
     * The payload case name ends with "snapshot", for example TICKERS_SNAPSHOT as
     * "tickers_snapshot". This relies on the protobuf oneof naming.
     */
    private boolean isSnapshot(WebSocketProtos.Response py) {
        return py.getPayloadCase().name().toLowerCase().endsWith("snapshot");
    }

    /**
     * Same name test for the "update" suffix, for example TICKER_UPDATE as "ticker_update".
     */
    private boolean isUpdate(WebSocketProtos.Response py) {
        return py.getPayloadCase().name().toLowerCase().endsWith("update");
    }

    /**
     * Compared directly with the ERROR case rather than by name suffix.
     */
    private boolean isError(WebSocketProtos.Response py) {
        return py.getPayloadCase() == WebSocketProtos.Response.PayloadCase.ERROR;
    }


    // passes responses of the same request type; non-update responses must also carry the same request id
    private class ResponseMatcher implements Predicate {
        /**
         * The request this matcher belongs to; its id supplies the type and the UUID to compare.
         */
        private WebSocketProtos.Request request;

        @Override
        public boolean test(Object o) throws Exception {
            return matchesRequest((WebSocketProtos.Response) o);
        }

        ResponseMatcher(WebSocketProtos.Request request) {
            this.request = request;
        }


        /**
         * Example: for request "subscribe_trades/u1", an update with id "subscribe_trades/u2"
         * passes, a snapshot with "subscribe_trades/u2" fails, and any response of another type
         * fails.
         */
        boolean matchesRequest(WebSocketProtos.Response response) {
            // Responses with an empty id, or one with no slash, are rejected, even if they are
            // updates.
            if (!TextUtils.isEmpty(response.getRequestId()) && response.getRequestId().contains("/")) {
                String[] requestParts = request.getRequestId().split("/");
                String type = requestParts[0];
                String value = requestParts[1];

                String[] responseParts = response.getRequestId().split("/");
                String resType = responseParts[0];
                String resValue = responseParts[1];

                // Updates are shared by every subscriber of the type; narrowing them to a market
                // or quote is left to each method's second filter.
                if (type.equals(resType)) {
                    if (isUpdate(response)) {
                        return true;
                    } else {
                        return value.equals(resValue);
                    }
                }
            }
            return false;
        }

    }

    /**
     * Handle given to callers; onFinish is the only way to end a subscription from outside.
     */
    private class Subscription implements SimpleCallback {
        @Override
        public void onFinish() {
            // Disposing runs the stream's doFinally, which releases the counter, may send an
            // unsubscribe and removes the request. Repeated calls have no further effect once the
            // Disposable is disposed.
            if (subscription != null) {
                subscription.dispose();
            }
        }

        private Disposable subscription;

        Subscription(Disposable subscription) {
            this.subscription = subscription;
        }
    }

    /**
     * Wraps a stream Throwable into a JaltanoException for the callback. With a null callback the
     * failure is dropped.
     */
    private class SubscribeErrorHandler implements Consumer<java.lang.Throwable> {
        /**
         * May be null, as in subscribeExchangeRates, in which case errors are dropped.
         */
        private SubscriptionCallback callback;

        @Override
        public void accept(Throwable throwable) throws Exception {
            onError(throwable);
        }

        SubscribeErrorHandler(SubscriptionCallback callback) {
            this.callback = callback;
        }


        /**
         * The original Throwable becomes the cause of the JaltanoException, so callers can still
         * inspect it.
         */
        public void onError(Throwable e) {
            if (callback != null) {
                callback.onError(new JaltanoException("WebSocket subscribe error", e));
            }
        }
    }

    /**
     * T is the snapshot type and R the update type. They differ for most streams (a list versus
     * one item), but are the same for depth and exchange rates.
     */
    public interface SubscriptionCallback<T, R> {
        void onSnapshot(T t);

        void onUpdate(R r);

        /**
         * Receives both CodedException for server errors and JaltanoException wrappers for stream
         * failures, so CodedException must be assignable to JaltanoException.
         */
        void onError(JaltanoException e);
    }


    // scarlet

    private interface WebSocketService {
        /**
         * Scarlet serializes the Request with the protobuf adapter; sends made while not Connected
         * are not queued, which is why activeRequests exists.
         */
        @Send
        void send(WebSocketProtos.Request request);

        /**
         * One shared response stream. Each subscribe method attaches its own filtered subscription
         * to it, and every response reaches every subscriber's filters.
         */
        @Receive
        io.reactivex.Flowable<WebSocketProtos.Response> observeResponses();

        @Receive
        io.reactivex.Flowable<com.tinder.scarlet.WebSocket.Event> observeEvents();

        /**
         * Connection state transitions. The constructor's observer acts only on Connected.
         */
        @Receive
        io.reactivex.Flowable<com.tinder.scarlet.State> observeState();
    }
}
