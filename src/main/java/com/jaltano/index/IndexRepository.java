/*
 * Loads the data for the home screen and keeps state that is shared between calls in one lazily
 * created instance. That state is a snapshot subject, a polling timer, the last home config and a
 * list of specially configured asset pairs. Each fetch wraps a blocking network call in a Single,
 * and its public observe method runs it on the io scheduler and delivers on the main thread.
 * startPolling combines three of these fetches into an IndexSnapshot and pushes it into the
 * subject that observeIndexSnapshot creates. Help-center articles, the help-center URL and the
 * mid-button entry are also written to Hawk for later synchronous reads.
 */
package com.jaltano.index;

import android.text.TextUtils;

import com.orhanobut.hawk.Hawk;
import com.jaltano.app.AppHolder;
import com.jaltano.app.AppSettingsCache;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.model.Announcement;
import com.jaltano.model.AnnouncementItem;
import com.jaltano.model.AnnouncementList;
import com.jaltano.model.AssetPair;
import com.jaltano.model.BusinessRecord;
import com.jaltano.model.HomeConfig;
import com.jaltano.model.TradingPair;
import com.jaltano.model.VolumeSummary;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.LanguageUtils;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.JaltanoApi;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class IndexRepository {

    private static IndexRepository instance;
    private BehaviorSubject<IndexSnapshot> indexSubject;
    private Disposable refreshTimer;
    /**
     * Gates startPolling and getMidButtonConfig: while it is false, polling never starts and the
     * stored config is reported as null.
     */
    boolean autoRefresh = false;
    /**
     * fetchMidButton adds to this list only while it is empty, so once it holds pairs, later
     * configs cannot change it.
     */
    List<AssetPair> selectedPairs = new ArrayList<>();
    /**
     * Assigned by fetchMidButton right after the network call; it stays null until that call first
     * returns.
     */
    HomeConfig midButtonConfig;

    private IndexRepository() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object together
     * with its state.
     */
    public static IndexRepository getInstance() {
        if (instance == null) {
            instance = new IndexRepository();
        }
        return instance;
    }

    /**
     * Reads the list that loadArticlesFromNetwork stored for the current language. A missing list,
     * an empty list or one whose first item is null all give null, so callers treat null as no
     * cache.
     */
    List<AnnouncementItem> getCachedArticles() {
        List<AnnouncementItem> cachedArticles = Hawk.get("zendesk_cache_with_language_code_" + LanguageUtils.getSavedLanguage(AppHolder.app), null);
        if (cachedArticles == null || cachedArticles.isEmpty() || cachedArticles.get(0) == null) {
            return null;
        }
        return cachedArticles;
    }

    /**
     * Returns the URL that fetchMidButton stored for the current language, or a default host URL
     * if none is stored. The match is case-insensitive but the key keeps the saved spelling: a
     * saved "ZH-CN" reads the key ending in ZH-CN and falls back to toHostUrl("zh-cn"). Any code
     * other than the two listed falls back to toHostUrl("hc").
     */
    String getCachedHelpCenterUrl() {
        String code = LanguageUtils.getSavedLanguage(AppHolder.app);
        if (code.equalsIgnoreCase("zh-cn")) {
            return Hawk.get("zendesk_all_url_cache_with_language_code_" + code, CommonExtKt.toHostUrl("zh-cn"));
        } else if (code.equalsIgnoreCase("ko-kr")) {
            return Hawk.get("zendesk_all_url_cache_with_language_code_" + code, CommonExtKt.toHostUrl("ko-kr"));
        }
        return Hawk.get("zendesk_all_url_cache_with_language_code_" + code, CommonExtKt.toHostUrl("hc"));
    }

    Observable<List<AnnouncementItem>> observeArticles() {
        return fetchArticles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The subject is created on the first call and then reused; as a BehaviorSubject it replays
     * the latest snapshot to each new observer.
     */
    Observable<IndexSnapshot> observeIndexSnapshot() {
        if (indexSubject == null) {
            indexSubject = BehaviorSubject.create();
        }
        return indexSubject.observeOn(AndroidSchedulers.mainThread());
    }

    // Every 15 seconds, loads the three index lists together and publishes them as one snapshot.
    void startPolling() {
        // A non-null timer means polling is already running, so repeated calls do not start a
        // second timer.
        if (refreshTimer != null || !autoRefresh) {
            return;
        }
        // An initial delay of 0 runs the first load at once. Each tick starts its own inner
        // subscription, which is not kept, so stopPolling stops the ticks but a load already in
        // flight can still publish. Each source emits exactly once, so combineLatest yields one
        // snapshot per tick; if any source fails, the empty error handler drops that tick and the
        // timer keeps going.
        refreshTimer = Observable.interval(0, 15000, TimeUnit.MILLISECONDS)
                .subscribe((Consumer<Long>) tick -> (Observable.combineLatest(
                        observeSpotPairs(), observeTopPairs(), observeAnnouncements(),
                        (spotPairs, topPairs, announcements) -> {
                            return new IndexSnapshot(spotPairs, topPairs, announcements);
                        }
                ))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<IndexSnapshot>) snapshot -> {
                            // Snapshots are published only once observeIndexSnapshot has created
                            // the subject; before that they are discarded.
                            if (indexSubject != null) {
                                indexSubject.onNext(snapshot);
                            }
                        }, throwable -> {
                        }));
    }

    void stopPolling() {
        if (refreshTimer != null) {
            // Nulling the timer after dispose lets a later startPolling call begin again.
            refreshTimer.dispose();
            refreshTimer = null;
        }
    }

    public HomeConfig getMidButtonConfig() {
        // Returns null while autoRefresh is false, even when a config has been loaded.
        if (!autoRefresh) {
            return null;
        }
        return midButtonConfig;
    }

    private Observable<List<AnnouncementItem>> fetchArticles() {
        // Single.create defers the network load until something subscribes, and an exception
        // thrown by the loader reaches the subscriber as onError.
        return Single.create((SingleOnSubscribe<List<AnnouncementItem>>) emitter -> loadArticlesFromNetwork(emitter)).toObservable();
    }

    private static void loadArticlesFromNetwork(SingleEmitter<List<AnnouncementItem>> emitter) throws Exception {
        String key = "zendesk_cache_with_language_code_" + LanguageUtils.getSavedLanguage(AppHolder.app);
        String url = CommonExtKt.localizeLanguage("https://" + AppSettingsCache.INSTANCE.getZendeskDomain() + "/api/v2/help_center/zh-cn/categories/900000022243/articles.json?sort_by=created_at&sort_order=desc&per_page=5");
        AnnouncementList model = JaltanoApi.getInstance().getAnnouncementList(url);
        // If the subscriber has gone, nothing is cached or emitted. A null article list gives an
        // empty list, which is cached, and getCachedArticles later reports null for it.
        if (!emitter.isDisposed()) {
            List<AnnouncementItem> items = new ArrayList<>();
            if (model.getArticles() != null) {
                for (Announcement announcement : model.getArticles()) {
                    items.add(new AnnouncementItem(announcement));
                }
            }
            Hawk.put(key, items);
            emitter.onSuccess(items);
        }
    }

    public Observable<List<TradingPair>> observeTopPairs() {
        return Single.create((SingleOnSubscribe<List<TradingPair>>) emitter -> fetchTopPairs(emitter))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void fetchTopPairs(SingleEmitter<List<TradingPair>> emitter) throws Exception {
        List<AssetPair> assetPairList = JaltanoApi.getInstance().getRank(10);
        List<TradingPair> data = new ArrayList<>();
        for (AssetPair item : assetPairList) {
            data.add(new TradingPair(item));
        }
        // Orders the 10 ranked pairs by daily change percent, highest first: changes "3.5", "-1.2"
        // and "0.8" come out as 3.5, 0.8, -1.2. A value that BigDecimal cannot parse throws from
        // the comparator and fails the whole Single.
        Collections.sort(data, (item1, item2) -> {
            BigDecimal bd1 = new BigDecimal(item1.getTicker().getDailyChangePerc());
            BigDecimal bd2 = new BigDecimal(item2.getTicker().getDailyChangePerc());
            return bd2.compareTo(bd1);
        });
        emitter.onSuccess(data);
    }

    public Observable<List<TradingPair>> observeSpotPairs() {
        return Single.create((SingleOnSubscribe<List<TradingPair>>) emitter -> fetchSpotPairs(emitter))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void fetchSpotPairs(SingleEmitter<List<TradingPair>> emitter) throws Exception {
        List<BusinessRecord> businessRecords = JaltanoApi.getInstance().getHotPromotionAssetPairs();
        List<TradingPair> data = new ArrayList<>();
        for (BusinessRecord businessRecord : businessRecords) {
            // Keeps only records whose businessType is exactly "SPOT", each resolved to its market
            // by id, in the server's order.
            if (businessRecord.businessType.equals("SPOT")) {
                data.add(MarketFavouriteManager.getInstance().getMarketBySymbol(businessRecord.id));
            }
        }
        emitter.onSuccess(data);
    }

    public Observable<HomeConfig> observeMidButton() {
        return Single.create((SingleOnSubscribe<HomeConfig>) emitter -> fetchMidButton(emitter))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void fetchMidButton(SingleEmitter<HomeConfig> emitter) throws Exception {
        String lang = LanguageUtils.getSavedLanguage(AppHolder.app);
        // Picks the "light" or "dark" config from the current theme. The result is stored before
        // any check, so getMidButtonConfig sees it even if this subscriber has gone.
        midButtonConfig = JaltanoApi.getInstance().getAppHome(UiUtilsKt.isLightTheme() ? "light" : "dark");
        HomeConfig.ConfigBundle.MidBtnEntry entry = midButtonConfig.getConfigs().getMidBtnEntry();
        // A valid entry is stored and its image is downloaded in a separate stream whose errors
        // are ignored. Otherwise a blank entry is stored, so a previously saved entry does not
        // survive.
        if (entry != null && entry.isValid()) {
            Hawk.put("mid_button_entry", entry);
            Single.create((SingleOnSubscribe<File>) emitter1 -> fetchButtonImage(entry, emitter1))
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe((Consumer<File>) file -> cacheButtonImage(file), throwable -> {
                    });
        } else {
            Hawk.put("mid_button_entry", new HomeConfig.ConfigBundle.MidBtnEntry());
        }

        String url = midButtonConfig.getConfigs().getAllAnnouncementUrl();
        // An empty or missing URL leaves any URL stored earlier in place for
        // getCachedHelpCenterUrl.
        if (!TextUtils.isEmpty(url)) {
            Hawk.put("zendesk_all_url_cache_with_language_code_" + lang, url);
        }

        // The special pairs are fetched only when shouldShowXn holds and none are held yet; all
        // the configured uuids go in a single request.
        if (UiUtilsKt.shouldShowXn() && selectedPairs.isEmpty()) {
            HomeConfig.ConfigBundle config = midButtonConfig.getConfigs();
            List<String> uuids = config.getEspeciallyAssetPairUuids();
            if (uuids.size() > 0) {
                String[] params = uuids.toArray(new String[]{});
                List<AssetPair> assetPairs = JaltanoApi.getInstance().getAssetPairs(params);
                selectedPairs.addAll(assetPairs);
            }
        }

        if (!emitter.isDisposed()) {
            emitter.onSuccess(midButtonConfig);
        }
    }

    private static void fetchButtonImage(HomeConfig.ConfigBundle.MidBtnEntry entry, SingleEmitter<File> emitter1) throws Exception {
        // get() blocks until Glide has the file, which is why this runs on the io scheduler.
        File file = (File) com.bumptech.glide.Glide.with(AppHolder.app).asFile().load(entry.getImageUrl())
                .submit().get();
        emitter1.onSuccess(file);
    }

    private static void cacheButtonImage(File src) throws Exception {
        // Uses a fixed name in the app's files directory, so each new image replaces the previous
        // one, which is deleted before copying.
        File dst = new File(AppHolder.app.getFilesDir(),
                "MID_BUTTON_IMAGE_CACHE_FILE.data");
        if (dst.exists()) {
            dst.delete();
        }
        // try-with-resources closes both streams even if the channel copy throws; that exception
        // then reaches the empty error handler in fetchMidButton.
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public Observable<List<VolumeSummary>> observeAnnouncements() {
        return Single.create((SingleOnSubscribe<List<VolumeSummary>>) emitter -> fetchAnnouncements(emitter))
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void fetchAnnouncements(SingleEmitter<List<VolumeSummary>> emitter) throws Exception {
        // Despite the method's name, this loads 10 VolumeSummary entries from getTopAssets, using
        // the current fiat request key.
        List<VolumeSummary> announcements = JaltanoApi.getInstance().getTopAssets(10, FiatPriceManager.INSTANCE.getRequestKey());
        if (!emitter.isDisposed()) {
            emitter.onSuccess(announcements);
        }
    }
}
