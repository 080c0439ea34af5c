/*
 * Shows one trading pair's market detail screen: a candle chart with selectable periods and
 * indicators, a depth chart, the order book, the latest trades, the 24-hour ticker and asset
 * information. onCreate reads the pair from the intent, restores the saved chart period and
 * indicators through initKLine, then loads the ticker, depth, asset info and risk warnings over
 * REST. onResume opens socket streams for tickers, depth and trades, and onPause closes them; a
 * live candle stream is opened after each successful short-period candle load and closed before
 * the next load. A Timer task pages in older candles while the chart asks for them, with pageToken
 * carrying the cursor between pages. Period and indicator choices are saved as KlineSettings flags
 * so the next visit starts in the same mode.
 */
package com.jaltano.kline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.fujianlian.klinechart.KLineChartView;
import com.github.fujianlian.klinechart.KLineEntity;
import com.github.fujianlian.klinechart.draw.Status;
import com.github.fujianlian.klinechart.DataHelper;
import com.github.fujianlian.klinechart.DisplayType;
import com.github.fujianlian.klinechart.KLineChartAdapter;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.MarketSocketClient;
import com.jaltano.JaltanoException;
import com.jaltano.JaltanoApi;
import com.jaltano.ResultCallback;
import com.jaltano.SimpleCallback;
import com.jaltano.activity.BaseActivity;
import com.jaltano.activity.depth.DepthController;
import com.jaltano.app.AppHolder;
import com.jaltano.app.AppSettingsCache;
import com.jaltano.app.AppTheme;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.PriceTextFormatter;
import com.jaltano.asset.data.remote.AssetInfoRemoteDataSource;
import com.jaltano.asset.model.AssetInfo;
import com.jaltano.asset.repository.AssetInfoRepository;
import com.jaltano.asset.repository.impl.AssetInfoRepositoryImpl;
import com.jaltano.dialog.CommonDialog;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.manager.TokenExpiryHandler;
import com.jaltano.model.AssetPair;
import com.jaltano.model.Candle;
import com.jaltano.model.CandlePatch;
import com.jaltano.model.DepthPatch;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.OrderSide;
import com.jaltano.model.PageResult;
import com.jaltano.model.ServerTime;
import com.jaltano.model.Ticker;
import com.jaltano.model.TickerPatch;
import com.jaltano.model.Trade;
import com.jaltano.model.TradePatch;
import com.jaltano.model.TradingPair;
import com.jaltano.model.WarningList;
import com.jaltano.net.BaseCallback;
import com.jaltano.text.FontHolder;
import com.jaltano.ui.CountDownPopup;
import com.jaltano.ui.UnderLineTextLayout;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.contractshare.ShareScreenshotDialog;
import com.jaltano.ui.index.MarginMarketSelectorDialog;
import com.jaltano.ui.index.SpotMarketSelectorDialog;
import com.jaltano.ui.market.MarketAssetDetailView;
import com.jaltano.ui.order.AllOrdersActivity;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.ActivitySubAccountLoginEventHelper;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.KlineSettings;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.view.DiyFontTextView;
import com.jaltano.view.DrawableTextView;
import com.jaltano.view.VpSwipeRefreshLayout;
import com.jaltano.view.snackbar.Snackbar;
import com.wk.chart.ChartView;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.Typefaces;
import com.wk.chart.data.DepthData;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import one.big.R;

/**
 * Most header, tab and chart controls share the one onClick switch, and the favourite checkbox
 * reports through onCheckedChanged; the popup period rows and the indicator tabs use method
 * references instead.
 */
public class MarketTradeDetailActivity extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // K线数据
    private List<KLineEntity> klineEntities;

    /**
     * Popup of the extra periods. showMoreWindow builds a new window and stores it here each time,
     * and each popup click handler dismisses it after applying the choice.
     */
    private PopupWindow moreWindow;
    /**
     * Paging task run by refreshTimer; scheduleRefreshTask cancels the task held here before it
     * stores a new one.
     */
    private TimerTask refreshTask;
    /**
     * Period of the most recent loadKLine request. A candle reply whose period differs from it is
     * dropped, so a slow reply for a period the user has already left never overwrites the chart.
     */
    private Candle.Period currentPeriod;

    @BindView(R.id.back)
    ImageView backIv;

    @BindView(R.id.selectorIv)
    ImageView selectorIv;

    @BindView(R.id.order_history)
    ImageView orderHistoryIv;

    @BindView(R.id.shareIv)
    ImageView shareIv;

    @BindView(R.id.main_logo)
    ImageView mainLogo;

    @BindView(R.id.sub_logo)
    ImageView subLogo;

    @BindView(R.id.market_name)
    TextView marketNameTv;

    @BindView(R.id.market_ticker)
    RelativeLayout marketTicker;

    @BindView(R.id.upDownArrow)
    ImageView upDownArrow;

    @BindView(R.id.current_price)
    TextView currentPriceTv;

    @BindView(R.id.legal)
    TextView legal;

    @BindView(R.id.change_percent)
    TextView changePercentTv;

    @BindView(R.id.high)
    TextView highTv;

    @BindView(R.id.low)
    TextView lowTv;

    @BindView(R.id.vol24h)
    TextView vol24hTv;

    @BindView(R.id.candle_time_15m)
    UnderLineTextLayout candleTime15m;

    @BindView(R.id.candle_time_1h)
    UnderLineTextLayout candleTime1h;

    @BindView(R.id.candle_time_4h)
    UnderLineTextLayout candleTime4h;

    @BindView(R.id.candle_time_1d)
    UnderLineTextLayout candleTime1d;

    @BindView(R.id.candle_time_index)
    View candleTimeIndex;

    @BindView(R.id.candle_time_more)
    UnderLineTextLayout candleTimeMore;

    @BindView(R.id.candle_time_more_layout)
    View candleTimeMoreLayout;

    @BindView(R.id.candle_time_more_text_layout)
    View candleTimeMoreTextLayout;

    @BindView(R.id.candleChart)
    RelativeLayout candleChart;

    @BindView(R.id.candle_time_full_screen)
    ImageView fullScreen;

    @BindView(R.id.combine_depth_container)
    View combineDepthContainer;

    @BindView(R.id.depth_minus_iv)
    ImageView depthMinusIv;

    @BindView(R.id.depth_plus_iv)
    ImageView depthPlusIv;

    @BindView(R.id.depth_number_tv)
    TextView depthNumberTv;

    @BindView(R.id.buyContainer)
    LinearLayout buyContainer;

    @BindView(R.id.sellContainer)
    LinearLayout sellContainer;

    @BindView(R.id.depthChart)
    ChartView depthChart;

    @BindView(R.id.switch_order_book)
    TextView switchOrderBookTv;

    @BindView(R.id.switch_order_book_line)
    View switchOrderBookLine;

    @BindView(R.id.order_book_area)
    View orderBookArea;

    @BindView(R.id.switch_latest_trade)
    TextView switchLatestTradeTv;

    @BindView(R.id.switch_latest_trade_line)
    View switchLatestTradeLine;

    @BindView(R.id.latest_trade_area)
    View latestTradeArea;

    @BindView(R.id.latest_trade_amount_title_tv)
    TextView latestTradeAmountTitleTv;

    @BindView(R.id.latest_trade_price_title_tv)
    TextView latestTradePriceTitleTv;

    @BindView(R.id.latest_trade_container)
    LinearLayout latestTradeContainer;

    @BindView(R.id.swipe_refresh_layout)
    VpSwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.title_bar)
    View titleBar;

    @BindView(R.id.title_bar_shadow)
    View titleBarShadow;

    @BindView(R.id.scroll_view)
    ScrollView scrollView;

    @BindView(R.id.market_collection)
    CheckBox marketCollection;

    @BindView(R.id.market_collection_button)
    View marketCollectionButton;

    @BindView(R.id.switch_asset_detail_rl)
    RelativeLayout switchAssetDetailRl;

    @BindView(R.id.switch_asset_detail)
    TextView switchAssetDetailTv;

    @BindView(R.id.switch_asset_detail_line)
    View switchAssetDetailLine;

    @BindView(R.id.asset_detail_area)
    MarketAssetDetailView assetDetailArea;

    @BindView(R.id.buy)
    TextView actionBuy;

    @BindView(R.id.sell)
    TextView actionSell;

    @BindView(R.id.warning)
    DrawableTextView actionWarning;

    @BindView(R.id.market_trade_detail_root)
    View rootView;

    @BindView(R.id.rl_k_chart)
    View kLineChartLayout;

    @BindView(R.id.trade_action_area)
    View tradeActionArea;

    @BindView(R.id.scrollContainer)
    LinearLayout scrollContentContainer;

    @BindView(R.id.ll_k_chart_time)
    LinearLayout candleChartTime;

    @BindView(R.id.candle_depth_tv)
    UnderLineTextLayout candleDepthTv;

    @BindView(R.id.depth_title)
    View depthTitleView;

    @BindView(R.id.rl_k_chart_layout)
    View candleLayout;

    @BindView(R.id.v_kline_chart)
    KLineChartView kLineChartView;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.order_and_trade_container)
    View orderAndTradeContainer;

    @BindView(R.id.candleThemeIv)
    ImageView candleThemeIv;

    @BindView(R.id.index_ma)
    TextView indexMATv;

    @BindView(R.id.index_ema)
    TextView indexEMATv;

    @BindView(R.id.index_boll)
    TextView indexBOLLTv;

    @BindView(R.id.index_macd)
    TextView indexMACDTv;

    @BindView(R.id.index_kdj)
    TextView indexKDJTv;

    @BindView(R.id.index_rsi)
    TextView indexRSITv;

    @BindView(R.id.pop_fenshi_view)
    View viewPop;

    /**
     * Hidden template row from the latest-trade layout; renderTrades puts the newest price in it
     * and measures it to find where a centred price column starts.
     */
    View latestTradeView;
    LinearLayout priceContainer;
    TextView priceText;
    TextView timeslotTv;
    TextView time1mTv;
    TextView time5mTv;
    TextView time30mTv;
    TextView time12hTv;
    TextView time1wTv;
    TextView time1monTv;
    /**
     * Candle period sent with REST and socket candle requests; klinePeriod below is the chart
     * library's matching display type, passed along when a live candle is merged.
     */
    Candle.Period period;
    DisplayType klinePeriod;
    private KLineChartAdapter kLineAdapter = null;

    private DepthController depthController = null;

    /**
     * Pair shown on this screen, parsed from the intent in onCreate. Later methods dereference it
     * without checks, which holds because onCreate finishes before inflating the layout when
     * parsing yields null.
     */
    private TradingPair assetPair = null;
    /**
     * Ticker subscription list, built on the first onResume with the pair name and reused by later
     * resumes.
     */
    private List<String> marketIds = null;

    /**
     * Last close shown in the header as a decimal string, kept so the fiat line can be recomputed
     * when the price-refresh broadcast arrives.
     */
    private String lastPrice = "";
    /**
     * Rows of the latest-trade list, newest first after rendering and cut to 20 by renderTrades.
     * The REST load fills it when empty, a socket snapshot replaces it and each socket trade is
     * put in front.
     */
    private final List<TradeRow> tradeRows = new ArrayList<>();

    /**
     * The 20 inflated row holders in display order; holder i shows row i of the trade list.
     */
    private final List<LatestTradeViewHolder> latestTradeViews = new ArrayList<>();

    private AssetPriceRefreshReceiver priceReceiver = null;

    /**
     * Selected lower tab: 0 order book, 1 latest trades, 2 asset detail, 3 none of the three. It
     * starts at 0, the order book.
     */
    private int currentTab = 0;
    /**
     * Cursor returned with each candle page. A pull load with an empty token returns at once, so
     * an empty value stops paging.
     */
    private String pageToken;
    /**
     * Set by the first socket trade update; from then on applyTicker no longer writes the ticker
     * close into the header price.
     */
    private boolean hasNewTrade = false;

    private final AssetInfoRepository assetService = new AssetInfoRepositoryImpl(new AssetInfoRemoteDataSource());

    private AssetInfo assetDetail = null;

    /**
     * Socket stream handles; calling onFinish on one ends that stream. The ticker stream is stored
     * under the order book name.
     */
    private SimpleCallback orderBookSubscription = null;
    private SimpleCallback depthSubscription = null;

    private SimpleCallback tradeSubscription = null;

    /**
     * Live candle stream for the current short period, or null when none is open; subscribeKLine
     * only opens one while this is null.
     */
    private SimpleCallback klineSubscription = null;

    /**
     * Indicator codes. Main: 0 MA, 1 BOLL, 2 hidden, 3 EMA. Sub: 0 MACD, 1 KDJ, 2 RSI, 4 OBV, -2
     * hidden. The starting -1 means nothing has been restored or chosen.
     */
    private int mainIndex = -1;
    private int subIndex = -1;
    /**
     * Runs the candle paging task. onStop cancels it and onRestart replaces it, because a
     * cancelled java.util.Timer accepts no further tasks.
     */
    private Timer refreshTimer = new Timer();

    /**
     * Set when a candle load returns no rows; the paging task does nothing while it is true, and
     * each period selector clears it.
     */
    private boolean noKlineData = false;
    /**
     * True for day, week and month periods. Those label candles with a date-only format, open no
     * live candle stream and are never paged by the timer task.
     */
    private boolean isLongPeriod = false;
    /**
     * Whether the ticker, depth and trade streams from onResume are currently open.
     */
    private boolean resumed = false;

    /**
     * Countdown popup for a post-only pair that has not opened yet; onDestroy dismisses it if it
     * is still showing.
     */
    private PopupWindow postOnlyPopup = null;
    /**
     * Opening time of a post-only pair in milliseconds, parsed in checkPostOnly and compared with
     * the server clock in showPostOnlyPopup.
     */
    private Long postOnlyTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and both exits of this method end it with
        // activityCreateEndIns, including the early return when the pair cannot be read.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);

        // The adapter must exist before initKLine, which sets its scale and attaches it to the
        // chart. The 15-minute defaults hold until initKLine restores the saved period.
        kLineAdapter = new KLineChartAdapter();
        period = Candle.Period.MIN15;
        klinePeriod = DisplayType.fifteenMinute;

        // Any failure to read or parse the extra is swallowed and leaves assetPair null, which the
        // next check turns into finishing the screen without inflating a layout.
        try {
            String json = getIntent().getStringExtra("asset_pair_json");
            assetPair = NBSGsonInstrumentation.fromJson(new Gson(), json, TradingPair.class);
        } catch (Exception ignore) {
        }

        if (assetPair == null) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        // ButterKnife fills the @BindView fields in this call, so none of those views may be
        // touched before it.
        setContentView(R.layout.activity_market_trade_detail);
        ButterKnife.bind(this);

        // The dark theme gets the light logo and light toggle icon, the light theme the dark ones,
        // so both stay visible against the background.
        if (UiUtilsKt.isDarkTheme()) {
            mainLogo.setBackgroundResource(R.drawable.ic_kline_logo_light);
            subLogo.setBackgroundResource(R.drawable.ic_kline_logo_light);
            candleThemeIv.setImageResource(R.drawable.ic_kline_light);
        } else {
            mainLogo.setBackgroundResource(R.drawable.ic_kline_logo);
            subLogo.setBackgroundResource(R.drawable.ic_kline_logo);
            candleThemeIv.setImageResource(R.drawable.ic_kline_dark);
        }

        // Pull-to-refresh reloads the ticker, then the candles, then stops the spinner, chained in
        // that order by refreshAll.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshAll());

        // initKLine runs before the listeners and the depth controller, and already loads candles
        // for the saved period.
        initKLine();// K线图
        // These write static fields of the chart library's Typefaces, so the fonts apply to any
        // chart in the process that reads those fields.
        setMainTypeface(FontHolder.dinRegular);
        setBoldTypeface(FontHolder.dinMedium);

        marketNameTv.setText(assetPair.getBaseName() + " / " + assetPair.getQuoteName());

        setupTitleShadow();
        if (AppSettingsCache.INSTANCE.isShowPricePush()) {
            actionWarning.setVisibility(View.VISIBLE);
        } else {
            actionWarning.setVisibility(View.GONE);
        }
        backIv.setOnClickListener(this);
        selectorIv.setOnClickListener(this);
        orderHistoryIv.setOnClickListener(this);
        shareIv.setOnClickListener(this);
        // Screenshot sharing is hidden in the Google Play build.
        if (AppUtils.isGooglePlayBuild()) {
            CommonExtKt.hide(shareIv);
        }
        // The stored favourite state is applied before the change listener is attached below, so
        // this setChecked does not reach onCheckedChanged and saves nothing.
        marketCollection.setChecked(MarketFavouriteManager.getInstance().isFavourite(assetPair.getAssetPairUuid()));
        switchOrderBookTv.setOnClickListener(this);
        switchLatestTradeTv.setOnClickListener(this);

        switchAssetDetailTv.setOnClickListener(this);
        marketCollectionButton.setOnClickListener(this);
        marketCollection.setOnCheckedChangeListener(this);

        // Inflates the 20 reusable trade rows into the latest-trade container before the template
        // row and column headers are looked up.
        initLatestTradeViews();

        // The template row is used only for measuring in renderTrades; priceText inside it
        // receives the newest trade price there.
        latestTradeView = findViewById(R.id.latest_trade_trick);
        priceContainer = latestTradeView.findViewById(R.id.price_container);
        priceText = priceContainer.findViewById(R.id.price);

        // Column titles carry the units: amounts in the base asset, prices in the quote asset.
        latestTradeAmountTitleTv.setText(getString(R.string.str_history_subtitle_amount) + " (" + assetPair.getBaseName() + ")");
        latestTradePriceTitleTv.setText(getString(R.string.str_price) + " (" + assetPair.getQuoteName() + ")");

        // With reversed trend colours the buy and sell button backgrounds are swapped to keep
        // matching the trend colours.
        if (UiUtilsKt.isColorReversed()) {
            CommonExtKt.setBackgroundByState(actionBuy, true, 3);
            CommonExtKt.setBackgroundByState(actionSell, false, 3);
        }

        actionBuy.setOnClickListener(this);
        actionSell.setOnClickListener(this);
        actionWarning.setOnClickListener(this);

        candleTime1d.setOnClickListener(this);
        candleTime15m.setOnClickListener(this);
        candleTime1h.setOnClickListener(this);
        candleTime4h.setOnClickListener(this);
        candleTimeMoreLayout.setOnClickListener(this);
        candleTimeIndex.setOnClickListener(this);
        fullScreen.setOnClickListener(this);
        candleThemeIv.setOnClickListener(this);
        candleDepthTv.setOnClickListener(this);

        // The depth controller is created after initKLine, which has already given the depth chart
        // its DepthData adapter.
        initDepthController();

        // About K Chart Index
        bindIndexTabs();//K线图指标

        // Price-refresh broadcasts recompute the fiat value of lastPrice; onDestroy unregisters
        // this receiver.
        priceReceiver = new AssetPriceRefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_asset_price_refresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(priceReceiver, filter);

        // Initial REST loads: the ticker with no follow-up step, depth through queryDepthIfEmpty,
        // and the asset info that reveals the third tab when it arrives.
        loadTicker(null);
        depthController.queryDepthIfEmpty();
        loadAssetDetail();
        // 显示市场风险提示
        showRiskWarning(assetPair.getBaseName());

        // A sub-account login event calls onSubAccountLogin, which closes the screen for margin
        // pairs.
        new ActivitySubAccountLoginEventHelper(this, this::onSubAccountLogin);

        // Risk warnings for the pair and the post-only countdown check both make their network
        // calls off the main thread.
        loadPairDetail();
        checkPostOnly();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Chains three steps through CompleteCallback: when the ticker request ends the newest candle
     * page for the current period is reloaded, and when that ends the spinner stops. Both requests
     * call their callback on failure too, so a failed ticker still leads to the candle reload.
     */
    private void refreshAll() {
        loadTicker(this::reloadKline);
    }

    private void reloadKline() {
        loadKLine(period, false, this::stopRefreshing);
    }

    /**
     * Skipped once the activity is finishing, when the layout is going away.
     */
    private void stopRefreshing() {
        if (!isFinishing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only margin pairs close the screen on a sub-account login; spot pairs stay open. Returns
     * null as the Kotlin Unit result.
     */
    private Unit onSubAccountLogin() {
        if (assetPair.getMarginAssetPair() != null) {
            finish();
        }
        return null;
    }

    /**
     * Runs emitPairDetail on the IO scheduler and delivers the warning list to showPairDetail on
     * the main thread, with errors routed to handleError. The subscription is handed to
     * addDisposable.
     */
    private void loadPairDetail() {

        addDisposable(Single
                .create(this::emitPairDetail)
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(MarketTradeDetailActivity::noopRxSubscribe)
                .doFinally(MarketTradeDetailActivity::noopRxFinally)
                .subscribe(this::showPairDetail, this::handleError));
    }

    /**
     * Makes a blocking API call, which is why it runs on the IO scheduler. The isDisposed check
     * avoids emitting after the subscriber has gone; an exception thrown by the call reaches
     * handleError through the Single.
     */
    private void emitPairDetail(SingleEmitter<Object> emitter) throws Exception {
        WarningList warningList = JaltanoApi.getInstance().getAssetPairRiskWarnings(assetPair.getAssetPairUuid());
        if (!emitter.isDisposed()) {
            emitter.onSuccess(warningList);
        }
    }

    /**
     * The Single emits Object, so the value is cast back to the WarningList built in
     * emitPairDetail before its warnings go to the shared dialog helper.
     */
    private void showPairDetail(Object object) throws Exception {
        WarningList warningList = (WarningList) object;
        UiUtilsKt.showRiskWarningDialog(MarketTradeDetailActivity.this, assetPair.getAssetPair(), warningList.getWarnings());
    }

    /**
     * Errors that TokenExpiryHandler handles are not shown again; any other error is shown through
     * ErrorToaster.
     */
    private void handleError(Throwable throwable) throws Exception {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            ErrorToaster.showError(throwable, MarketTradeDetailActivity.this, null);
        }
    }

    private static void noopRxSubscribe(io.reactivex.disposables.Disposable disposable) throws Exception {
    }

    private static void noopRxFinally() throws Exception {
    }

    /**
     * Only a pair in mode POSTONLY with an opening time goes on: that time is parsed as ISO into
     * postOnlyTime in milliseconds. Another mode, a missing time or a parse error returns before
     * any request is made.
     */
    private void checkPostOnly() {

        try {
            AssetPair pair = assetPair.getAssetPair();
            String openingAt = pair.getOpeningAt();
            if (pair.getMode().equals("POSTONLY") && openingAt != null) {
                Date date = UiUtilsKt.getIsoDateFormat().parse(openingAt);
                postOnlyTime = date.getTime();
            } else {
                return;
            }
        } catch (Exception ignore) {
            return;
        }

        // Fetches the server time with ping on the IO scheduler and compares it with the opening
        // time on the main thread; a failed ping is dropped and no popup appears.
        addDisposable(Single.create(MarketTradeDetailActivity::emitServerTime)
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showPostOnlyPopup, MarketTradeDetailActivity::noopRxError));
    }

    /**
     * Static because it uses nothing from the activity; it blocks on the network and skips
     * emitting when the subscriber has been disposed.
     */
    private static void emitServerTime(SingleEmitter<Object> emitter) throws Exception {
        ServerTime serverTime = JaltanoApi.getInstance().ping();
        if (!emitter.isDisposed()) {
            emitter.onSuccess(serverTime);
        }
    }

    private void showPostOnlyPopup(Object object) throws Exception {
        ServerTime time = (ServerTime) object;
        // The countdown is measured against server time, so the device clock plays no part in it.
        long now = time.getTimestamp();
        // 19 位时间戳为纳秒，换算成毫秒
        if (String.valueOf(now).length() >= 19) {
            // Example: a 19-digit nanosecond value divided by 1,000,000 becomes a 13-digit
            // millisecond value on the same scale as postOnlyTime.
            now = time.getTimestamp() / 1000000L;
        }
        // Example: an opening time 90,000 ms ahead of server time gives a 90,000 ms countdown; an
        // opening time already passed shows nothing. The popup is the swipe layout's measured
        // height plus 6 dp tall and is dropped 6 dp up from the title bar's bottom edge.
        if (postOnlyTime > now) {
            CountDownPopup postOnlyPopup = new CountDownPopup(MarketTradeDetailActivity.this, assetPair, postOnlyTime - now, swipeRefreshLayout.getMeasuredHeight() + UiUtilsKt.dpToPx(6));
            this.postOnlyPopup = postOnlyPopup;
            postOnlyPopup.showAsDropDown(titleBar, 0, -UiUtilsKt.dpToPx(6));
        }
    }

    private static void noopRxError(Throwable throwable) throws Exception {
    }

    /**
     * Switches the pair to normal mode and reloads candles for the current period. While resumed,
     * the three socket streams are closed first so the direct onResume call below opens new ones
     * rather than leaving the old ones running. It is public so code outside this class can call
     * it.
     */
    public void onTradingOpened() {
        assetPair.getAssetPair().setMode("NORMAL");
        loadKLine(period, false, null);
        if (resumed) {
            orderBookSubscription.onFinish();
            depthSubscription.onFinish();
            tradeSubscription.onFinish();
        }
        onResume();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // Built once and kept across resumes.
        if (marketIds == null) {
            marketIds = new ArrayList<>();
            marketIds.add(assetPair.getName());
        }
        // Ticker snapshots are ignored. Each update is applied on the UI thread, except that
        // updates are skipped while isGone holds for the order book area.
        orderBookSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeTickers(marketIds, new MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch>() {
            @Override
            public void onSnapshot(List<TickerPatch> snapshot) {
            }

            @Override
            public void onUpdate(TickerPatch update) {
                if (CommonExtKt.isGone(orderBookArea)) {
                    return;
                }
                runOnUiThread(() -> {
                    applyTicker(update);
                });
            }

            @Override
            public void onError(JaltanoException e) {
                e.printStackTrace();
            }
        });

        // Depth data goes straight from the socket callback to the depth controller: a snapshot in
        // the first argument, an incremental update in the second.
        depthSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeDepth(assetPair.getName(), new MarketSocketClient.SubscriptionCallback<DepthPatch, DepthPatch>() {
            @Override
            public void onSnapshot(DepthPatch snapshot) {
                depthController.applyDepthUpdate(snapshot, null);
            }

            @Override
            public void onUpdate(DepthPatch update) {
                depthController.applyDepthUpdate(null, update);
            }

            @Override
            public void onError(JaltanoException e) {
                e.printStackTrace();
            }
        });

        // Up to 50 trades are requested. The snapshot is applied on the UI thread; updates are
        // skipped while isGone holds for the latest-trade area, and trade stream errors are
        // ignored.
        tradeSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeTrades(assetPair.getName(), 50, new MarketSocketClient.SubscriptionCallback<List<TradePatch>, TradePatch>() {
            @Override
            public void onSnapshot(List<TradePatch> snapshot) {
                runOnUiThread(() -> {
                    applySnapshot(snapshot);
                });
            }

            @Override
            public void onUpdate(TradePatch update) {
                if (CommonExtKt.isGone(latestTradeArea)) {
                    return;
                }
                runOnUiThread(() -> {
                    applyTrade(update);
                });
            }

            @Override
            public void onError(JaltanoException e) {
                // ignore
            }
        });
        // resumed stays true from here until onPause, which resubscribeDepth checks before
        // opening a depth stream.
        resumed = true;
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * An empty snapshot leaves the current rows untouched. Otherwise the rows are rebuilt, with
     * any side other than BID stored as ASK, then sorted newest first and cut to 20 by
     * renderTrades.
     */
    private void applySnapshot(List<TradePatch> snapshot) {
        if (!snapshot.isEmpty()) {
            tradeRows.clear();
            for (TradePatch patch : snapshot) {
                TradeRow row = new TradeRow();
                row.price = patch.getPrice();
                row.amount = patch.getAmount();
                row.side = patch.getSide() == OrderSide.BID ? "BID" : "ASK";
                row.time = patch.getCreatedAt();
                tradeRows.add(row);
            }
            renderTrades(tradeRows, true);
        }
    }

    /**
     * Puts the new trade at index 0 so the list stays newest first without sorting; renderTrades
     * then trims it back to 20.
     */
    private void applyTrade(TradePatch update) {
        // From this point applyTicker stops writing the ticker close into the header price;
        // nothing here resets the flag.
        hasNewTrade = true;
        TradeRow row = new TradeRow();
        row.price = update.getPrice();
        row.amount = update.getAmount();
        row.side = update.getSide() == OrderSide.BID ? "BID" : "ASK";
        row.time = update.getCreatedAt();
        tradeRows.add(0, row);
        renderTrades(tradeRows, false);
    }

    @Override
    protected void onPause() {
        // Ends the three streams opened in onResume; the live candle stream is left open until the
        // next candle load or onDestroy.
        super.onPause();
        orderBookSubscription.onFinish();
        depthSubscription.onFinish();
        tradeSubscription.onFinish();
        resumed = false;
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
        // Stops candle paging while the screen is not visible. Timer.cancel discards the timer for
        // good, which is why onRestart builds a new Timer.
        refreshTimer.cancel();
        refreshTask.cancel();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: the broadcast receiver, the countdown popup if still
        // showing, and the live candle stream.
        if (priceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(priceReceiver);
        }
        if (postOnlyPopup != null && postOnlyPopup.isShowing()) {
            postOnlyPopup.dismiss();
        }
        cancelKLineRequest();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Dispatches by view id for the listeners attached in onCreate; an id not listed here does
        // nothing.
        switch (view.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            case R.id.selectorIv: {
                // Spot pairs open the spot selector and margin pairs the margin selector; the
                // choice comes back through switchPair or switchMarginPair.
                if (assetPair.getMarginAssetPair() == null) {
                    new SpotMarketSelectorDialog(this, assetPair, this::switchPair).show();
                } else {
                    new MarginMarketSelectorDialog(MarketTradeDetailActivity.this, this::switchMarginPair).show();
                }
                break;
            }
            case R.id.order_history: {
                // The order list opens only after the security and login check passes.
                AccountActions.checkSecurityAndLogin(this, this::openAllOrders);
                break;
            }
            case R.id.shareIv: {
                shareScreenshot();
                break;
            }
            case R.id.switch_order_book: {
                selectTab(0);
                break;
            }
            case R.id.switch_latest_trade: {
                selectTab(1);
                break;
            }
            case R.id.switch_asset_detail: {
                selectTab(2);
                break;
            }
            case R.id.market_collection_button: {
                // 添加自选需要网络
                if (!AppUtils.isNetworkConnected(AppHolder.app)) {
                    Snackbar.make(getWindow().getDecorView(), this.getString(R.string.str_not_connected), Snackbar.LENGTH_LONG, Color.WHITE).show();
                    // Leaves through onClickEventExit before returning so this early exit, like
                    // the normal path at the end, pairs with the enter call.
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // toggle flips the checkbox and so calls onCheckedChanged, which saves or removes
                // the favourite.
                marketCollection.toggle();
                break;
            }
            case R.id.buy: {
                // Buy and sell open the spot trade page or, for margin pairs, the margin page; the
                // boolean is true for buy and false for sell.
                if (assetPair.getMarginAssetPair() == null) {
                    ActivityNavigator.openMainTradePage(this, assetPair, true);
                } else {
                    ActivityNavigator.openMarginPage(this, assetPair.getMarginAssetPair(), true);
                }
                break;
            }
            case R.id.sell: {
                if (assetPair.getMarginAssetPair() == null) {
                    ActivityNavigator.openMainTradePage(this, assetPair, false);
                } else {
                    ActivityNavigator.openMarginPage(this, assetPair.getMarginAssetPair(), false);
                }
                break;
            }
            case R.id.warning: {
                ActivityNavigator.openPriceWarningWithAuth(this, assetPair);
                break;
            }
            case R.id.candle_time_index: {
                ActivityNavigator.openKlineIndexSettings(this, assetPair);
                break;
            }
            case R.id.candle_time_full_screen: {
                // Hands the pair to the full-screen chart under the same JSON extra this screen
                // reads, then finishes this screen.
                Intent intent = new Intent(this, KLineChartFullScreenActivity.class);
                String json = NBSGsonInstrumentation.toJson(new Gson(), assetPair);
                intent.putExtra("asset_pair_json", json);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.push_in_from_right, 0);
                break;
            }
            case R.id.candle_time_4h: {
                // Each fixed period saves its index (15m 0, 1h 1, 4h 2, 1d 3) and sets only its
                // own flag. initKLine restores from the flags, not from the index.
                selectHour4();
                KlineSettings.setKlinePeriod(2);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(true);
                KlineSettings.setKline1d(false);
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                break;
            }
            case R.id.candle_time_1h: {
                selectHour1();
                KlineSettings.setKlinePeriod(1);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline1h(true);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                break;
            }
            case R.id.candle_time_15m: {
                selectMinute15();
                KlineSettings.setKlinePeriod(0);
                KlineSettings.setKline15m(true);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                break;
            }
            case R.id.candle_time_1d: {
                // The day tab saves before selecting and the others after; the select methods do
                // not read these flags, so the order does not change the result.
                KlineSettings.setKlinePeriod(3);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline1d(true);
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                selectDay1();
                break;
            }
            case R.id.candle_time_more_layout: {
                // Opens the popup of extra periods anchored on the pop view.
                showMoreWindow(viewPop);
                break;
            }
            case R.id.candleThemeIv: {
                // The theme is switched and the activity recreated, so resolveTheme and the
                // theme-based logo choices in onCreate run again.
                AppTheme.manager.toggleTheme();
                recreate();
                break;
            }
            case R.id.candle_depth_tv: {
                // Shows the depth chart in place of the candle chart and moves the selection mark
                // to the depth tab; the candle period and its data are kept.
                kLineChartLayout.setVisibility(View.GONE);
                depthChart.setVisibility(View.VISIBLE);
                depthTitleView.setVisibility(View.VISIBLE);
                candleTime15m.setSelected(false);
                candleTime1h.setSelected(false);
                candleTime4h.setSelected(false);
                candleTime1d.setSelected(false);
                candleTimeMore.setSelected(false);
                candleDepthTv.setSelected(true);
                break;
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Choosing the pair already shown does nothing; any other pair opens a new detail screen and
     * this one finishes.
     */
    private Unit switchPair(TradingPair selectedPair) {
        if (assetPair.getName().equals(selectedPair.getName())) {
            return null;
        }
        ActivityNavigator.openMarketTradeDetail(this, selectedPair);
        finish();
        return null;
    }

    /**
     * Same name check for margin markets, wrapping the market in a TradingPair; this screen stays
     * open.
     */
    private Unit switchMarginPair(MarginMarket marketMar) {
        if (assetPair.getName().equals(marketMar.getName())) {
            return null;
        }
        ActivityNavigator.openMarketTradeDetail(this, new TradingPair(marketMar));
        return null;
    }

    /**
     * Opens the coin order list on the present-orders tab for this pair.
     */
    private Unit openAllOrders() {
        ActivityNavigator.openAllOrdersWithState(this, assetPair, AllOrdersActivity.OrderType.Coin, "", AllOrdersActivity.EntrustTab.Present);
        return null;
    }

    @Override
    public int resolveTheme(int defaultThemeId) {
        // Picks the dark or light app theme from the saved theme choice.
        return UiUtilsKt.isDarkTheme() ? R.style.AppDarkTheme : R.style.AppLightTheme;
    }

    /**
     * 还原时间Tab，并切换回K线图
     */
    private void resetTimeTabs() {
        candleTime15m.setSelected(false);
        candleTime1h.setSelected(false);
        candleTime4h.setSelected(false);
        candleTime1d.setSelected(false);
        candleTimeIndex.setSelected(false);
        candleTimeMore.setSelected(false);
        // The more tab returns to its plain label and its text layout is shown instead, so no
        // extra period appears selected.
        candleTimeMore.setText(R.string.str_share_more);
        candleTimeMore.setVisibility(View.GONE);
        candleTimeMoreTextLayout.setVisibility(View.VISIBLE);
        candleDepthTv.setSelected(false);
        showKlineChart();
    }

    /**
     * Each fixed-period selector runs the same steps: clear noKlineData so paging can resume, show
     * loading, mark the period short or long, clear the touch selection, switch to candle mode,
     * set both period fields, load the newest page, then reset the tabs and select its own. Saving
     * is done by onClick; initKLine calls these without saving because the flags are already set.
     */
    private void selectMinute15() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN15;
        klinePeriod = DisplayType.fifteenMinute;
        loadKLine(period, false, null);
        resetTimeTabs();
        candleTime15m.setSelected(true);
    }

    private void selectHour1() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.HOUR1;
        klinePeriod = DisplayType.oneHour;
        loadKLine(period, false, null);
        resetTimeTabs();
        candleTime1h.setSelected(true);
    }

    private void selectHour4() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.HOUR4;
        klinePeriod = DisplayType.fourHour;
        loadKLine(period, false, null);
        resetTimeTabs();
        candleTime4h.setSelected(true);
    }

    private void selectDay1() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        // Day candles count as long: labels use the date-only format, no live stream opens and the
        // paging task skips them.
        isLongPeriod = true;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.DAY1;
        klinePeriod = DisplayType.oneDay;
        loadKLine(period, false, null);
        resetTimeTabs();
        candleTime1d.setSelected(true);
    }

    /**
     * Resets each popup period label to the normal text colour before the caller marks its own in
     * blue. These TextViews are assigned only in showMoreWindow, and only the popup click handlers
     * reach this method.
     */
    private void updateMoreTabColors() {
        timeslotTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time1mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time5mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time30mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time12hTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time1wTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
        time1monTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
    }

    /**
     * Popup month handler: saves index 9 and only the month flag, loads long-period candles, shows
     * the more tab with the month label and marks the month entry blue.
     */
    private void selectMonth1() {
        KlineSettings.setKlinePeriod(9);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(true);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = true;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MONTH1;
        klinePeriod = DisplayType.oneMonth;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText(R.string.market_trade_kline_monthline);
        updateMoreTabColors();
        time1monTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps as selectMonth1 for weeks with saved index 8; weekly candles are long, like daily
     * and monthly ones.
     */
    private void selectWeek1() {
        KlineSettings.setKlinePeriod(8);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(true);
        KlineSettings.setKline1mon(false);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = true;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.WEEK1;
        klinePeriod = DisplayType.oneWeek;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText(R.string.market_trade_kline_weekkline);
        updateMoreTabColors();
        time1wTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Twelve-hour candles are short, so they are paged and get a live stream; saved index 7 and
     * the plain label 12h.
     */
    private void selectHour12() {
        KlineSettings.setKlinePeriod(7);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(true);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(false);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.HOUR12;
        klinePeriod = DisplayType.twelveHour;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText("12h");
        updateMoreTabColors();
        time12hTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Thirty-minute period with saved index 6; short, so paged and streamed.
     */
    private void selectMinute30() {
        KlineSettings.setKlinePeriod(6);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(true);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(false);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN30;
        klinePeriod = DisplayType.thirtyMinute;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText("30m");
        updateMoreTabColors();
        time30mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Five-minute period with saved index 5; short, so paged and streamed.
     */
    private void selectMinute5() {
        KlineSettings.setKlinePeriod(5);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(true);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(false);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN5;
        klinePeriod = DisplayType.fiveMinute;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText("5m");
        updateMoreTabColors();
        time5mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * One-minute period with saved index 4, drawn as candles, unlike the timeslot view that also
     * loads one-minute data.
     */
    private void selectMinute1() {
        KlineSettings.setKlinePeriod(4);
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(false);
        KlineSettings.setKline1m(true);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(false);
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN1;
        klinePeriod = DisplayType.oneMinute;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText("1m");
        updateMoreTabColors();
        time1mTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }
    /**
     * Receives the local broadcast registered in onCreate and refreshes only the fiat line, from
     * the last price already shown.
     */
    private class AssetPriceRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_asset_price_refresh".equals(action)) {
                updateLegalPrice(lastPrice);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 104 is handled, whatever the request code: a non-empty page_token extra
        // replaces pageToken, then initKLine runs again, which reschedules paging and reloads the
        // saved period and indicators.
        switch (resultCode) {
            case 104:
                if (data != null) {
                    if (!TextUtils.isEmpty(data.getStringExtra("page_token"))) {
                        pageToken = data.getStringExtra("page_token");
                    }
                }
                initKLine();
                break;

        }
    }

    private void initKLine() {
        // Chart prices use the quote asset's scale, and the chart gets a 4 by 4 grid.
        kLineAdapter.setScale(assetPair.getQuoteScale().intValue());
        kLineChartView.setAdapter(kLineAdapter);
        kLineChartView.setDateTimeFormatter(new com.github.fujianlian.klinechart.formatter.DateFormatter());
        kLineChartView.setGridRows(4);
        kLineChartView.setGridColumns(4);
        if (UiUtilsKt.isColorReversed()) {
            kLineChartView.reverseColors();
        }

        // Scheduling cancels any earlier paging task first, so a repeat call from onActivityResult
        // leaves one task. Then the first saved period flag found, in the order checked below,
        // selects the period; with no flag set it falls back to 15 minutes. Popup periods restore
        // through the *Period variants, which save nothing and leave the popup labels alone.
        scheduleRefreshTask();

        // K线的展示状态保持用户上次退出时的显示模式
        if (KlineSettings.isKline15m()) {
            selectMinute15();
        } else if (KlineSettings.isKline1h()) {
            selectHour1();
        } else if (KlineSettings.isKline4h()) {
            selectHour4();
        } else if (KlineSettings.isKline1d()) {
            selectDay1();
        } else if (KlineSettings.isKlineFenshi()) {
            selectTimeslotPeriod();
        } else if (KlineSettings.isKline1m()) {
            selectMinute1Period();
        } else if (KlineSettings.isKline5m()) {
            selectMinute5Period();
        } else if (KlineSettings.isKline30m()) {
            selectMinute30Period();
        } else if (KlineSettings.isKline12h()) {
            selectHour12Period();
        } else if (KlineSettings.isKline1w()) {
            selectWeek1Period();
        } else if (KlineSettings.isKline1mon()) {
            selectMonth1Period();
        } else {//默认15分钟
            selectMinute15();
        }
        //存储逻辑
        if (KlineSettings.isKlineMa()) {
            // Main indicator restore: MA 0, BOLL 1, hidden 2, EMA 3. With no flag set no main draw
            // type is set here and mainIndex stays -1, which updateIndexTabs shows as no main tab
            // selected.
            kLineChartView.hideSelectData();//清除所有主图显示
            kLineChartView.changeMainDrawType(Status.MA);
            mainIndex = 0;
        } else if (KlineSettings.isKlineBoll()) {
            kLineChartView.hideSelectData();//清除所有主图显示
            kLineChartView.changeMainDrawType(Status.BOLL);
            mainIndex = 1;
        } else if (KlineSettings.isKlineMainHide()) {
            kLineChartView.hideSelectData();//清除所有主图显示
            kLineChartView.changeMainDrawType(Status.NONE);
            mainIndex = 2;
        } else if (KlineSettings.isKlineEma()) {
            kLineChartView.hideSelectData();//清除所有主图显示
            kLineChartView.changeMainDrawType(Status.EMA);
            mainIndex = 3;
        }

        // Sub indicator restore: MACD 0, KDJ 1, RSI 2, OBV 4. The sub-hide flag hides the sub
        // chart and leaves subIndex unchanged; with no flag set MACD is shown as code 0. Whenever
        // a sub chart is shown the sub logo replaces the main logo.
        if (KlineSettings.isKlineMacd()) {
            mainLogo.setVisibility(View.GONE);
            subLogo.setVisibility(View.VISIBLE);
            subIndex = 0;
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.setChildDraw(subIndex);
        } else if (KlineSettings.isKlineKdj()) {
            mainLogo.setVisibility(View.GONE);
            subLogo.setVisibility(View.VISIBLE);
            subIndex = 1;
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.setChildDraw(subIndex);
        } else if (KlineSettings.isKlineRsi()) {
            mainLogo.setVisibility(View.GONE);
            subLogo.setVisibility(View.VISIBLE);
            subIndex = 2;
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.setChildDraw(subIndex);
        } else if (KlineSettings.isKlineObv()) {
            mainLogo.setVisibility(View.GONE);
            subLogo.setVisibility(View.VISIBLE);
            subIndex = 4;
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.setChildDraw(subIndex);
        } else if (KlineSettings.isKlineSubHide()) {
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.hideChildDraw();
        } else {
            subIndex = -2;
            mainLogo.setVisibility(View.GONE);
            subLogo.setVisibility(View.VISIBLE);
            subIndex = 0;
            kLineChartView.hideSelectData();//清除所有副图显示
            kLineChartView.setChildDraw(subIndex);
        }
        //初始化深度图数据
        DepthData depthData = new DepthData(assetPair.getBaseName(), assetPair.getQuoteName(), assetPair.getQuoteScale());
        // The depth chart is labelled with the base and quote names, uses the quote scale for
        // prices and the base scale as its offset.
        depthData.setOffset(assetPair.getBaseScale().intValue());
        depthChart.setAdapter(depthData);

    }




    /**
     * Restore variants used by initKLine run the same loading steps as the popup handlers but save
     * nothing and do not recolour popup labels, whose TextViews do not exist until the popup is
     * first opened.
     */
    private void selectMonth1Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = true;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MONTH1;
        klinePeriod = DisplayType.oneMonth;
        loadKLine(period, false, null);
        candleTimeMore.setText(R.string.market_trade_kline_monthline);
        selectMoreTimeTab();
    }

    /**
     * The restored weekly view sets isLongPeriod true, like selectWeek1.
     */
    private void selectWeek1Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = true;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.WEEK1;
        klinePeriod = DisplayType.oneWeek;
        loadKLine(period, false, null);
        candleTimeMore.setText(R.string.market_trade_kline_weekkline);
        selectMoreTimeTab();
    }

    /**
     * Restores the twelve-hour view as a short period with the 12h label.
     */
    private void selectHour12Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.HOUR12;
        klinePeriod = DisplayType.twelveHour;
        loadKLine(period, false, null);
        candleTimeMore.setText("12h");
        selectMoreTimeTab();
    }

    private void selectMinute30Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN30;
        klinePeriod = DisplayType.thirtyMinute;
        loadKLine(period, false, null);
        candleTimeMore.setText("30m");
        selectMoreTimeTab();
    }

    private void selectMinute5Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN5;
        klinePeriod = DisplayType.fiveMinute;
        loadKLine(period, false, null);
        candleTimeMore.setText("5m");
        selectMoreTimeTab();
    }

    private void selectMinute1Period() {
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        period = Candle.Period.MIN1;
        klinePeriod = DisplayType.oneMinute;
        loadKLine(period, false, null);
        candleTimeMore.setText("1m");
        selectMoreTimeTab();
    }

    /**
     * Restores the timeslot view: one-minute candles drawn as a line, with the more tab showing
     * the timeslot label.
     */
    private void selectTimeslotPeriod() {
        period = Candle.Period.MIN1;
        loadKLine(Candle.Period.MIN1, false, null);
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(true);
        candleTimeMore.setText(R.string.market_trade_kline_timeslot);
        selectMoreTimeTab();
    }

    /**
     * Ends the live candle stream and clears the handle, so the next short-period load can open
     * one for its own period.
     */
    private void cancelKLineRequest() {
        if (klineSubscription != null) {
            klineSubscription.onFinish();
            klineSubscription = null;
        }
    }

    /**
     * With pull true this asks for the next older page using pageToken; with false it asks for the
     * newest 100 candles and replaces the chart data. A pull with no token only hides the progress
     * bar, since there is no cursor to send.
     */
    private void loadKLine(final Candle.Period period, boolean pull, final CompleteCallback callback) {
        if (pull && TextUtils.isEmpty(pageToken)) {
            runOnUiThread(this::hideProgress);
            return;
        }
        // The live stream is closed before every request and reopened only after a successful
        // short-period load.
        cancelKLineRequest();
        // Recorded before the request so the reply can be checked against the latest choice.
        currentPeriod = period;
        JaltanoApi.getInstance().fetchCandlesAsync(assetPair.getAssetPairUuid(), period, 100, (pull ? pageToken : ""), new ResultCallback<PageResult<List<Candle>>>() {
            @Override
            public void onSuccess(PageResult<List<Candle>> result) {
                // Example: the user picks 1h while a 15m load is in flight; the 15m reply sees
                // currentPeriod HOUR1 and returns here, before pageToken or the callback is
                // touched.
                if(period != currentPeriod) {
                    return;
                }
                // The token is stored even when the screen is finishing; the next pull sends it.
                pageToken = result.getPageToken();
                if (!isFinishing()) {
                    klineEntities = new ArrayList<>();
                    for (Candle candle : result.getData()) {
                        KLineEntity kLineEntity;
                        // Long periods label candles with the dot date format and short ones with
                        // the short date-time format; prices and volume are parsed from strings
                        // and built with the adapter's scale.
                        if (isLongPeriod) {//长时间
                            kLineEntity = new KLineEntity(kLineAdapter.getScale(),
                                    new BigDecimal(candle.getOpen()),
                                    new BigDecimal(candle.getHigh()),
                                    new BigDecimal(candle.getLow()),
                                    new BigDecimal(candle.getClose()),
                                    new BigDecimal(candle.getVolume()),
                                    UiUtilsKt.getDateFormatDot().format(candle.getTime()),
                                    candle.getTime(),
                                    UiUtilsKt.isDarkTheme());
                            klineEntities.add(kLineEntity);
                        } else {//短时间
                            kLineEntity = new KLineEntity(kLineAdapter.getScale(),
                                    new BigDecimal(candle.getOpen()),
                                    new BigDecimal(candle.getHigh()),
                                    new BigDecimal(candle.getLow()),
                                    new BigDecimal(candle.getClose()),
                                    new BigDecimal(candle.getVolume()),
                                    UiUtilsKt.getShortDateTimeFormat().format(candle.getTime()),
                                    candle.getTime(),
                                    UiUtilsKt.isDarkTheme());
                            klineEntities.add(kLineEntity);
                        }
                    }
                    // Sorted oldest first by time, whatever order the server returned.
                    Collections.sort(klineEntities, (left, right) ->
                            left.getTime().compareTo(right.getTime()));
                    renderKLine(pull);
                    // Only short periods get a live candle stream after loading.
                    if (!isLongPeriod) {
                        subscribeKLine(period);
                    }
                }
                // Runs whether or not the screen is finishing, so refreshAll can move on to its
                // next step.
                if (callback != null) callback.onComplete();
            }

            @Override
            public void onFailure(JaltanoException error) {
                error.printStackTrace();
                if (callback != null) callback.onComplete();
            }
        });
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * An empty page sets noKlineData, which stops the paging task, and hides the progress bar;
     * otherwise the chart update is posted to the UI thread.
     */
    private void renderKLine(boolean pull) {
        if (ChartUtils.isEmpty(klineEntities)) {
            noKlineData = true;
            progressBar.setVisibility(View.GONE);
            return;
        }
        runOnUiThread(() -> {
            updateKLine(pull);
        });
    }

    /**
     * A pull prepends the older page with addHeaderData and recomputes indicators through the
     * adapter's calculate; a fresh load replaces the data, computes indicators on the new list
     * with DataHelper and animates. Both paths then notify the adapter and end the chart's refresh
     * state.
     */
    private void updateKLine(boolean pull) {
        if (pull) {
            progressBar.setVisibility(View.GONE);
            kLineAdapter.addHeaderData(klineEntities);
            kLineChartView.hideLoading();
            kLineAdapter.calculate(KlineSettings.getKlineMaI(),
                    KlineSettings.getKlineMaII(),
                    KlineSettings.getKlineMaIII(),
                    KlineSettings.getKlineEmaI(),
                    KlineSettings.getKlineEmaII(),
                    KlineSettings.getKlineEmaIII(),
                    KlineSettings.getKlineBollI(),//BOLL指标
                    KlineSettings.getKlineBollII(),//BOLL指标
                    KlineSettings.getKlineMacdI(),
                    KlineSettings.getKlineMacdII(),
                    KlineSettings.getKlineMacdIII(),
                    KlineSettings.getKlineKdjI(),
                    KlineSettings.getKlineKdjII(),
                    KlineSettings.getKlineKdjIII(),
                    KlineSettings.getKlineRsiI(),
                    KlineSettings.getKlineRsiII(),
                    KlineSettings.getKlineRsiIII()
            );
        } else {
            kLineAdapter.setNewData(klineEntities);
            kLineChartView.hideLoading();
            //加载指标
            DataHelper.calculate(klineEntities, KlineSettings.getKlineMaI(),
                    KlineSettings.getKlineMaII(),
                    KlineSettings.getKlineMaIII(),
                    KlineSettings.getKlineEmaI(),
                    KlineSettings.getKlineEmaII(),
                    KlineSettings.getKlineEmaIII(),
                    KlineSettings.getKlineBollI(),//BOLL指标
                    KlineSettings.getKlineBollII(),//BOLL指标
                    KlineSettings.getKlineMacdI(),
                    KlineSettings.getKlineMacdII(),
                    KlineSettings.getKlineMacdIII(),
                    KlineSettings.getKlineKdjI(),
                    KlineSettings.getKlineKdjII(),
                    KlineSettings.getKlineKdjIII(),
                    KlineSettings.getKlineRsiI(),
                    KlineSettings.getKlineRsiII(),
                    KlineSettings.getKlineRsiIII()
            );
            kLineChartView.startAnimation();
        }
        kLineAdapter.notifyDataSetChanged();
        kLineChartView.refreshEnd();
        kLineChartView.computeScroll();
    }

    /**
     * Opens a stream only while the handle is null, which loadKLine ensures by cancelling first.
     * Snapshots are ignored and each update is merged on the UI thread by applyCandle.
     */
    public void subscribeKLine(final Candle.Period period) {
        if (klineSubscription == null) {
            klineSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeCandles(assetPair.getName(), 3, period, new MarketSocketClient.SubscriptionCallback<List<CandlePatch>, CandlePatch>() {
                @Override
                public void onSnapshot(List<CandlePatch> snapshot) {
                    // ignore
                }

                @Override
                public void onUpdate(CandlePatch update) {
                    runOnUiThread(() -> {
                        applyCandle(update);
                    });
                }

                @Override
                public void onError(JaltanoException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * @param typeface 主要字体
     */
    public void setMainTypeface(Typeface typeface) {
        Typefaces.regularTypeface = typeface;
    }

    /**
     * 加粗字体
     *
     * @param typeface
     */
    public void setBoldTypeface(Typeface typeface) {
        Typefaces.boldTypeface = typeface;
    }

    /**
     * Ignored once finishing. The update becomes a chart entry labelled with the short date-time
     * format and goes to addOrUpdate with the current display type and the saved indicator
     * parameters.
     */
    private void applyCandle(CandlePatch update) {
        if (isFinishing()) {
            return;
        }
        KLineEntity kLineEntity = new KLineEntity(kLineAdapter.getScale(), new BigDecimal(update.getOpen()),
                new BigDecimal(update.getHigh()), new BigDecimal(update.getLow()),
                new BigDecimal(update.getClose()), new BigDecimal(update.getVolume()),
                UiUtilsKt.getShortDateTimeFormat().format(update.getTime()),
                update.getTime(), AppTheme.manager.isDarkTheme());
        kLineAdapter.addOrUpdate(klinePeriod, kLineEntity,
                KlineSettings.getKlineMaI(),
                KlineSettings.getKlineMaII(),
                KlineSettings.getKlineMaIII(),
                KlineSettings.getKlineEmaI(),
                KlineSettings.getKlineEmaII(),
                KlineSettings.getKlineEmaIII(),
                KlineSettings.getKlineBollI(),//BOLL指标
                KlineSettings.getKlineBollII(),//BOLL指标
                KlineSettings.getKlineMacdI(),
                KlineSettings.getKlineMacdII(),
                KlineSettings.getKlineMacdIII(),
                KlineSettings.getKlineKdjI(),
                KlineSettings.getKlineKdjII(),
                KlineSettings.getKlineKdjIII(),
                KlineSettings.getKlineRsiI(),
                KlineSettings.getKlineRsiII(),
                KlineSettings.getKlineRsiIII()
        );
    }

    /**
     * Builds a new focusable, outside-touchable popup on each call. A freshly built window is not
     * showing, so it is shown as a drop-down under showView.
     */
    private void showMoreWindow(View showView) {

        View contentView = LayoutInflater.from(this).inflate(R.layout.kline_morepopwindow, null);

        moreWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        moreWindow.setFocusable(true);

        // 设置PopupWindow是否能响应外部点击事件
        moreWindow.setOutsideTouchable(true);

        // 显示PopupWindow
        if (moreWindow.isShowing()) {
            moreWindow.dismiss();
        } else {
            moreWindow.showAsDropDown(showView);
        }

        // The period TextViews are kept in fields so the popup select methods can recolour them.
        timeslotTv = contentView.findViewById(R.id.fenText);
        time1mTv = contentView.findViewById(R.id.candle_time_1m);
        time5mTv = contentView.findViewById(R.id.candle_time_5m);
        time30mTv = contentView.findViewById(R.id.candle_time_30m);
        time12hTv = contentView.findViewById(R.id.candle_time_12h);
        time1wTv = contentView.findViewById(R.id.candle_time_1w);
        time1monTv = contentView.findViewById(R.id.candle_time_1mon);

        // The entry whose label matches the more tab's current text is marked selected; with the
        // plain more label nothing matches and no entry is marked.
        if (candleTimeMore.getText().equals(getString(R.string.market_trade_kline_timeslot))) {//分时
            timeslotTv.setSelected(true);
        } else if (candleTimeMore.getText().equals("1m")) {
            time1mTv.setSelected(true);
        } else if (candleTimeMore.getText().equals("5m")) {
            time5mTv.setSelected(true);
        } else if (candleTimeMore.getText().equals("30m")) {
            time30mTv.setSelected(true);
        } else if (candleTimeMore.getText().equals("12h")) {
            time12hTv.setSelected(true);
        } else if (candleTimeMore.getText().equals(getString(R.string.market_trade_kline_weekkline))) {
            time1wTv.setSelected(true);
        } else if (candleTimeMore.getText().equals(getString(R.string.market_trade_kline_monthline))) {
            time1monTv.setSelected(true);
        }
        //点击事件

        //分时图
        timeslotTv.setOnClickListener(this::onTimeslotClick);
        //1分钟图
        time1mTv.setOnClickListener(this::onMinute1Click);
        //5分钟图
        time5mTv.setOnClickListener(this::onMinute5Click);
        //30分钟图
        time30mTv.setOnClickListener(this::onMinute30Click);
        //12小时图
        time12hTv.setOnClickListener(this::onHour12Click);
        //周线图
        time1wTv.setOnClickListener(this::onWeek1Click);
        //月线图
        time1monTv.setOnClickListener(this::onMonth1Click);
    }

    //分时图
    private void onTimeslotClick(View view) {
        // Timeslot persists its flag but not a period index. It loads one-minute candles and
        // draws them in line mode.
        KlineSettings.setKline15m(false);
        KlineSettings.setKline1h(false);
        KlineSettings.setKline4h(false);
        KlineSettings.setKline1d(false);
        KlineSettings.setKlineFenshi(true);
        KlineSettings.setKline1m(false);
        KlineSettings.setKline5m(false);
        KlineSettings.setKline30m(false);
        KlineSettings.setKline12h(false);
        KlineSettings.setKline1w(false);
        KlineSettings.setKline1mon(false);
        // The rest matches the short-period selectors except setMainDrawLine(true), which draws
        // the chart as a line.
        noKlineData = false;
        kLineChartView.justShowLoading();
        isLongPeriod = false;
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(true);
        period = Candle.Period.MIN1;
        klinePeriod = DisplayType.oneMinute;
        loadKLine(period, false, null);
        selectMoreTimeTab();
        candleTimeMore.setText(R.string.market_trade_kline_timeslot);
        // The popup closes after the choice; the next open builds a new one.
        moreWindow.dismiss();
    }

    //一分钟图
    private void onMinute1Click(View view) {
        selectMinute1();
        moreWindow.dismiss();
    }

    //五分钟图
    private void onMinute5Click(View view) {
        selectMinute5();
        moreWindow.dismiss();
    }

    //30分钟
    private void onMinute30Click(View view) {
        selectMinute30();
        moreWindow.dismiss();
    }


    //12小时
    private void onHour12Click(View view) {
        selectHour12();
        moreWindow.dismiss();

    }

    //周线
    private void onWeek1Click(View view) {
        selectWeek1();
        moreWindow.dismiss();
    }

    //月线
    private void onMonth1Click(View view) {
        selectMonth1();
        moreWindow.dismiss();
    }

    /**
     * Marks the tabs for the indicators restored in initKLine, then wires each tab to its toggle.
     */
    private void bindIndexTabs() {
        updateIndexTabs();
        indexMATv.setOnClickListener(this::toggleMa);
        indexEMATv.setOnClickListener(this::toggleEma);
        indexBOLLTv.setOnClickListener(this::toggleBoll);
        indexMACDTv.setOnClickListener(this::toggleMacd);
        indexKDJTv.setOnClickListener(this::toggleKdj);
        indexRSITv.setOnClickListener(this::toggleRsi);
    }

    /**
     * Clicking the active main indicator hides the main overlay; otherwise MA becomes the only
     * saved main flag, is drawn and takes the selection mark.
     */
    private void toggleMa(View view) {
        if (mainIndex == 0) { // 当前 MA 显示中，则点击后关闭 MA 指标
            clearMainIndex();
            return;
        }
        KlineSettings.setKlineMa(true);
        KlineSettings.setKlineEma(false);
        KlineSettings.setKlineBoll(false);
        KlineSettings.setKlineMainHide(false);

        kLineChartView.hideSelectData();//清除所有主图显示
        kLineChartView.changeMainDrawType(Status.MA);
        mainIndex = 0;
        updateIndexTabs();
    }

    /**
     * EMA toggles the same way as MA with code 3.
     */
    private void toggleEma(View view) {
        if (mainIndex == 3) {
            clearMainIndex();
            return;
        }
        KlineSettings.setKlineMa(false);
        KlineSettings.setKlineEma(true);
        KlineSettings.setKlineBoll(false);
        KlineSettings.setKlineMainHide(false);

        kLineChartView.hideSelectData();//清除所有主图显示
        kLineChartView.changeMainDrawType(Status.EMA);
        mainIndex = 3;
        updateIndexTabs();
    }

    /**
     * BOLL toggles the same way with code 1.
     */
    private void toggleBoll(View view) {
        if (mainIndex == 1) { // 当前 BOLL 显示中，则点击后关闭 BOLL 指标
            clearMainIndex();
            return;
        }
        KlineSettings.setKlineMa(false);
        KlineSettings.setKlineEma(false);
        KlineSettings.setKlineBoll(true);
        KlineSettings.setKlineMainHide(false);

        kLineChartView.hideSelectData();//清除所有主图显示
        kLineChartView.changeMainDrawType(Status.BOLL);
        mainIndex = 1;
        updateIndexTabs();
    }

    /**
     * Sub indicators toggle like the main ones: the active one is cleared, otherwise only its flag
     * is saved, the sub logo replaces the main logo and the sub chart switches to its code.
     */
    private void toggleMacd(View view) {
        if (subIndex == 0) { // 当前 MACD 显示中，则点击后关闭 MACD 指标
            clearSubIndex();
            return;
        }

        KlineSettings.setKlineMacd(true);
        KlineSettings.setKlineKdj(false);
        KlineSettings.setKlineRsi(false);
        KlineSettings.setKlineObv(false);
        KlineSettings.setKlineSubHide(false);

        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        subIndex = 0;
        kLineChartView.hideSelectData();//清除所有副图显示
        kLineChartView.setChildDraw(subIndex);
        updateIndexTabs();
    }

    /**
     * KDJ toggles the same way with code 1.
     */
    private void toggleKdj(View view) {
        if (subIndex == 1) { // 当前 KDJ 显示中，则点击后关闭 KDJ 指标
            clearSubIndex();
            return;
        }
        KlineSettings.setKlineMacd(false);
        KlineSettings.setKlineKdj(true);
        KlineSettings.setKlineRsi(false);
        KlineSettings.setKlineObv(false);
        KlineSettings.setKlineSubHide(false);

        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        subIndex = 1;
        kLineChartView.hideSelectData();//清除所有副图显示
        kLineChartView.setChildDraw(subIndex);
        updateIndexTabs();
    }

    /**
     * RSI toggles the same way with code 2.
     */
    private void toggleRsi(View view) {
        if (subIndex == 2) {// 当前 RSI 显示中，则点击后关闭 RSI 指标
            clearSubIndex();
            return;
        }
        KlineSettings.setKlineMacd(false);
        KlineSettings.setKlineKdj(false);
        KlineSettings.setKlineRsi(true);
        KlineSettings.setKlineObv(false);
        KlineSettings.setKlineSubHide(false);

        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        subIndex = 2;
        kLineChartView.hideSelectData();//清除所有副图显示
        kLineChartView.setChildDraw(subIndex);
        updateIndexTabs();
    }

    /**
     * 更新指标选择
     */
    private void updateIndexTabs() {
        // The default branch sits before case 3, but Java matches cases by value, so 3 still
        // selects EMA; codes -1 and 2 take the default with no main tab selected.
        switch (mainIndex) {
            case 0: // MA
                indexMATv.setSelected(true);
                indexEMATv.setSelected(false);
                indexBOLLTv.setSelected(false);
                break;
            case 1: // BOLL
                indexMATv.setSelected(false);
                indexEMATv.setSelected(false);
                indexBOLLTv.setSelected(true);
                break;
            default: // HIDE
                indexMATv.setSelected(false);
                indexEMATv.setSelected(false);
                indexBOLLTv.setSelected(false);
                break;
            case 3: // EMA
                indexMATv.setSelected(false);
                indexEMATv.setSelected(true);
                indexBOLLTv.setSelected(false);
                break;
        }

        // Codes -2 and 4, the OBV code that has no tab, take the default branch: no sub tab is
        // selected, the main logo is shown and the sub logo hidden.
        switch (subIndex) {
            case 0: // MACD
                indexMACDTv.setSelected(true);
                indexKDJTv.setSelected(false);
                indexRSITv.setSelected(false);
                break;
            case 1: // KDJ
                indexMACDTv.setSelected(false);
                indexKDJTv.setSelected(true);
                indexRSITv.setSelected(false);
                break;
            case 2: // RSI
                indexMACDTv.setSelected(false);
                indexKDJTv.setSelected(false);
                indexRSITv.setSelected(true);
                break;
            default:// HIDE
                indexMACDTv.setSelected(false);
                indexKDJTv.setSelected(false);
                indexRSITv.setSelected(false);
                mainLogo.setVisibility(View.VISIBLE);
                subLogo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 点击 MA 或 BOLL 后的隐藏主 index
     */
    private void clearMainIndex() {
        // Saves only the main-hide flag so the next visit restores an empty main chart, and sets
        // code 2.
        KlineSettings.setKlineMa(false);
        KlineSettings.setKlineEma(false);
        KlineSettings.setKlineBoll(false);
        KlineSettings.setKlineMainHide(true);

        kLineChartView.hideSelectData();//清除所有主图显示
        kLineChartView.changeMainDrawType(Status.NONE);
        mainIndex = 2;
        updateIndexTabs();
    }

    /**
     * 点击 MACD 或 KDJ 或 RSI 后的隐藏副 index
     */
    private void clearSubIndex() {
        // Saves only the sub-hide flag, hides the sub chart and sets code -2, so the default
        // branch of updateIndexTabs shows the main logo again.
        KlineSettings.setKlineMacd(false);
        KlineSettings.setKlineKdj(false);
        KlineSettings.setKlineRsi(false);
        KlineSettings.setKlineObv(false);
        KlineSettings.setKlineSubHide(true);

        subIndex = -2;
        kLineChartView.hideSelectData();//清除所有副图显示
        kLineChartView.hideChildDraw();
        updateIndexTabs();
    }

    /**
     * 选中“更多”时间Tab，并切换回K线图
     */
    private void selectMoreTimeTab() {
        candleTime15m.setSelected(false);
        candleTime1h.setSelected(false);
        candleTime4h.setSelected(false);
        candleTime1d.setSelected(false);
        candleTimeIndex.setSelected(false);
        candleTimeMore.setSelected(true);
        // The more tab itself replaces its text layout so the chosen period label shows.
        candleTimeMore.setVisibility(View.VISIBLE);
        candleTimeMoreTextLayout.setVisibility(View.GONE);
        candleDepthTv.setSelected(false);
        showKlineChart();
    }

    /**
     * Gives the controller the shared disposables, the pair and the bound depth views, so it has
     * to be built after ButterKnife.bind.
     */
    private void initDepthController() {
        depthController = new DepthController(this, disposables, assetPair, depthChart, combineDepthContainer, depthMinusIv, depthPlusIv, depthNumberTv, buyContainer, sellContainer);
    }

    /**
     * Inflates exactly 20 rows, matching the 20-row cap in renderTrades, and keeps their holders
     * in display order.
     */
    private void initLatestTradeViews() {
        for (int i = 0; i < 20; ++i) {
            LatestTradeViewHolder viewHolder = new LatestTradeViewHolder();
            View row = getLayoutInflater().inflate(R.layout.row_latest_trade, latestTradeContainer, false);
            viewHolder.root = row;
            viewHolder.amountTv = row.findViewById(R.id.amount);
            viewHolder.priceTv = row.findViewById(R.id.price);
            viewHolder.timeTv = row.findViewById(R.id.time);
            viewHolder.priceContainer = row.findViewById(R.id.price_container);
            viewHolder.iconIv = row.findViewById(R.id.icon);
            latestTradeViews.add(viewHolder);
            latestTradeContainer.addView(row);
        }
    }

    /**
     * 设置标题阴影
     */
    private void setupTitleShadow() {
        // One Rect is reused for every scroll callback rather than allocating one per event.
        Rect rect = new Rect();
        marketTicker.getViewTreeObserver().addOnScrollChangedListener(() -> updateTitleShadow(rect));
    }

    /**
     * A top of 0 means the ticker's top edge is not cut off, so the shadow is hidden; once the
     * ticker scrolls under the title its visible top grows above 0 and the shadow shows.
     */
    private void updateTitleShadow(Rect rect) {
        marketTicker.getLocalVisibleRect(rect);
        titleBarShadow.setVisibility(rect.top == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks up a warning message for the upper-cased base name; only the names listed in the
     * switch have one, and an empty name or no match shows nothing.
     */
    private void showRiskWarning(String baseName) {
        if (TextUtils.isEmpty(baseName)) {
            return;
        }
        String message = null;
        switch (AppUtils.toUpperCaseUs(baseName)) {
            case "SCA":
                message = getString(R.string.str_market_sc1);
                break;
        }

        // 没有匹配到风险提示，不显示提示弹窗
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The dialog cannot be cancelled by back or outside touch; its cancel button calls
        // onCancelClick, which finishes the screen.
        CommonDialog dialog = new CommonDialog.Builder(MarketTradeDetailActivity.this)
                .setCustomViewRes(R.layout.view_risk_warning)
                .setCancelButton(getString(R.string.str_cancel), this::onCancelClick)
                .setConfirmButton(getString(R.string.str_understand_the_risk), null)
                .setCancelable(false)
                .build();
        TextView warningTv = dialog.getCustomView().findViewById(R.id.message);
        // The shown text combines the matched message with the app's name.
        warningTv.setText(getString(R.string.str_market_risk_warning, message, getString(R.string.app_name)));
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onCancelClick(View v) {
        finish();
    }

    /**
     * Shows the candle chart and hides the depth chart and its title.
     */
    public void showKlineChart() {
        kLineChartLayout.setVisibility(View.VISIBLE);
        depthChart.setVisibility(View.GONE);
        depthTitleView.setVisibility(View.GONE);
    }

    /**
     * Scrolls to the top and captures 500 ms later, so the capture starts from the top of the
     * content.
     */
    private void shareScreenshot() {
        scrollView.scrollTo(0, 0);
        scrollView.postDelayed(this::captureShareImage, 500);
    }

    private void captureShareImage() {
        final int width = rootView.getWidth();

        // Example: a 1080 px wide root gives a watermark strip of 1080 / 5.5 = 196 px after
        // truncation.
        final int watermarkHeight = (int) (width / 5.5);
        final int padding = UiUtilsKt.dpToPx(8);
        // The bitmap holds the title bar, the ticker, an 8 dp gap, the chart area and the
        // watermark strip; the whole root is drawn into it, so anything below this height is cut
        // off.
        final int height = titleBar.getHeight() + marketTicker.getHeight() + padding + candleLayout.getHeight() + watermarkHeight;
        final Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);
        // The theme background is filled first so transparent parts of the views have a solid
        // colour in the image.
        canvas.drawColor(AppUtils.resolveThemeColor(this, R.attr.b1_background));

        rootView.draw(canvas);

        // 在底部绘制水印图片
        final Bitmap watermark = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_bigone_share_watermark);
        // A null source rectangle draws the whole watermark, scaled into the bottom strip; the
        // decoded bitmap is recycled once drawn.
        final Rect src = null;
        final Rect dest = new Rect(0, height - watermarkHeight, width, height);
        canvas.drawBitmap(watermark, src, dest, null);
        watermark.recycle();

        // 显示截图对话框
        new ShareScreenshotDialog(this, image).show();
    }

    /**
     * Ends the current depth stream and opens a new one with the same handlers, but only while
     * resumed, because onPause closes streams only for a resumed screen and onResume opens its
     * own.
     */
    public void resubscribeDepth() {
        if (depthSubscription != null) {
            depthSubscription.onFinish();
        }
        if (resumed) {
            depthSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeDepth(assetPair.getName(), new MarketSocketClient.SubscriptionCallback<DepthPatch, DepthPatch>() {
                @Override
                public void onSnapshot(DepthPatch snapshot) {
                    depthController.applyDepthUpdate(snapshot, null);
                }

                @Override
                public void onUpdate(DepthPatch update) {
                    depthController.applyDepthUpdate(null, update);
                }

                @Override
                public void onError(JaltanoException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * One row of the latest-trade list: price and amount as server strings, side as BID or ASK,
     * and the time used for sorting and display.
     */
    private static class TradeRow {
        String price;
        String amount;
        String side;
        Date time;
    }

    /**
     * Views of one inflated trade row.
     */
    private static class LatestTradeViewHolder {
        View root;
        TextView amountTv;
        DiyFontTextView priceTv;
        TextView timeTv;
        LinearLayout priceContainer;
        ImageView iconIv;
    }

    /**
     * Completion hook used to chain loads, as refreshAll does.
     */
    private interface CompleteCallback {
        void onComplete();
    }

    /**
     * Until a socket trade has arrived the header price follows the ticker close; change, high,
     * low and volume are refreshed on every update.
     */
    private void applyTicker(TickerPatch update) {
        if (!hasNewTrade) {
            updatePrice(update.getClose());
        }
        updateTicker(update.getDailyChangePercent(), update.getHigh(), update.getLow(), update.getVolume());
    }

    private void updatePrice(String price) {
        // The close goes through defaultZero, is kept for the fiat line and is shown at the quote
        // scale.
        lastPrice = AppUtils.defaultZero(price);
        currentPriceTv.setText(AppUtils.formatDecimalPlaces(lastPrice, assetPair.getQuoteScale().intValue()));
    }

    private void updateLegalPrice(String price) {
        // A null conversion leaves the fiat text as it was.
        BigDecimal legalPrice = FiatPriceManager.INSTANCE.convertAmount(assetPair.getQuoteName(), price);
        if (legalPrice != null) {
            PriceTextFormatter.setPriceText(legal, legalPrice);
        }
    }

    /**
     * Each value goes through defaultZero before BigDecimal parsing. The fiat line is refreshed
     * from lastPrice, so a fresh close must be stored by updatePrice before this runs.
     */
    private void updateTicker(String changePercent, String high24, String low24, String vol24) {
        changePercent = AppUtils.defaultZero(changePercent);
        high24 = AppUtils.defaultZero(high24);
        low24 = AppUtils.defaultZero(low24);
        vol24 = AppUtils.defaultZero(vol24);
        updateLegalPrice(lastPrice);

        BigDecimal changePercentVal = new BigDecimal(changePercent);
        // A zero change counts as a rise and gets the rising colour and up arrow.
        final boolean positive = changePercentVal.signum() >= 0;
        currentPriceTv.setTextColor(UiUtilsKt.pickTrendColor(positive));

        changePercentTv.setTextColor(UiUtilsKt.pickTrendColor(positive));

        upDownArrow.setImageDrawable(CommonExtKt.getTintedDrawable(positive ? R.drawable.ic_triangle_up_green : R.drawable.ic_triangle_down_red, UiUtilsKt.pickTrendColor(positive), false));
        // The percent is truncated toward zero, not rounded, and shown without sign: -3.456
        // becomes -3.45 and reads 3.45%, with the arrow and colour giving the direction.
        changePercentTv.setText(changePercentVal.setScale(2, BigDecimal.ROUND_DOWN).abs().toPlainString() + "%");
        highTv.setText(CommonExtKt.formatFixedDigits(high24, assetPair.getQuoteScale().intValue()));
        lowTv.setText(CommonExtKt.formatFixedDigits(low24, assetPair.getQuoteScale().intValue()));
        vol24hTv.setText(CommonExtKt.getFormatAsInteger(vol24));
    }

    /**
     * Sorts newest first when asked, trims the list to 20, hides unused rows and lines up every
     * price column using the hidden template row.
     */
    private void renderTrades(List<TradeRow> rows, boolean ordered) {
        if (latestTradeViews.isEmpty()) {
            return;
        }
        if (ordered) {
            Collections.sort(rows, (o1, o2) -> compareByTimeDesc(o1, o2));
        }
        if (rows.size() > 20) {
            // Trims the caller's list in place, so tradeRows itself holds at most 20 entries after
            // a render.
            rows.subList(20, rows.size()).clear();
        }
        if (rows.size() > 0) {
            {
                int n = rows.size();
                int m = latestTradeViews.size();
                // Example: 7 rows leave holders 7 to 19 invisible while holders 0 to 6 are filled
                // below.
                if (n < m) {
                    for (int i = n; i < m; ++i) {
                        LatestTradeViewHolder holder = latestTradeViews.get(i);
                        holder.root.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The newest price goes into the template row, whose price column is centred; the row
            // is measured at most 36 dp narrower than the screen and laid out. The left edge of
            // that column then becomes the right margin of each real row's right-aligned price
            // container, so the price columns sit where a centred price would.
            TradeRow row0 = rows.get(0);
            priceText.setText(CommonExtKt.formatFixedDigits(row0.price, assetPair.getQuoteScale().intValue()));
            RelativeLayout.LayoutParams lp;
            if (priceContainer.getLayoutParams() == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp = (RelativeLayout.LayoutParams) priceContainer.getLayoutParams();
            }
            // This centres the price column in the hidden template row that is measured below.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            priceContainer.setLayoutParams(lp);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(UiUtilsKt.getScreenWidth() - UiUtilsKt.dpToPx(36), View.MeasureSpec.AT_MOST);
            latestTradeView.measure(widthSpec, 0);
            latestTradeView.layout(0, 0, UiUtilsKt.getScreenWidth(), UiUtilsKt.getScreenHeight());
            int priceWidth = priceContainer.getLeft();
            for (int i = 0; i < rows.size(); ++i) {
                TradeRow row = rows.get(i);
                LatestTradeViewHolder holder = latestTradeViews.get(i);
                holder.amountTv.setText(CommonExtKt.formatFixedDigits(row.amount, assetPair.getBaseScale().intValue()));
                holder.priceTv.setText(CommonExtKt.formatFixedDigits(row.price, assetPair.getQuoteScale().intValue()));
                // Price colour follows the side, with BID taking the rising colour.
                holder.priceTv.setTextColor(UiUtilsKt.pickTrendColor(row.side.equals("BID")));
                // Trace: with normal colours BID gets the green up arrow and ASK the red down
                // arrow; with reversed colours BID gets the red down arrow and every icon is
                // flipped vertically.
                holder.iconIv.setImageResource(row.side.equals("BID") == UiUtilsKt.isColorReversed() ? R.drawable.ic_price_arrow_down_red : R.drawable.ic_price_arrow_up_green);
                CommonExtKt.flipVertical(holder.iconIv, UiUtilsKt.isColorReversed());
                // A new formatter per row shows the trade time in the default locale as hours,
                // minutes and seconds.
                String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(row.time);
                holder.timeTv.setText(time);
                RelativeLayout.LayoutParams rowParams;
                if (holder.priceContainer.getLayoutParams() == null) {
                    rowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    rowParams = (RelativeLayout.LayoutParams) holder.priceContainer.getLayoutParams();
                }
                rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rowParams.setMargins(0, 0, priceWidth, 0);
                holder.priceContainer.setLayoutParams(rowParams);
                holder.root.setVisibility(View.VISIBLE);
            }
        } else {
            // With no rows every row is made invisible but keeps its space.
            for (LatestTradeViewHolder holder : latestTradeViews) {
                holder.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns a negative value when o1 is newer, so sorting with it puts the newest trade first.
     */
    private static int compareByTimeDesc(TradeRow o1, TradeRow o2) {
        return o2.time.compareTo(o1.time);
    }

    /**
     * Fills the header from the REST ticker unless the screen is finishing, and calls the callback
     * on both success and failure.
     */
    private void loadTicker(final CompleteCallback callback) {
        JaltanoApi.getInstance().fetchTickerAsync(assetPair.getAssetPairUuid(), new ResultCallback<Ticker>() {
            @Override
            public void onSuccess(Ticker result) {
                if (!isFinishing()) {
                    updatePrice(result.getClose());
                    updateTicker(result.getDailyChangePerc(), result.getHigh(), result.getLow(), result.getVolume());
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(JaltanoException error) {
                error.printStackTrace();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Asset info is requested by the upper-cased base name. A null result or a finishing screen
     * changes nothing; otherwise the asset-detail tab appears, is bound to the result and loads
     * its logo by base asset id. Setting assetDetail is what lets selectTab style that tab.
     */
    private void loadAssetDetail() {
        assetService.getAssetInfo(AppUtils.toUpperCaseUs(assetPair.getBaseName()))
                .enqueue(new BaseCallback<AssetInfo>() {
                    @Override
                    public void onSuccess(AssetInfo result) {
                        if (result == null) {
                            return;
                        }
                        if (!isFinishing()) {
                            assetDetail = result;
                            switchAssetDetailTv.setVisibility(View.VISIBLE);
                            switchAssetDetailRl.setVisibility(View.VISIBLE);
                            assetDetailArea.bindAssetInfo(result);
                            assetDetailArea.loadAssetLogo(assetPair.getBaseAssetUuid());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Re-selecting the current tab does nothing, so a first tap on the order book, already tab 0,
     * is ignored. Each case sets the tab colours, underlines and area visibility; the asset-detail
     * views are touched only once assetDetail has loaded.
     */
    private void selectTab(int tab) {
        if (tab == currentTab) {
            return;
        }
        currentTab = tab;
        switch (tab) {
            case 0:
                switchOrderBookTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
                switchOrderBookLine.setVisibility(View.VISIBLE);
                orderBookArea.setVisibility(View.VISIBLE);
                switchLatestTradeTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchLatestTradeLine.setVisibility(View.INVISIBLE);
                latestTradeArea.setVisibility(View.GONE);
                if (assetDetail != null) {
                    switchAssetDetailTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                    switchAssetDetailLine.setVisibility(View.INVISIBLE);
                    assetDetailArea.setVisibility(View.GONE);
                }
                // Opening the order book calls queryDepthIfEmpty on the depth controller.
                depthController.queryDepthIfEmpty();
                break;

            case 1:
                switchOrderBookTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchOrderBookLine.setVisibility(View.INVISIBLE);
                orderBookArea.setVisibility(View.GONE);
                switchLatestTradeTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
                switchLatestTradeLine.setVisibility(View.VISIBLE);
                latestTradeArea.setVisibility(View.VISIBLE);
                if (assetDetail != null) {
                    switchAssetDetailTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                    switchAssetDetailLine.setVisibility(View.INVISIBLE);
                    assetDetailArea.setVisibility(View.GONE);
                }
                // Opening latest trades loads them over REST if no rows exist yet.
                loadLatestTrades();
                break;

            case 2:
                switchOrderBookTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchOrderBookLine.setVisibility(View.INVISIBLE);
                orderBookArea.setVisibility(View.GONE);
                switchLatestTradeTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchLatestTradeLine.setVisibility(View.INVISIBLE);
                latestTradeArea.setVisibility(View.GONE);
                if (assetDetail != null) {
                    switchAssetDetailTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black));
                    switchAssetDetailLine.setVisibility(View.VISIBLE);
                    assetDetailArea.setVisibility(View.VISIBLE);
                }
                break;

            // Code 3 hides all three areas and underlines no tab.
            case 3:
                switchOrderBookTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchOrderBookLine.setVisibility(View.INVISIBLE);
                orderBookArea.setVisibility(View.GONE);
                switchLatestTradeTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                switchLatestTradeLine.setVisibility(View.INVISIBLE);
                latestTradeArea.setVisibility(View.GONE);
                if (assetDetail != null) {
                    switchAssetDetailTv.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
                    switchAssetDetailLine.setVisibility(View.INVISIBLE);
                    assetDetailArea.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Requests the 20 latest trades only when the list is empty. Emptiness is checked again on
     * reply because a socket snapshot or update may have filled the list meanwhile, and those rows
     * are kept.
     */
    private void loadLatestTrades() {
        if (tradeRows.isEmpty()) {
            Log.i("QueryTrade", "have no trade data, start query");
            // request trades.
            JaltanoApi.getInstance().fetchTradesAsync(assetPair.getAssetPairUuid(), 20, new ResultCallback<List<Trade>>() {
                @Override
                public void onSuccess(List<Trade> result) {
                    if (!isFinishing()) {
                        List<TradeRow> temp = new ArrayList<>();
                        for (Trade update : result) {
                            TradeRow row = new TradeRow();
                            row.price = update.getPrice();
                            row.amount = update.getAmount();
                            // REST trades use the taker side as the row side.
                            row.side = update.getTakerSide() == OrderSide.BID ? "BID" : "ASK";
                            row.time = update.getInsertedAt();
                            temp.add(row);
                        }
                        if (tradeRows.isEmpty()) {
                            Log.i("QueryTrade", "have no trade data, start bind");
                            tradeRows.addAll(temp);
                            renderTrades(tradeRows, true);
                        } else {
                            Log.i("QueryTrade", "already have trade data, dont bind");
                        }
                    }
                }

                @Override
                public void onFailure(JaltanoException error) {
                    error.printStackTrace();
                }
            });
        } else {
            Log.i("QueryTrade", "already have trade data, dont query");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Compares the new check state with the stored favourite, so a change that already matches
        // storage saves nothing and shows no message.
        if (buttonView.getId() == R.id.market_collection) {
            boolean localFav = MarketFavouriteManager.getInstance().isFavourite(assetPair.getAssetPairUuid());
            if (isChecked && !localFav) {
                MarketFavouriteManager.getInstance().addFavourite(assetPair);
                Snackbar.make(getWindow().getDecorView(), getString(R.string.str_add_favourite_success), Snackbar.LENGTH_SHORT, Color.WHITE).show();
            } else {
                if (!isChecked && localFav) {
                    MarketFavouriteManager.getInstance().removeFavourite(assetPair.getAssetPairUuid());
                    Snackbar.make(getWindow().getDecorView(), getString(R.string.str_remove_favourite_success), Snackbar.LENGTH_SHORT, Color.WHITE).show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new task replaces refreshTask each time this runs (initKLine, onRestart), and the previous
     * one is cancelled first.
     */
    private void scheduleRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread once a second after a one-second delay. It pages in
                // older candles only while the last load returned data, the period is short and
                // the chart's loadMoreRequested is set. Clearing it right after the request allows
                // one page per time the chart sets it.
                if (!noKlineData && kLineChartView.loadMoreRequested && !isLongPeriod) {
                    runOnUiThread(() -> {
                        showProgressBar();
                    });
                    loadKLine(period, true, null);
                    kLineChartView.loadMoreRequested = false;
                }
            }

            private void showProgressBar() {
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        // First run after one second, then one second after each run ends.
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        // Paging stopped in onStop starts again on a new timer.
        refreshTimer = new Timer();
        scheduleRefreshTask();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // Only reports the start to the monitoring hooks around the base class call.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
}
