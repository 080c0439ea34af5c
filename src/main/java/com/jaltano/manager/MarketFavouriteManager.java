/*
 * Holds the app-wide market list and the user's favourite trading pairs. A market load runs off
 * the main thread and builds groups, a flat pair list and two lookup maps, which are swapped into
 * this singleton on the main thread. It also starts a price fetch for the quote symbols.
 * Favourites are asset-pair UUIDs kept in Hawk, in one list when logged out and one per user id
 * when logged in, where changes also go to JaltanoApi. Each add, remove or move that changes the
 * list notifies listeners on the main thread. Other observables fetch the server's favourites and
 * recommended pairs and store their ids, and refreshMarketNames caches leverage by margin market
 * name.
 */
package com.jaltano.manager;

import android.os.Handler;
import android.os.Looper;

import com.orhanobut.hawk.Hawk;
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

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class MarketFavouriteManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MarketFavouriteManager instance;
    /**
     * Built once, but each subscription runs a new network load and replaces the cached market
     * fields.
     */
    private final Observable<List<MarketWithPairs>> marketListObservable;
    /**
     * Maps a margin market name to its leverage string; filled only by refreshMarketNames.
     */
    private final HashMap<String, String> marketNames = new HashMap<>();
    /**
     * Not disposed while a name refresh is in flight; once the request ends it reports disposed,
     * allowing the next refresh.
     */
    private Disposable marketsRefreshDisposable;
    /**
     * These four fields are replaced together by applyMarketGroups and stay empty until the first
     * market load succeeds.
     */
    private List<MarketWithPairs> marketGroups = new ArrayList<>();
    private List<TradingPair> markets = new ArrayList<TradingPair>();
    /**
     * Keyed by asset-pair UUID, as filled in loadMarketGroups.
     */
    private HashMap<String, TradingPair> marketsBySymbol = new HashMap<>();
    private HashMap<String, TradingPair> marketsByName = new HashMap<>();
    private final List<FavouriteChangeListener> listeners = new ArrayList<>();
    /**
     * Used to move listener callbacks onto the main thread when a change happens elsewhere.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MarketFavouriteManager() {
        marketListObservable = createMarketListObservable();
        // Registration makes EventBus deliver the login and logout events to the methods below.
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
        // On logout the market data is loaded again. Results and errors are ignored here because
        // applyMarketGroups already stores the data.
        marketListObservable.subscribe(list -> { }, throwable -> { });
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
        // Gives an empty list when nothing is saved. Callers change the returned list and pass it
        // back to saveLocalFavouriteMarkets.
        return Hawk.get("pxn_local_favourite_market_list", new ArrayList<String>());
    }

    public void saveLocalFavouriteMarkets(List<String> remoteSymbols) {
        Hawk.put("pxn_local_favourite_market_list", remoteSymbols);
    }

    /**
     * The result follows the favourites order, not the market order, and ids with no loaded market
     * are skipped, so it is empty before markets load. For example favourites [B, A] with markets
     * [A, B, C] give [B, A].
     */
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

    public Observable<List<MarketWithPairs>> getMarketListObservable() {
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
        // Duplicates are rejected before inserting at index 0, so [X, Y] plus Z gives [Z, X, Y].
        if (favouriteMarkets.contains(tradingPair.getAssetPairUuid())) {
            return;
        }
        // insert to the first position
        favouriteMarkets.add(0, tradingPair.getAssetPairUuid());
        if (UiUtilsKt.isLoggedIn()) {
            // The local copy is saved first, and the null callback means a failed server call does
            // not undo it.
            saveRemoteFavouriteMarkets(favouriteMarkets);
            JaltanoApi.getInstance().addFavoriteAssetPair(tradingPair.getAssetPairUuid(), (RequestCallback) null);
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
        // Removes the first match only; the contains check above makes an unknown id a no-op with
        // no notification.
        favouriteMarkets.remove(market);
        if (UiUtilsKt.isLoggedIn()) {
            saveRemoteFavouriteMarkets(favouriteMarkets);
            JaltanoApi.getInstance().deleteFavoriteAssetPair(market, (RequestCallback) null);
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
            // The list is stored before the server call, and no callback is passed, so its outcome
            // is not observed here.
            JaltanoApi.getInstance().setTopFavoriteAssetPair(market);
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

    private Observable<List<MarketWithPairs>> createMarketListObservable() {
        // The Single emits an Object[] built on an io thread, and map runs on the main thread, so
        // the shared fields are only replaced there.
        return Single.create((SingleOnSubscribe<Object[]>) emitter -> {
            loadMarketGroups(emitter);
        }).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(this::applyMarketGroups);
    }

    private static void loadMarketGroups(
            SingleEmitter<Object[]> emitter) throws Exception {
        // Blocking network call; an exception from it leaves the create lambda and reaches
        // subscribers as onError, leaving the old fields in place.
        List<Market> itemList = JaltanoApi.getInstance().getMarkets();
        List<MarketWithPairs> marketGroups = new ArrayList<>();
        List<TradingPair> markets = new ArrayList<>();
        HashMap<String, TradingPair> marketsBySymbol = new HashMap<>();
        HashMap<String, TradingPair> marketsByName = new HashMap<>();

        Object[] objects = new Object[]{marketGroups, markets, marketsBySymbol, marketsByName};

        Set<String> fiatSymbols = new HashSet<>();

        for (Market market : itemList) {
            // Markets without pairs produce no group and add nothing to the maps.
            if (market.getAssetPairs().isEmpty()) {
                continue;
            }
            MarketWithPairs marketWithPairs = new MarketWithPairs(market);
            marketGroups.add(marketWithPairs);
            markets.addAll(marketWithPairs.getPairs());
            for (TradingPair pair : marketWithPairs.getPairs()) {
                // A later pair with the same UUID or name replaces the earlier one in the maps,
                // while the flat list keeps both.
                marketsBySymbol.put(pair.getAssetPairUuid(), pair);
                marketsByName.put(pair.getName(), pair);
                fiatSymbols.add(pair.getQuoteName());
            }
        }
        if (!marketGroups.isEmpty()) {
            // Groups are ordered by ascending getIndex.
            Collections.sort(marketGroups, MarketFavouriteManager::compareGroups);
            // When at least one group exists, USDT and BTC are always fetched along with the
            // collected quote names.
            fiatSymbols.add("USDT");
            fiatSymbols.add("BTC");

            // The price fetch runs on its own io thread, is not awaited before emitting, and its
            // errors are ignored.
            io.reactivex.Completable.create(completableEmitter -> subscribeSymbols(fiatSymbols, completableEmitter))
                    .subscribeOn(Schedulers.io()).subscribe(() -> { }, throwable -> { });
        }

        // Skips emitting to a subscriber that has already disposed.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(objects);
        }
    }

    private static int compareGroups(MarketWithPairs a, MarketWithPairs b) {
        return a.getIndex().compareTo(b.getIndex());
    }

    private static void subscribeSymbols(Set<String> symbols, io.reactivex.CompletableEmitter emitter) throws Exception {
        FiatPriceManager.INSTANCE.fetchPrices(new ArrayList<>(symbols));
        emitter.onComplete();
    }

    /**
     * Indexes must follow the order built in loadMarketGroups: groups, pairs, the UUID map, then
     * the name map; changing that order breaks these casts.
     */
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
        // A call made while a refresh is still running returns at once, so only one request is in
        // flight.
        if (marketsRefreshDisposable != null && !marketsRefreshDisposable.isDisposed()) {
            return;
        }
        marketsRefreshDisposable = Single.create((SingleOnSubscribe<List<MarginMarket>>) emitter -> {
            loadRemoteMarketNames(emitter);
        }).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            storeMarketNames(list);
        }, throwable -> { });
    }

    private static void loadRemoteMarketNames(
            SingleEmitter<List<MarginMarket>> emitter) throws Exception {
        List<MarginMarket> list = JaltanoApi.getInstance().getLoanAssetPairs();
        if (!emitter.isDisposed()) {
            emitter.onSuccess(list);
        }
    }

    private void storeMarketNames(List<MarginMarket> list) throws Exception {
        // Clearing first drops names that are missing from the new list. A failed request never
        // reaches here, so the old map stays.
        marketNames.clear();
        for (MarginMarket marginMarket : list) {
            marketNames.put(marginMarket.getName(), marginMarket.getLeverage());
        }
    }

    /**
     * The key ends with the user id, so each account keeps its own list. When logged out, nothing
     * is read and a new empty list is returned.
     */
    public List<String> getRemoteFavouriteMarkets() {
        if (UiUtilsKt.isLoggedIn()) {
            return Hawk.get("pxn_remote_favourite_market_list_" + AccountSessionManager.getInstance().getUserId(), new ArrayList<String>());
        }
        return new ArrayList<>();
    }

    public void saveRemoteFavouriteMarkets(List<String> remoteSymbols) {
        // Writes nothing when logged out, so changes made then are not kept in a per-user list.
        if (UiUtilsKt.isLoggedIn()) {
            Hawk.put("pxn_remote_favourite_market_list_" + AccountSessionManager.getInstance().getUserId(), remoteSymbols);
        }
    }

    /**
     * Each subscription fetches the server's favourites on an io thread. Then, on the main thread,
     * it replaces the logged-in user's stored list with their UUIDs in server order.
     */
    public Observable<List<TradingPair>> getMarketsObservable() {
        return Single.create((SingleOnSubscribe<List<TradingPair>>) emitter -> {
            loadAssetPairs(emitter);
        }).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(list -> {
            return storeMarketSymbols(list);
        });
    }

    private static void loadAssetPairs(SingleEmitter<List<TradingPair>> emitter) throws Exception {

        List<AssetPair> assetPairs = JaltanoApi.getInstance().getFavoriteAssetPairs();

        List<TradingPair> tradingPairs = new ArrayList<>();

        for (AssetPair pair : assetPairs) {
            tradingPairs.add(new TradingPair(pair));
        }

        if (!emitter.isDisposed()) {
            emitter.onSuccess(tradingPairs);
        }
    }

    private List<TradingPair> storeMarketSymbols(List<TradingPair> list) throws Exception {
        List<String> remoteSymbols = new ArrayList<>();
        for (TradingPair pair : list) {
            remoteSymbols.add(pair.getAssetPairUuid());
        }
        // Replaces the stored list rather than merging, so the server's contents and order win.
        saveRemoteFavouriteMarkets(remoteSymbols);

        return list;
    }

    public List<String> getRecommendedFavouriteMarkets() {
        return Hawk.get("pxn_recommend_favourite_market_list", new ArrayList<String>());
    }

    /**
     * Each subscription fetches promoted pairs and stores the ids of the spot ones on the main
     * thread, passing the full list on.
     */
    public Observable<List<BusinessRecord>> getRecommendedMarketsObservable() {
        return Single.create((SingleOnSubscribe<List<BusinessRecord>>) emitter -> {
            loadRecommendedMarkets(emitter);
        }).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(list -> {
            return saveRecommendedMarkets(list);
        });
    }

    private static void loadRecommendedMarkets(SingleEmitter<List<BusinessRecord>> emitter) throws Exception {

        List<BusinessRecord> tagList = JaltanoApi.getInstance().getFavoritePromotionAssetPairs();

        if (!emitter.isDisposed()) {
            emitter.onSuccess(tagList);
        }
    }

    private static List<BusinessRecord> saveRecommendedMarkets(List<BusinessRecord> list) throws Exception {
        List<String> remoteSymbols = new ArrayList<>();

        for (BusinessRecord tag : list) {
            // Only records whose businessType is "SPOT" have their id stored; records of other
            // types are still in the returned list.
            if (tag.businessType.equals("SPOT")) {
                remoteSymbols.add(tag.id);
            }
        }
        Hawk.put("pxn_recommend_favourite_market_list", remoteSymbols);

        return list;
    }

    private void notifyListeners() {
        // On the main thread listeners run at once; from any other thread the call is posted and
        // runs later, after this method returns.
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
