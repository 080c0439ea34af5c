/*
 * Shows a full-screen candlestick or line chart for one trading pair, with a price header,
 * indicator toggles and period buttons. onCreate reads the pair from intent JSON, fills the header
 * from its embedded ticker, and calls initChart, which restores saved indicator and period flags
 * from KlineSettings. Each period switch calls loadKlines, which fetches a page of 150 candles,
 * converts and sorts them into klineEntities, hands them to renderKlines, and for shorter periods
 * opens a live candle subscription whose updates go through applyUpdate. A one-second Timer task
 * asks for older pages with the stored pageToken when the chart view sets loadMoreRequested, while
 * a ticker subscription held between onResume and onPause keeps the header current. candlePeriod,
 * requestPeriod, longPeriod, pageToken and noMoreData are shared by the UI thread, the timer
 * thread and the network callbacks, and requestPeriod lets late responses for an older period be
 * dropped.
 */
package com.jaltano.kline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.fujianlian.klinechart.KLineChartView;
import com.github.fujianlian.klinechart.KLineEntity;
import com.github.fujianlian.klinechart.draw.Status;
import com.github.fujianlian.klinechart.DisplayType;
import com.github.fujianlian.klinechart.KLineChartAdapter;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.ResultCallback;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoException;
import com.jaltano.MarketSocketClient;
import com.jaltano.SimpleCallback;
import com.jaltano.activity.BaseActivity;
import com.jaltano.app.AppHolder;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.PriceTextFormatter;
import com.jaltano.app.AppTheme;
import com.jaltano.model.Candle;
import com.jaltano.model.CandlePatch;
import com.jaltano.model.TradingPair;
import com.jaltano.model.PageResult;
import com.jaltano.model.TickerPatch;
import com.jaltano.text.FontHolder;
import com.jaltano.util.AppUtils;
import com.jaltano.util.ActivityNavigator;
import com.jaltano.util.UiUtilsKt;
import com.jaltano.util.KlineSettings;
import com.jaltano.view.DiyFontTextView;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.Typefaces;
import com.wk.chart.entry.DataEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import one.big.R;

/**
 * kline 全屏
 */
public class KLineChartFullScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed from the "asset_pair_json" extra in onCreate; the activity finishes at once when it
     * is null, so every later method reads it without a null check.
     */
    private TradingPair assetPair = null;
    /**
     * Built once in onResume with just this pair's name and reused on each later resume.
     */
    private List<String> pairKeys = null;
    /**
     * Handle returned by subscribeTickers in onResume and ended in onPause, so ticker updates only
     * arrive while the screen is in the foreground.
     */
    private SimpleCallback tickerSubscription = null;
    /**
     * At most one live candle subscription exists at a time; null means none, which is the only
     * state in which subscribeKline opens a new one.
     */
    private SimpleCallback klineSubscription = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; stays null when onCreate exits early.
     */
    private AssetPriceReceiver priceReceiver = null;
    /**
     * Raw close string of the latest price, kept unformatted so updateLegalPrice can convert it
     * into fiat whenever ticker data or exchange rates change.
     */
    private String currentPrice = "";
    private KLineChartAdapter adapter;
    /**
     * Starts as the "page_token" intent extra, which may be null, and is replaced by the token of
     * each accepted response; an empty or null token stops append requests in loadKlines.
     */
    private String pageToken;
    // 主图指标: 0=MA, 1=BOLL, 2=隐藏, 3=EMA
    private int mainIndicator = -1;
    // 副图指标: 0=MACD, 1=KDJ, 2=RSI, 4=隐藏
    private int childIndicator = -1;
    /**
     * Replaced with a new list by each accepted response, then read by renderKlines and the
     * UI-thread runnable it posts.
     */
    private List<KLineEntity> klineEntities;
    /**
     * ButterKnife fills these view fields in onCreate after setContentView; none of them may be
     * touched before that.
     */
    @BindView(R.id.kLineChartView)
    KLineChartView kLineChartView;
    @BindView(R.id.iv_close_btn)
    ImageView ivCloseBtn;
    @BindView(R.id.marketNameTv)
    TextView marketNameTv;
    @BindView(R.id.currentPriceTv)
    DiyFontTextView currentPriceTv;
    @BindView(R.id.legal)
    DiyFontTextView legal;
    @BindView(R.id.changePercentTv)
    DiyFontTextView changePercentTv;
    @BindView(R.id.highTv)
    DiyFontTextView highTv;
    @BindView(R.id.lowTv)
    DiyFontTextView lowTv;
    @BindView(R.id.vol24hTv)
    DiyFontTextView vol24hTv;
    @BindView(R.id.maText)
    TextView maText;
    @BindView(R.id.emaText)
    TextView emaText;
    @BindView(R.id.bollText)
    TextView bollText;
    @BindView(R.id.macdText)
    TextView macdText;
    @BindView(R.id.kdjText)
    TextView kdjText;
    @BindView(R.id.rsiText)
    TextView rsiText;
    @BindView(R.id.mainLogo)
    ImageView mainLogo;
    @BindView(R.id.subLogo)
    ImageView subLogo;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Opens the indicator parameter settings screen for this pair.
     */
    @BindView(R.id.indexText)
    View indexText;
    /**
     * Time-line button; it shows one-minute data drawn as a line rather than candles.
     */
    @BindView(R.id.fenText)
    TextView fenText;
    /**
     * Ten period buttons from one minute to one month; every tap persists exactly one of the
     * period flags and reloads the chart.
     */
    @BindView(R.id.candle_time_1m)
    TextView candleTime1m;
    @BindView(R.id.candle_time_5m)
    TextView candleTime5m;
    @BindView(R.id.candle_time_15m)
    TextView candleTime15m;
    @BindView(R.id.candle_time_30m)
    TextView candleTime30m;
    @BindView(R.id.candle_time_1h)
    TextView candleTime1h;
    @BindView(R.id.candle_time_4h)
    TextView candleTime4h;
    @BindView(R.id.candle_time_12h)
    TextView candleTime12h;
    @BindView(R.id.candle_time_1d)
    TextView candleTime1d;
    @BindView(R.id.candle_time_1w)
    TextView candleTime1w;
    @BindView(R.id.candle_time_1mon)
    TextView candleTime1Mon;

    /**
     * Display type of the period shown, passed to renderKlines and the adapter. Every period switch
     * updates it.
     */
    DisplayType chartTimeType;

    /**
     * Created with the activity, cancelled in onStop and onDestroy, and recreated in onRestart.
     */
    private Timer timer = new Timer();
    /**
     * The poller scheduled by scheduleRefreshTask; a new one is created for each Timer, since the
     * old one is cancelled in onStop.
     */
    private TimerTask refreshTask;
    /**
     * Set by renderKlines when a response carries no candles and reset by every period switch;
     * while true the poller sends no append requests.
     */
    private boolean noMoreData = false;
    /**
     * Period currently shown; the poller reads it when asking for an older page.
     */
    private Candle.Period candlePeriod;
    /**
     * Period of the most recently issued request; callbacks compare their own period with it to
     * drop late results. Example: switching from 15m to 1h sets it to HOUR1, so a 15m response
     * arriving afterwards sees MIN15 != HOUR1 and returns without touching the chart.
     */
    private Candle.Period requestPeriod;
    /**
     * True only for day, week and month; those periods get dotted date labels, no live candle
     * subscription and no load-more requests.
     */
    private boolean longPeriod = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Instrumentation start call; activityCreateEndIns must run on both exits of this method,
        // the early finish and the normal end.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        adapter = new KLineChartAdapter();

        // Defaults before anything is restored; initChart overwrites period and display type
        // through the saved period flags.
        candlePeriod = Candle.Period.MIN15;
        chartTimeType = DisplayType.fifteenMinute;
        // MACD is the starting child code, kept if no saved child flag applies in initChart.
        childIndicator = 0;
        // May be null; TextUtils.isEmpty treats null as empty, so appends are refused until a
        // first response supplies a token.
        pageToken = getIntent().getStringExtra("page_token");

        // Any parse failure is swallowed and leaves assetPair null, which the check below turns
        // into an immediate finish.
        try {
            String assetPairJson = getIntent().getStringExtra("asset_pair_json");
            Gson gson = new Gson();
            assetPair = NBSGsonInstrumentation.fromJson(gson,assetPairJson, TradingPair.class);
        } catch (Exception e) {
        }

        // Exits before setContentView, so no view is bound and initChart never runs; onDestroy
        // copes with the null receiver and refresh task this leaves.
        if (assetPair == null) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        // Views exist only after inflation and binding, so every step below that uses a bound
        // field must stay after these two calls.
        setContentView(R.layout.activity_klinechart_full_screen);
        ButterKnife.bind(this);

        // Both logo slots get the drawable matching the current theme; which slot is visible is
        // decided later by the child indicator methods.
        if(AppTheme.INSTANCE.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            mainLogo.setBackgroundResource(R.drawable.ic_kline_logo_light);
            subLogo.setBackgroundResource(R.drawable.ic_kline_logo_light);
        }
        else {
            mainLogo.setBackgroundResource(R.drawable.ic_kline_logo);
            subLogo.setBackgroundResource(R.drawable.ic_kline_logo);
        }

        // The close icon is tinted with a fixed light gray in both themes.
        ivCloseBtn.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_close_normal,
                Color.parseColor("#e6e7e8"), false));

        // Every clickable view shares this activity as listener, and onClick dispatches on the
        // view id.
        ivCloseBtn.setOnClickListener(this);
        maText.setOnClickListener(this);
        emaText.setOnClickListener(this);
        bollText.setOnClickListener(this);
        macdText.setOnClickListener(this);
        kdjText.setOnClickListener(this);
        rsiText.setOnClickListener(this);
        indexText.setOnClickListener(this);
        fenText.setOnClickListener(this);

        candleTime1m.setOnClickListener(this);
        candleTime5m.setOnClickListener(this);
        candleTime15m.setOnClickListener(this);
        candleTime30m.setOnClickListener(this);
        candleTime1h.setOnClickListener(this);
        candleTime4h.setOnClickListener(this);
        candleTime12h.setOnClickListener(this);
        candleTime1d.setOnClickListener(this);
        candleTime1w.setOnClickListener(this);
        candleTime1Mon.setOnClickListener(this);

        // The header is filled from the ticker inside the passed pair before any live data
        // arrives.
        marketNameTv.setText(getString(R.string.str_market_name, assetPair.getBaseName(),
                assetPair.getQuoteName()));
        // setCurrentPrice must run first because updateTicker converts currentPrice into the fiat
        // label.
        setCurrentPrice(assetPair.getTicker().getClose());
        updateTicker(assetPair.getTicker().getDailyChangePerc(), assetPair.getTicker().getHigh(), assetPair.getTicker().getLow(), assetPair.getTicker().getVolume());

        currentPriceTv.setOnClickListener(this);

        //设置字体
        setNumberTypeface(FontHolder.dinRegular);
        // Both setters assign static fields on Typefaces, so the fonts apply to every chart in the
        // process that reads them, not only this one.
        setPriceTypeface(FontHolder.dinMedium);


        // Sets up the chart, starts the load-more poller and issues the first candle request
        // through the restored period.
        initChart();

        // Listens for local rate-refresh broadcasts so the fiat price can be recomputed without
        // new ticker data.
        priceReceiver = new AssetPriceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_asset_price_refresh");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(priceReceiver, intentFilter);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * The passed themeId is ignored; the style is chosen only from the current light or dark mode.
     */
    @Override
    public int resolveTheme(int themeId) {
        if(AppTheme.INSTANCE.getCurrentTheme() == AppTheme.ThemeMode.LIGHT)
            themeId = R.style.AppLightTheme;
        else
            themeId = R.style.AppDarkTheme;
        return themeId;
    }

    /**
     * 初始化K线图和加载更多的定时器，并恢复已保存的指标和周期
     */
    private void initChart() {
        // Quote scale becomes the adapter scale, which every KLineEntity built later receives as
        // its precision.
        adapter.setScale(assetPair.getQuoteScale());
        kLineChartView.setAdapter(adapter);
        kLineChartView.setDateTimeFormatter(new com.github.fujianlian.klinechart.formatter.DateFormatter());
        kLineChartView.setGridRows(4);
        kLineChartView.setGridColumns(5);

        // The poller starts before the first load, but it stays idle until the chart view asks for
        // more data.
        scheduleRefreshTask();

        // Main indicator restore: the first true flag wins in the order MA, BOLL, hidden, EMA;
        // with no flag set, MA is shown and MACD is forced as child as well.
        if (KlineSettings.isKlineMa()) {
            showMaIndicator();
        } else if (KlineSettings.isKlineBoll()) {
            showBollIndicator();
        } else if (KlineSettings.isKlineMainHide()) {
            hideMainIndicator();
        } else if (KlineSettings.isKlineEma()) {
            showEmaIndicator();
        } else {
            showMaIndicator();
            showMacdChild();
        }

        // Child restore runs after the main chain and can replace the MACD chosen above; if no
        // child flag is set and a main flag was, no child method runs and childIndicator keeps 0
        // from onCreate.
        if (KlineSettings.isKlineMacd()) {
            showMacdChild();
        } else if (KlineSettings.isKlineKdj()) {
            showKdjChild();
        } else if (KlineSettings.isKlineRsi()) {
            showRsiChild();
        } else if (KlineSettings.isKlineSubHide()) {
            showNoChildIndicator();
        }
        // Each show method calls loadKlines, so exactly one initial request is sent from this
        // chain; with no saved flag, 15 minutes is used.
        if (KlineSettings.isKlineFenshi()) {
            showTimeLineChart();
        } else if (KlineSettings.isKline1m()) {
            showMin1Chart();
        } else if (KlineSettings.isKline5m()) {
            showMin5Chart();
        } else if (KlineSettings.isKline15m()) {
            showMin15Chart();
        } else if (KlineSettings.isKline30m()) {
            showMin30Chart();
        } else if (KlineSettings.isKline1h()) {
            showHour1Chart();
        } else if (KlineSettings.isKline4h()) {
            showHour4Chart();
        } else if (KlineSettings.isKline12h()) {
            showHour12Chart();
        } else if (KlineSettings.isKline1d()) {
            showDayChart();
        } else if (KlineSettings.isKline1w()) {
            showWeekChart();
        } else if (KlineSettings.isKline1mon()) {
            showMonthChart();
        } else {
            showMin15Chart();
        }
    }

    /**
     * Builds a new task and schedules it on the current timer; called from initChart and again
     * from onRestart after onStop cancelled the old Timer.
     */
    private void scheduleRefreshTask() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                //请求K线接口信息
                if (!noMoreData && kLineChartView.loadMoreRequested && !longPeriod) {
                    // The spinner is a view, so it is shown through the UI thread rather than from
                    // the timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // Append request for the shown period; loadKlines hides the spinner again on
                    // its own if no page token is held.
                    loadKlines(candlePeriod, true, null);
                    // Cleared right after issuing the request, so later ticks do not request again
                    // until loadMoreRequested is true once more.
                    kLineChartView.loadMoreRequested = false;
                }

            }
        };
        // First run after one second, then every second; a cancelled Timer cannot take new tasks,
        // so onRestart creates a new Timer before calling this again.
        timer.schedule(refreshTask, 1_000, 1_000);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();

        // The key list is created only on the first resume and then reused.
        if (pairKeys == null) {
            pairKeys = new ArrayList<>();
            pairKeys.add(assetPair.getName());
        }
        // A new subscription is opened on each resume; snapshots are ignored and each update is
        // posted to the UI thread for applyUpdate(TickerPatch).
        tickerSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeTickers(pairKeys,
                new MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch>() {
                    @Override
                    public void onSnapshot(List<TickerPatch> item) {

                    }

                    @Override
                    public void onUpdate(TickerPatch tickerPatch) {
                        runOnUiThread(() -> applyUpdate(tickerPatch));
                    }

                    @Override
                    public void onError(JaltanoException e) {
                        // Errors are only printed; the stream is not reopened until the next
                        // resume.
                        e.printStackTrace();
                    }
                });
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the ticker stream opened in onResume, keeping the two calls paired across each
        // foreground period.
        tickerSubscription.onFinish();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
        // Stops the load-more poller while hidden; the candle subscription stays open until
        // onDestroy or the next loadKlines.
        timer.cancel();
        refreshTask.cancel();
    }

    @Override
    protected void onDestroy() {
        // Null only when onCreate finished before registering the receiver.
        if (priceReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(priceReceiver);
        }
        // Ends the live candle stream; it is otherwise only ended at the start of each loadKlines.
        cancelKlineSubscription();
        // Repeating cancel after onStop has no further effect on a Timer or TimerTask.
        timer.cancel();
        // Null when onCreate finished before initChart ran.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        Intent intent = null;
        switch (v.getId()) {

            // Reopens the trade detail screen with the pair serialised back to JSON under the same
            // key onCreate reads, then finishes with a slide-out animation.
            case R.id.iv_close_btn:
                intent = new Intent(this, MarketTradeDetailActivity.class);
                Gson gson = new Gson();
                intent.putExtra("asset_pair_json",
                NBSGsonInstrumentation.toJson(gson,assetPair));
                startActivity(intent);
                finish();
                overridePendingTransition(0, R.anim.push_out_to_right);
                break;
            // Tapping the selected main indicator hides the main overlay; any other state selects
            // MA.
            case R.id.maText:
                if (mainIndicator == 0) {
                    disableMainIndicator();
                } else {
                    // Exactly one main flag is left true so the restore chain in
                    // initChart picks this choice next time.
                    KlineSettings.setKlineMa(true);
                    KlineSettings.setKlineEma(false);
                    KlineSettings.setKlineBoll(false);
                    KlineSettings.setKlineMainHide(false);
                    showMaIndicator();
                }
                break;
            // Same toggle for EMA, whose main code is 3.
            case R.id.emaText:
                if (mainIndicator == 3) {
                    disableMainIndicator();
                } else {
                    KlineSettings.setKlineMa(false);
                    KlineSettings.setKlineEma(true);
                    KlineSettings.setKlineBoll(false);
                    KlineSettings.setKlineMainHide(false);
                    showEmaIndicator();
                }
                break;
            // Same toggle for BOLL, whose main code is 1.
            case R.id.bollText:
                if (mainIndicator == 1) {
                    disableMainIndicator();
                } else {
                    KlineSettings.setKlineMa(false);
                    KlineSettings.setKlineEma(false);
                    KlineSettings.setKlineBoll(true);
                    KlineSettings.setKlineMainHide(false);
                    showBollIndicator();
                }
                break;
            // Child toggles: tapping the active child hides the child pane, else the flags are set
            // so only this child is saved and it is shown.
            case R.id.macdText:
                if (childIndicator == 0) {
                    disableChildIndicator();
                } else {
                    KlineSettings.setKlineMacd(true);
                    KlineSettings.setKlineKdj(false);
                    KlineSettings.setKlineRsi(false);
                    KlineSettings.setKlineSubHide(false);
                    showMacdChild();
                }
                break;
            // KDJ uses child code 1.
            case R.id.kdjText:
                if (childIndicator == 1) {
                    disableChildIndicator();
                } else {
                    KlineSettings.setKlineMacd(false);
                    KlineSettings.setKlineKdj(true);
                    KlineSettings.setKlineRsi(false);
                    KlineSettings.setKlineSubHide(false);
                    showKdjChild();
                }
                break;
            // RSI uses child code 2.
            case R.id.rsiText:
                if (childIndicator == 2) {
                    disableChildIndicator();
                } else {
                    KlineSettings.setKlineMacd(false);
                    KlineSettings.setKlineKdj(false);
                    KlineSettings.setKlineRsi(true);
                    KlineSettings.setKlineSubHide(false);
                    showRsiChild();
                }
                break;
            // Navigates away without changing any chart state here.
            case R.id.indexText:
                ActivityNavigator.openKlineIndexSettings(this, assetPair);
                break;
            // Time-line mode gets its own saved flag, separate from 1m, though both load
            // one-minute candles.
            case R.id.fenText:
                KlineSettings.setKlineFenshi(true);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showTimeLineChart();
                break;
            // Each period case clears all eleven period flags but its own, so the restore chain in
            // initChart finds exactly one true flag.
            case R.id.candle_time_1m:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(true);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showMin1Chart();
                break;
            case R.id.candle_time_5m:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(true);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showMin5Chart();
                break;
            case R.id.candle_time_15m:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(true);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showMin15Chart();
                break;
            case R.id.candle_time_30m:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(true);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showMin30Chart();
                break;
            case R.id.candle_time_1h:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(true);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showHour1Chart();
                break;
            case R.id.candle_time_4h:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(true);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showHour4Chart();
                break;
            case R.id.candle_time_12h:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(true);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showHour12Chart();
                break;
            case R.id.candle_time_1d:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(true);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(false);
                showDayChart();
                break;
            case R.id.candle_time_1w:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(true);
                KlineSettings.setKline1mon(false);
                showWeekChart();
                break;

            case R.id.candle_time_1mon:
                KlineSettings.setKlineFenshi(false);
                KlineSettings.setKline1m(false);
                KlineSettings.setKline5m(false);
                KlineSettings.setKline15m(false);
                KlineSettings.setKline30m(false);
                KlineSettings.setKline1h(false);
                KlineSettings.setKline4h(false);
                KlineSettings.setKline12h(false);
                KlineSettings.setKline1d(false);
                KlineSettings.setKline1w(false);
                KlineSettings.setKline1mon(true);
                showMonthChart();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Grays all eleven period buttons; each show method then highlights its own button.
     */
    private void resetPeriodColors() {
        fenText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime1m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime5m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime15m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime30m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime1h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime4h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime12h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime1d.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime1w.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        candleTime1Mon.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
    }

    /**
     * Period switch: the order matters because the response handler reads longPeriod and
     * chartTimeType when it runs, so they are set before loadKlines issues the request.
     */
    private void showMonthChart() {
        // A new period may have older pages even if the previous one ran out.
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        // Month is a long period, so no load-more and no live candle subscription follow.
        longPeriod = true;
        candlePeriod = Candle.Period.MONTH1;
        chartTimeType = DisplayType.oneMonth;
        // Not an append, so the first page is requested with an empty token and replaces the
        // adapter data.
        loadKlines(Candle.Period.MONTH1, false, null);
        resetPeriodColors();
        candleTime1Mon.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps as the month chart, for weekly candles.
     */
    private void showWeekChart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = true;
        candlePeriod = Candle.Period.WEEK1;
        chartTimeType = DisplayType.oneWeek;
        loadKlines(Candle.Period.WEEK1, false, null);
        resetPeriodColors();
        candleTime1w.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for daily candles, the shortest long period.
     */
    private void showDayChart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = true;
        candlePeriod = Candle.Period.DAY1;
        chartTimeType = DisplayType.oneDay;
        loadKlines(Candle.Period.DAY1, false, null);
        resetPeriodColors();
        candleTime1d.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * From 12 hours down, longPeriod is false, so the poller can page back and live candles are
     * subscribed after loading.
     */
    private void showHour12Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.HOUR12;
        chartTimeType = DisplayType.twelveHour;
        loadKlines(Candle.Period.HOUR12, false, null);
        resetPeriodColors();
        candleTime12h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for four-hour candles.
     */
    private void showHour4Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.HOUR4;
        chartTimeType = DisplayType.fourHour;
        loadKlines(Candle.Period.HOUR4, false, null);
        resetPeriodColors();
        candleTime4h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for one-hour candles.
     */
    private void showHour1Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.HOUR1;
        chartTimeType = DisplayType.oneHour;
        loadKlines(Candle.Period.HOUR1, false, null);
        resetPeriodColors();
        candleTime1h.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for 30-minute candles.
     */
    private void showMin30Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.MIN30;
        chartTimeType = DisplayType.thirtyMinute;
        loadKlines(Candle.Period.MIN30, false, null);
        resetPeriodColors();
        candleTime30m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for 15-minute candles, also the fallback in initChart.
     */
    private void showMin15Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.MIN15;
        chartTimeType = DisplayType.fifteenMinute;
        loadKlines(Candle.Period.MIN15, false, null);
        resetPeriodColors();
        candleTime15m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same steps for 5-minute candles.
     */
    private void showMin5Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.MIN5;
        chartTimeType = DisplayType.fiveMinute;
        loadKlines(Candle.Period.MIN5, false, null);
        resetPeriodColors();
        candleTime5m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Differs from showMin1Chart in drawing the main chart as a line and highlighting the
     * time-line button; the request is asynchronous, so calling hideSelectData after loadKlines
     * changes nothing.
     */
    private void showTimeLineChart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        longPeriod = false;
        candlePeriod = Candle.Period.MIN1;
        chartTimeType = DisplayType.oneMinute;
        loadKlines(Candle.Period.MIN1, false, null);
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(true);
        resetPeriodColors();
        fenText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * One-minute candles drawn as candles, with the 1m button highlighted.
     */
    private void showMin1Chart() {
        noMoreData = false;
        kLineChartView.justShowLoading();
        kLineChartView.hideSelectData();
        kLineChartView.setMainDrawLine(false);
        longPeriod = false;
        candlePeriod = Candle.Period.MIN1;
        chartTimeType = DisplayType.oneMinute;
        loadKlines(Candle.Period.MIN1, false, null);
        resetPeriodColors();
        candleTime1m.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Grays the three child buttons before one is highlighted.
     */
    private void resetChildIndicatorColors() {
        macdText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        kdjText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        rsiText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
    }


    /**
     * Code 4 means no child pane; the logo moves to the main pane because the sub pane is hidden.
     */
    private void showNoChildIndicator() {
        childIndicator = 4;
        kLineChartView.hideSelectData();
        kLineChartView.hideChildDraw();
        mainLogo.setVisibility(View.VISIBLE);
        subLogo.setVisibility(View.GONE);
        resetChildIndicatorColors();
    }

    /**
     * The child code is passed straight to setChildDraw, so codes 0, 1 and 2 double as the chart's
     * child drawing index.
     */
    private void showRsiChild() {
        childIndicator = 2;
        kLineChartView.hideSelectData();
        kLineChartView.setChildDraw(childIndicator);
        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        resetChildIndicatorColors();
        rsiText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same as RSI with code 1 and the KDJ button highlighted.
     */
    private void showKdjChild() {
        childIndicator = 1;
        kLineChartView.hideSelectData();
        kLineChartView.setChildDraw(childIndicator);
        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        resetChildIndicatorColors();
        kdjText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Same as RSI with code 0 and the MACD button highlighted.
     */
    private void showMacdChild() {
        childIndicator = 0;
        kLineChartView.hideSelectData();
        kLineChartView.setChildDraw(childIndicator);
        mainLogo.setVisibility(View.GONE);
        subLogo.setVisibility(View.VISIBLE);
        resetChildIndicatorColors();
        macdText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Grays the three main indicator buttons.
     */
    private void resetMainIndicatorColors() {
        maText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        emaText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
        bollText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray));
    }

    /**
     * Code 0 with Status.MA, matching the check in onClick that toggles it off.
     */
    private void showMaIndicator() {
        kLineChartView.hideSelectData();
        kLineChartView.changeMainDrawType(Status.MA);
        mainIndicator = 0;
        resetMainIndicatorColors();
        maText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Code 3 with Status.EMA.
     */
    private void showEmaIndicator() {
        kLineChartView.hideSelectData();
        kLineChartView.changeMainDrawType(Status.EMA);
        mainIndicator = 3;
        resetMainIndicatorColors();
        emaText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Code 1 with Status.BOLL.
     */
    private void showBollIndicator() {
        kLineChartView.hideSelectData();
        kLineChartView.changeMainDrawType(Status.BOLL);
        mainIndicator = 1;
        resetMainIndicatorColors();
        bollText.setTextColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue));
    }

    /**
     * Code 2 with Status.NONE; all three main buttons are left gray.
     */
    private void hideMainIndicator() {
        kLineChartView.hideSelectData();
        kLineChartView.changeMainDrawType(Status.NONE);
        mainIndicator = 2;
        resetMainIndicatorColors();
    }


    /**
     * Saves the hidden flag so the restore chain picks hideMainIndicator next time, then applies
     * it.
     */
    private void disableMainIndicator() {
        KlineSettings.setKlineMa(false);
        KlineSettings.setKlineEma(false);
        KlineSettings.setKlineBoll(false);
        KlineSettings.setKlineMainHide(true);
        hideMainIndicator();
    }

    /**
     * Saves the hidden child flag so the restore chain picks showNoChildIndicator, then applies
     * it.
     */
    private void disableChildIndicator() {
        KlineSettings.setKlineMacd(false);
        KlineSettings.setKlineKdj(false);
        KlineSettings.setKlineRsi(false);
        KlineSettings.setKlineSubHide(true);
        showNoChildIndicator();
    }


    /**
     * Stores the raw close for fiat conversion and shows it rounded to the quote scale.
     */
    private void setCurrentPrice(String close) {
        currentPrice = AppUtils.defaultZero(close);
        currentPriceTv.setText(AppUtils.formatDecimalPlaces(currentPrice,
                assetPair.getQuoteScale()));
    }

    /**
     * Converts the quote-currency price through FiatPriceManager; on a null result the label keeps
     * its previous text.
     */
    private void updateLegalPrice(String currentRate) {
        BigDecimal legalPrice =
                FiatPriceManager.INSTANCE.convertAmount(assetPair.getQuoteName(), currentRate);
        if (legalPrice != null) {
            PriceTextFormatter.setPriceText(legal, legalPrice);
        }
    }

    /**
     * Shared by onCreate, ticker updates and nothing else; each value goes through
     * AppUtils.defaultZero before use.
     */
    private void updateTicker(String dailyChangePercent,
                              String high, String low, String volume) {
        String changePercent = AppUtils.defaultZero(dailyChangePercent);
        String highPrice = AppUtils.defaultZero(high);
        String lowPrice = AppUtils.defaultZero(low);
        String vol24h = AppUtils.defaultZero(volume);

        // Uses currentPrice, so callers set the price before calling this.
        updateLegalPrice(currentPrice);

        // Parsing throws NumberFormatException on a non-numeric string.
        BigDecimal decimalChangePercent = new BigDecimal(changePercent);
        int trendColor;
        String sign;
        // Zero counts as a rise. Example: "-1.237" has signum -1, so the sign is "- "; ROUND_DOWN
        // to two places gives -1.23, abs gives 1.23, shown after "- ".
        if (decimalChangePercent.signum() >= 0) {
            trendColor = UiUtilsKt.pickTrendColor(true);
            sign = "+ ";
        } else {
            trendColor = UiUtilsKt.pickTrendColor(false);
            sign = "- ";
        }
        // Price and change share the trend color picked from the change sign.
        currentPriceTv.setTextColor(trendColor);
        changePercentTv.setTextColor(trendColor);
        changePercentTv.setText(getString(R.string.str_percentage, sign,
                decimalChangePercent.setScale(2, BigDecimal.ROUND_DOWN).abs().toPlainString()));

        highTv.setText(AppUtils.formatDecimalPlaces(highPrice, assetPair.getQuoteScale()));
        lowTv.setText(AppUtils.formatDecimalPlaces(lowPrice, assetPair.getQuoteScale()));
        // Volume always shows two decimals, unlike prices, which use the quote scale.
        vol24hTv.setText(AppUtils.formatDecimalPlaces(vol24h, 2));
    }

    /**
     * Clears the field after ending the stream so subscribeKline will open a new one.
     */
    private void cancelKlineSubscription() {
        if (klineSubscription != null) {
            klineSubscription.onFinish();
            klineSubscription = null;
        }
    }

    /**
     * Assigns the given font to the static bold face on Typefaces.
     */
    public void setNumberTypeface(Typeface tf) {
        Typefaces.boldTypeface = (tf);
    }

    /**
     * Assigns the given font to the static regular face on Typefaces.
     */
    public void setPriceTypeface(Typeface tf) {
        Typefaces.regularTypeface = (tf);
    }

    /**
     * Fetches one page of candles for a period; isAppend asks for the older page named by
     * pageToken, otherwise the first page that replaces the chart. May run on the UI thread or the
     * timer thread.
     */
    private void loadKlines(Candle.Period period, boolean isAppend, DataEntry entry) {
        // Without a token there is no older page to ask for; the spinner shown by the poller is
        // hidden on the UI thread and no request is sent.
        if (isAppend && TextUtils.isEmpty(pageToken)) {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
            );
            return;
        }

        // The live stream is ended before every request, including appends; the callbacks reopen
        // it for shorter periods.
        cancelKlineSubscription();
        // Recorded before the request so any older callback still in flight is recognised as
        // stale.
        requestPeriod = period;
        // Asks for 150 candles; a first page sends an empty token, an append sends the stored one.
        JaltanoApi.getInstance().fetchCandlesAsync(assetPair.getAssetPairUuid(), period, 150,
                isAppend ? pageToken : "", new ResultCallback<PageResult<List<Candle>>>() {
                    @Override
                    public void onSuccess(PageResult<List<Candle>> result) {
                        // Drops responses for a period that is no longer the latest request.
                        if (period != requestPeriod)
                            return;
                        // The token is kept before the finishing check, so the next append
                        // continues from this page.
                        pageToken = result.getPageToken();
                        if (!isFinishing()) {
                            // A new list each time, so renderKlines always receives only this
                            // response's candles.
                            klineEntities = new ArrayList<>();
                            for (Candle candleItem : result.getData()) {
                                KLineEntity klineEntity;
                                // Stale periods were dropped above, so longPeriod here matches the
                                // requested period; long periods get dotted date labels, shorter
                                // ones short date-time labels.
                                if (longPeriod) {
                                    klineEntity = new KLineEntity(adapter.getScale(),
                                            new BigDecimal(candleItem.getOpen()),
                                            new BigDecimal(candleItem.getHigh()),
                                            new BigDecimal(candleItem.getLow()),
                                            new BigDecimal(candleItem.getClose()),
                                            new BigDecimal(candleItem.getVolume()),
                                            UiUtilsKt.getDateFormatDot().format(candleItem.getTime()),
                                            candleItem.getTime(),
                                            UiUtilsKt.isLightTheme());
                                    klineEntities.add(klineEntity);
                                } else {
                                    klineEntity = new KLineEntity(adapter.getScale(),
                                            new BigDecimal(candleItem.getOpen()),
                                            new BigDecimal(candleItem.getHigh()),
                                            new BigDecimal(candleItem.getLow()),
                                            new BigDecimal(candleItem.getClose()),
                                            new BigDecimal(candleItem.getVolume()),
                                            UiUtilsKt.getShortDateTimeFormat().format(candleItem.getTime()),
                                            candleItem.getTime(),
                                            UiUtilsKt.isLightTheme());
                                    klineEntities.add(klineEntity);
                                }
                                // Each candle is logged at error level.
                                Log.e("candleItem", candleItem.toString());
                            }
                            // Sorted ascending by time so the adapter receives oldest to newest
                            // whatever order the response had.
                            Collections.sort(klineEntities, (o1, o2) -> {
                                return o1.getTime().compareTo(o2.getTime());
                            });
                            // Prepends the page for an append, otherwise replaces the chart data.
                            renderKlines(chartTimeType, isAppend);
                            // Live candles follow only shorter periods, reopening the stream
                            // closed before the request.
                            if (!longPeriod)
                                subscribeKline(period);
                        }
                    }

                    @Override
                    public void onFailure(JaltanoException error) {
                        error.printStackTrace();
                        // Stale or finishing cases do nothing further; otherwise the live stream
                        // is still reopened so the chart keeps updating after a failed fetch.
                        if (period != requestPeriod || isFinishing())
                            return;
                        if (!longPeriod)
                            subscribeKline(period);
                        // Hides the spinner and shows the error message on the UI thread.
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(KLineChartFullScreenActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Shows the list just built in klineEntities; an empty page marks the history as exhausted and
     * stops the poller until the next period switch.
     */
    private void renderKlines(DisplayType period, boolean isAppend) {
        if (ChartUtils.isEmpty(klineEntities)) {
            noMoreData = true;
            progressBar.setVisibility(View.GONE);
        } else {
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            // Append: the older page goes in through addHeaderData and
                            // adapter.calculate recomputes indicators with the saved parameters
                            // over the adapter's data.
                            if (isAppend) {
                                progressBar.setVisibility(View.GONE);
                                adapter.addHeaderData(klineEntities);
                                kLineChartView.hideLoading();
                                adapter.calculate(KlineSettings.getKlineMaI(),
                                        KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                                        KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(),
                                        KlineSettings.getKlineEmaIII(), KlineSettings.getKlineBollI(),
                                        KlineSettings.getKlineBollII(), KlineSettings.getKlineMacdI(),
                                        KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                                        KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(),
                                        KlineSettings.getKlineKdjIII(), KlineSettings.getKlineRsiI(),
                                        KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII());
                            } else {
                                // Fresh load: setNewData replaces the data, then
                                // DataHelper.calculate computes indicators on the new list with
                                // the same saved parameters.
                                adapter.setNewData(klineEntities);
                                kLineChartView.hideLoading();
                                com.github.fujianlian.klinechart.DataHelper.calculate(klineEntities, KlineSettings.getKlineMaI(),
                                        KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                                        KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(),
                                        KlineSettings.getKlineEmaIII(), KlineSettings.getKlineBollI(),
                                        KlineSettings.getKlineBollII(), KlineSettings.getKlineMacdI(),
                                        KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                                        KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(),
                                        KlineSettings.getKlineKdjIII(), KlineSettings.getKlineRsiI(),
                                        KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII());
                            }
                            // Redraw, animate and end the refresh state after either path.
                            adapter.notifyDataSetChanged();
                            kLineChartView.startAnimation();
                            kLineChartView.refreshEnd();
                            kLineChartView.computeScroll();
                        }
                    }
            );
        }
    }

    /**
     * Opens a candle stream for the pair and period only when none is open; updates are posted to
     * the UI thread.
     */
    public void subscribeKline(Candle.Period period) {
        if (klineSubscription == null) {
            klineSubscription = MarketSocketClient.getInstance(AppHolder.app).subscribeCandles(assetPair.getName(), 3, period,
                    new MarketSocketClient.SubscriptionCallback<List<CandlePatch>, CandlePatch>() {
                        // Snapshots are ignored; only incremental updates change the chart.
                        @Override
                        public void onSnapshot(List<CandlePatch> item) {

                        }

                        @Override
                        public void onUpdate(CandlePatch candlePatch) {
                            runOnUiThread(() -> applyUpdate(candlePatch));
                        }

                        @Override
                        public void onError(JaltanoException e) {
                            // Errors are only printed; the stream is reopened by the next
                            // loadKlines.
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Live ticker update: price first, since updateTicker reads currentPrice.
     */
    private void applyUpdate(TickerPatch tickerPatch) {
        setCurrentPrice(tickerPatch.getClose());
        updateTicker(tickerPatch.getDailyChangePercent(), tickerPatch.getHigh(), tickerPatch.getLow(),
                tickerPatch.getVolume());
    }

    /**
     * Builds an entity from a live candle with short date-time labels, as subscriptions are opened
     * only for shorter periods, and passes it with the display type and saved indicator parameters
     * to addOrUpdate.
     */
    private void applyUpdate(CandlePatch candleItem) {
        if (!isFinishing()) {
            KLineEntity klineEntity = new KLineEntity(adapter.getScale(),
                    new BigDecimal(candleItem.getOpen()),
                    new BigDecimal(candleItem.getHigh()),
                    new BigDecimal(candleItem.getLow()),
                    new BigDecimal(candleItem.getClose()),
                    new BigDecimal(candleItem.getVolume()),
                    UiUtilsKt.getShortDateTimeFormat().format(candleItem.getTime()),
                    candleItem.getTime(),
                    AppTheme.INSTANCE.isLightTheme());
            adapter.addOrUpdate(chartTimeType, klineEntity, KlineSettings.getKlineMaI(), KlineSettings.getKlineMaII(), KlineSettings.getKlineMaIII(),
                    KlineSettings.getKlineEmaI(), KlineSettings.getKlineEmaII(),
                    KlineSettings.getKlineEmaIII(), KlineSettings.getKlineBollI(),
                    KlineSettings.getKlineBollII(), KlineSettings.getKlineMacdI(),
                    KlineSettings.getKlineMacdII(), KlineSettings.getKlineMacdIII(),
                    KlineSettings.getKlineKdjI(), KlineSettings.getKlineKdjII(),
                    KlineSettings.getKlineKdjIII(), KlineSettings.getKlineRsiI(),
                    KlineSettings.getKlineRsiII(), KlineSettings.getKlineRsiIII());
        }
    }

    /**
     * Delegates every key to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recomputes the fiat label from the stored price when a rate-refresh broadcast arrives, since
     * rates can change without a new ticker.
     */
    private class AssetPriceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_asset_price_refresh".equals(intent.getAction())) {
                updateLegalPrice(currentPrice);
            }
        }
    }

    /**
     * Pairs with onStop: a cancelled Timer cannot be reused, so a new one is created and the
     * poller scheduled on it.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        timer = new Timer();
        scheduleRefreshTask();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Only adds instrumentation calls around the base onStart.
     */
    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
}
