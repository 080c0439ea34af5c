package com.jaltano.manager;

import android.os.Handler;
import android.os.Looper;

import com.c.a.g;
import com.jaltano.JaltanoApi;
import com.jaltano.RequestCallback;
import com.jaltano.account.event.LoginEvent;
import com.jaltano.account.event.LogoutEvent;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.model.AssetPair;
import com.jaltano.model.BusinessRecord;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.Market;
import com.jaltano.model.MarketWithPairs;
import com.jaltano.model.TradingPair;
import com.jaltano.util.UiUtilsKt;

import io.c.l;
import io.c.q;
import io.c.r;
import io.c.t;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MarketFavouriteManager {

    private static MarketFavouriteManager instance;
    private final l<List<MarketWithPairs>> marketListObservable;
    private final HashMap<String, String> marketNames = new HashMap<>();
    private io.c.b.b_2 marketsRefreshDisposable;
    private List<MarketWithPairs> marketGroups = new ArrayList<>();
    private List<TradingPair> markets = new ArrayList<TradingPair>();
    private HashMap<String, TradingPair> marketsBySymbol = new HashMap<>();
    private HashMap<String, TradingPair> marketsByName = new HashMap<>();
    private final List<FavouriteChangeListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MarketFavouriteManager() {
        marketListObservable = createMarketListObservable();
        EventBus.getDefault().register(this);
    }

    public static MarketFavouriteManager getInstance() {
        if (instance == null) {
            instance = new MarketFavouriteManager();
        }
        return instance;
    }

    @Subscribe
    public void onUserLoginEvent(LoginEvent loginEvent) {

    }

    @Subscribe
    public void onUserLogoutEvent(LogoutEvent logoutEvent) {
        marketListObservable.e();
    }

    public List<MarketWithPairs> getMarketGroups() {
        return marketGroups;
    }

    public List<TradingPair> getMarkets() {
        return markets;
    }

    public TradingPair getMarketBySymbol(String symbol) {
        return marketsBySymbol.get(symbol);
    }

    public TradingPair getMarketByName(String name) {
        return marketsByName.get(name);
    }

    public List<String> getLocalFavouriteMarkets() {
        return g.b("pxn_local_favourite_market_list", new ArrayList<String>());
    }

    public void saveLocalFavouriteMarkets(List<String> remoteSymbols) {
        g.a("pxn_local_favourite_market_list", remoteSymbols);
    }

    public List<TradingPair> getFavouriteMarkets() {
        List<TradingPair> tradingPairs = new ArrayList<>();

        List<String> favouriteSymbols;
        if (UiUtilsKt.isLoggedIn()) {
            favouriteSymbols = getRemoteFavouriteMarkets();
        } else {
            favouriteSymbols = getLocalFavouriteMarkets();
        }
        for (String favouriteSymbol : favouriteSymbols) {
            for (TradingPair tradingPair : markets) {
                if (tradingPair.getAssetPairUuid().equals(favouriteSymbol)) {
                    tradingPairs.add(tradingPair);
                }
            }
        }
        return tradingPairs;
    }

    public l<List<MarketWithPairs>> getMarketListObservable() {
        return marketListObservable;
    }

    public void addFavourite(TradingPair tradingPair) {
        if (tradingPair == null) {
            return;
        }
        List<String> favouriteMarkets;
        if (UiUtilsKt.isLoggedIn()) {
            favouriteMarkets = getRemoteFavouriteMarkets();
        } else {
            favouriteMarkets = getLocalFavouriteMarkets();
        }
        if (favouriteMarkets.contains(tradingPair.getAssetPairUuid())) {
            return;
        }
        // insert to the first position
        favouriteMarkets.add(0, tradingPair.getAssetPairUuid());
        if (UiUtilsKt.isLoggedIn()) {
            saveRemoteFavouriteMarkets(favouriteMarkets);
            JaltanoApi.getInstance().submitOrderAsync(tradingPair.getAssetPairUuid(), (RequestCallback) null);
        } else {
            saveLocalFavouriteMarkets(favouriteMarkets);
        }
        notifyListeners();
    }

    public void removeFavourite(String market) {
        List<String> favouriteMarkets;
        if (UiUtilsKt.isLoggedIn()) {
            favouriteMarkets = getRemoteFavouriteMarkets();
        } else {
            favouriteMarkets = getLocalFavouriteMarkets();
        }
        if (!favouriteMarkets.contains(market)) {
            return;
        }
        favouriteMarkets.remove(market);
        if (UiUtilsKt.isLoggedIn()) {
            saveRemoteFavouriteMarkets(favouriteMarkets);
            JaltanoApi.getInstance().fetchOrderAsync(market, (RequestCallback) null);
        } else {
            saveLocalFavouriteMarkets(favouriteMarkets);
        }
        notifyListeners();
    }

    public void moveFavouriteToTop(String market) {
        List<String> favouriteMarkets;
        if (UiUtilsKt.isLoggedIn()) {
            favouriteMarkets = getRemoteFavouriteMarkets();
        } else {
            favouriteMarkets = getLocalFavouriteMarkets();
        }
        if (!favouriteMarkets.contains(market)) {
            return;
        }
        favouriteMarkets.remove(market);
        favouriteMarkets.add(0, market);

        if (UiUtilsKt.isLoggedIn()) {
            saveRemoteFavouriteMarkets(favouriteMarkets);
            JaltanoApi.getInstance().deleteOrderAsync(market);
        } else {
            saveLocalFavouriteMarkets(favouriteMarkets);
        }
        notifyListeners();
    }

    public boolean isFavourite(String market) {
        List<String> favouriteMarkets;
        if (UiUtilsKt.isLoggedIn()) {
            favouriteMarkets = getRemoteFavouriteMarkets();
        } else {
            favouriteMarkets = getLocalFavouriteMarkets();
        }
        return favouriteMarkets.contains(market);
    }

    public void addChangeListener(FavouriteChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(FavouriteChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private l<List<MarketWithPairs>> createMarketListObservable() {
        return q.a((t<Object[]>) emitter -> {
            loadMarketGroups(emitter);
        }).a().b(io.c.i.a_2.b()).a(io.c.a.b.a_2.a()).b(this::applyMarketGroups);
    }

    private static void loadMarketGroups(
            r<Object[]> emitter) throws Exception {
        List<Market> itemList = JaltanoApi.getInstance().getCurrencies();
        List<MarketWithPairs> marketGroups = new ArrayList<>();
        List<TradingPair> markets = new ArrayList<>();
        HashMap<String, TradingPair> marketsBySymbol = new HashMap<>();
        HashMap<String, TradingPair> marketsByName = new HashMap<>();

        Object[] objects = new Object[]{marketGroups, markets, marketsBySymbol, marketsByName};

        Set<String> fiatSymbols = new HashSet<>();

        for (Market market : itemList) {
            if (market.getAssetPairs().isEmpty()) {
                continue;
            }
            MarketWithPairs marketWithPairs = new MarketWithPairs(market);
            marketGroups.add(marketWithPairs);
            markets.addAll(marketWithPairs.getPairs());
            for (TradingPair pair : marketWithPairs.getPairs()) {
                marketsBySymbol.put(pair.getAssetPairUuid(), pair);
                marketsByName.put(pair.getName(), pair);
                fiatSymbols.add(pair.getQuoteName());
            }
        }
        if (!marketGroups.isEmpty()) {
            Collections.sort(marketGroups, MarketFavouriteManager::compareGroups);
            fiatSymbols.add("USDT");
            fiatSymbols.add("BTC");

            io.c.a_2.a(completableEmitter -> subscribeSymbols(fiatSymbols, completableEmitter))
                    .a(io.c.i.a_2.b()).c();
        }

        if (!emitter.U_()) {
            emitter.a(objects);
        }
    }

    private static int compareGroups(MarketWithPairs a, MarketWithPairs b) {
        return a.getIndex().compareTo(b.getIndex());
    }

    private static void subscribeSymbols(Set<String> symbols, io.c.b_2 emitter) throws Exception {
        FiatPriceManager.INSTANCE.fetchPrices(new ArrayList<>(symbols));
        emitter.c();
    }

    private List applyMarketGroups(Object[] values) throws Exception {
        List marketGroups = (List) values[0];

        this.marketGroups = (List<MarketWithPairs>) values[0];
        markets = (List<TradingPair>) values[1];
        marketsBySymbol = (HashMap<String, TradingPair>) values[2];
        marketsByName = (HashMap<String, TradingPair>) values[3];

        return marketGroups;
    }

    public HashMap<String, String> getMarketNames() {
        return marketNames;
    }

    public String getMarketName(String marketSymbol) {
        return marketNames.get(marketSymbol);
    }

    public void refreshMarketNames() {
        if (marketsRefreshDisposable != null && !marketsRefreshDisposable.U_()) {
            return;
        }
        marketsRefreshDisposable = q.a((t<List<MarginMarket>>) emitter -> {
            loadRemoteMarketNames(emitter);
        }).a().b(io.c.i.a_2.b()).a(io.c.a.b.a_2.a()).b(list -> {
            storeMarketNames(list);
        });
    }

    private static void loadRemoteMarketNames(
            r<List<MarginMarket>> emitter) throws Exception {
        List<MarginMarket> list = JaltanoApi.getInstance().getBanners();
        if (!emitter.U_()) {
            emitter.a(list);
        }
    }

    private void storeMarketNames(List list) throws Exception {
        marketNames.clear();
        for (Object obj : list) {
            MarginMarket marginMarket = (MarginMarket) obj;
            marketNames.put(marginMarket.getName(), marginMarket.getLeverage());
        }
    }

    public List<String> getRemoteFavouriteMarkets() {
        if (UiUtilsKt.isLoggedIn()) {
            return g.b("pxn_remote_favourite_market_list_" + AccountSessionManager.getInstance().getUserId(), new ArrayList<String>());
        }
        return new ArrayList<>();
    }

    public void saveRemoteFavouriteMarkets(List<String> remoteSymbols) {
        if (UiUtilsKt.isLoggedIn()) {
            g.a("pxn_remote_favourite_market_list_" + AccountSessionManager.getInstance().getUserId(), remoteSymbols);
        }
    }

    public l<List<TradingPair>> getMarketsObservable() {
        return q.a((t<List<TradingPair>>) emitter -> {
            loadAssetPairs(emitter);
        }).a().b(io.c.i.a_2.b()).a(io.c.a.b.a_2.a()).b(list -> {
            return storeMarketSymbols(list);
        });
    }

    private static void loadAssetPairs(r<List<TradingPair>> emitter) throws Exception {

        List<AssetPair> assetPairs = JaltanoApi.getInstance().getOpenOrders();

        List<TradingPair> tradingPairs = new ArrayList<>();

        for (AssetPair pair : assetPairs) {
            tradingPairs.add(new TradingPair(pair));
        }

        if (!emitter.U_()) {
            emitter.a(tradingPairs);
        }
    }

    private List storeMarketSymbols(List list) throws Exception {
        List<String> remoteSymbols = new ArrayList<>();
        for (Object obj : list) {
            TradingPair pair = (TradingPair) obj;
            remoteSymbols.add(pair.getAssetPairUuid());
        }
        saveRemoteFavouriteMarkets(remoteSymbols);

        return list;
    }

    public List<String> getRecommendedFavouriteMarkets() {
        return g.b("pxn_recommend_favourite_market_list", new ArrayList<String>());
    }

    public l<List<BusinessRecord>> getRecommendedMarketsObservable() {
        return q.a((t<List<BusinessRecord>>) emitter -> {
            loadRecommendedMarkets(emitter);
        }).a().b(io.c.i.a_2.b()).a(io.c.a.b.a_2.a()).b(list -> {
            return saveRecommendedMarkets(list);
        });
    }

    private static void loadRecommendedMarkets(r<List<BusinessRecord>> emitter) throws Exception {

        List<BusinessRecord> tagList = JaltanoApi.getInstance().getTags();

        if (!emitter.U_()) {
            emitter.a(tagList);
        }
    }

    private static List saveRecommendedMarkets(List list) throws Exception {
        List<String> remoteSymbols = new ArrayList<>();

        for (Object obj : list) {
            BusinessRecord tag = (BusinessRecord) obj;
            if (tag.businessType.equals("SPOT")) {
                remoteSymbols.add(tag.id);
            }
        }
        g.a("pxn_recommend_favourite_market_list", remoteSymbols);

        return list;
    }

    private void notifyListeners() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            for (MarketFavouriteManager.FavouriteChangeListener listener : listeners) {
                listener.onFavouriteChanged();
            }
        } else {
            mainHandler.post(this::dispatchListeners);
        }
    }

    private void dispatchListeners() {
        for (MarketFavouriteManager.FavouriteChangeListener listener : listeners) {
            listener.onFavouriteChanged();
        }
    }

    public interface FavouriteChangeListener {

        void onFavouriteChanged();
    }
}
