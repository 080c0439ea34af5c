/*
 * Shows the market detail screen for one contract, built from an Instrument passed in the
 * launching intent and the matching symbol settings in SymbolCache. onCreate fills the header,
 * tabs, depth and trade panels once, onResume builds the candle chart model with every chart view
 * it needs, and onStart subscribes to live instrument pushes that are merged into the shared
 * instrument and redrawn through updateTicker until onStop. The contract spec line is loaded once
 * in the background, and toolbar buttons open the selector, order history, a shared screenshot or
 * a theme toggle.
 */
package com.jaltano.ui.market

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoFrameLayout
import com.danielstudio.lib.ditto.DittoLinearLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.github.fujianlian.klinechart.KLineChartView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.AppTheme
import com.jaltano.app.DomainHolder
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Spec
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.symbol.SymbolCache
import com.jaltano.ui.UnderLineTextLayout
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.contractshare.ShareScreenshotDialog
import com.jaltano.ui.index.contract.ContractMarketSelector
import com.jaltano.ui.order.AllOrdersActivity
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatPercentage
import com.jaltano.util.formatRounded
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatWithDigits
import com.jaltano.util.getTintedDrawable
import com.jaltano.util.getUnitLabel
import com.jaltano.util.hide
import com.jaltano.util.isDarkTheme
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setBackgroundByState
import com.jaltano.util.setGrayTintIfEnabled
import com.jaltano.util.toBigOrDefault
import com.jaltano.util.toObservableOnMain
import com.jaltano.view.DiyFontTextView
import com.wk.chart.ChartView
import one.big.R

class ContractMarketDetailActivity : BaseActivity() {
    /**
     * Read from the intent on first use; the cast to a non-null Instrument throws if the extra is
     * missing, so the activity must be started with it. The same object is later mutated in place
     * by live updates.
     */
    private val instrument by lazy { intent.getSerializableExtra("instrument") as Instrument }
    /**
     * getValue throws NoSuchElementException when the symbol is absent from SymbolCache, so the
     * cache must already hold this instrument's symbol before any view code touches it.
     */
    private val symbol by lazy { SymbolCache.symbolMap.getValue(instrument.symbol) }


    /**
     * Set in onStart and unsubscribed in onStop, so pushes only arrive while the activity is
     * started.
     */
    private var subscription: BFWSSubscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this::class.java.name)
        super.onCreate(savedInstanceState)
        // The content view must be set before setupToolbar and initHeader, since both look up
        // views by id.
        setContentView(R.layout.activity_contract_market_detail)
        setupToolbar()
        initHeader()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        val kLineView = findViewById<KLineChartView>(R.id.kLineChartView)
        val mainIndicatorLayout = findViewById<LinearLayout>(R.id.kLineChartLayout)
        val depthChartView = findViewById<ChartView>(R.id.depth_chart_view)

        val candleTime15m = findViewById<UnderLineTextLayout>(R.id.candle_time_15m)
        val candleTime1h = findViewById<UnderLineTextLayout>(R.id.candle_time_1h)
        val candleTime4h = findViewById<UnderLineTextLayout>(R.id.candle_time_4h)
        val candleTime1d = findViewById<UnderLineTextLayout>(R.id.candle_time_1d)
        val candleTimeMore = findViewById<FrameLayout>(R.id.candle_time_more_layout)
        val candleTimeMoreLayout = findViewById<LinearLayout>(R.id.candle_time_more_text_layout)

        val candleTimeDefineText = findViewById<UnderLineTextLayout>(R.id.candle_time_more)
        val candleMaText = findViewById<UnderLineTextLayout>(R.id.candle_depth_tv)
        // 设置指标
        val candleIndexText = findViewById<LinearLayout>(R.id.candle_time_index)
        val candleTimeFullScreen = findViewById<ImageView>(R.id.candle_time_full_screen)
        // 深度
        val depthTitle = findViewById<LinearLayout>(R.id.depth_title_view)
        // 进度条
        val loadingProgress = findViewById<ProgressBar>(R.id.pb_progress)

        val viewPop = findViewById<View>(R.id.viewPop)

        val imageView = findViewById<ImageView>(R.id.mainLogo)
        val imageViewVertical = findViewById<ImageView>(R.id.subLogo)

        val maText = findViewById<DittoTextView>(R.id.indexMATv)
        val emaText = findViewById<DittoTextView>(R.id.indexEMATv)
        val bollText = findViewById<DittoTextView>(R.id.indexBOLLTv)
        val macdText = findViewById<DittoTextView>(R.id.indexMACDTv)
        val kdjText = findViewById<DittoTextView>(R.id.indexKDJTv)
        val rsiText = findViewById<DittoTextView>(R.id.indexRSITv)


        // Passed to the chart model to write the price line; an empty price falls back to the
        // instrument's latestPrice, and both paths truncate to the symbol's price precision.
        val priceCallbackFunc:(newPrice:String)->Unit={
            if(TextUtils.isEmpty(it)){
                instrument.latestPrice.let {
                    findViewById<DiyFontTextView>(R.id.price_symbol_line).text=it.formatTruncated(symbol.pricePrecision,false)
                }
            }else{
                findViewById<DiyFontTextView>(R.id.price_symbol_line).text=it.formatTruncated(symbol.pricePrecision,false)
            }
        }

        // Built on every onResume with all chart, interval, indicator and logo views, so the chart
        // setup runs again each time the screen returns to the foreground.
        ContractKchartModel(
            this, kLineView, mainIndicatorLayout, depthChartView,
            symbol, candleTime15m, candleTime1h, candleTime4h, candleTime1d,
            candleTimeMore, candleTimeMoreLayout, candleTimeDefineText,
            candleMaText, candleIndexText, candleTimeFullScreen,
            depthTitle, loadingProgress,
            viewPop, imageView, imageViewVertical, maText, emaText, bollText, macdText, kdjText, rsiText,
            instrument, priceCallbackFunc)

        NBSAppInstrumentation.activityResumeEndIns()
    }

    /**
     * Ignores the requested theme and picks the dark or light style from isDarkTheme, which is
     * what lets recreate after a toggle switch styles.
     */
    override fun resolveTheme(theme: Int): Int {
        return if (isDarkTheme()) R.style.AppDarkTheme else R.style.AppLightTheme
    }

    private fun setupToolbar() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.back).setGrayTintIfEnabled(R.drawable.ic_back_arrow_left_white)
        findViewById<ImageView>(R.id.order_history).setGrayTintIfEnabled(R.drawable.ic_format_list_white)
        findViewById<ImageView>(R.id.shareIv).setGrayTintIfEnabled(R.drawable.ic_share_arrow_right)
        findViewById<ImageView>(R.id.selectorIv).setGrayTintIfEnabled(R.drawable.ic_menu_white)

        // Logos and the theme toggle icon use light variants only in LIGHT mode; any other mode
        // gets the dark set.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            findViewById<ImageView>(R.id.mainLogo).setBackgroundResource(R.drawable.ic_kline_logo_light)
            findViewById<ImageView>(R.id.subLogo).setBackgroundResource(R.drawable.ic_kline_logo_light)
            findViewById<ImageView>(R.id.kline_toggle).setImageResource(R.drawable.ic_kline_light)
        } else {
            findViewById<ImageView>(R.id.mainLogo).setBackgroundResource(R.drawable.ic_kline_logo)
            findViewById<ImageView>(R.id.subLogo).setBackgroundResource(R.drawable.ic_kline_logo)
            findViewById<ImageView>(R.id.kline_toggle).setImageResource(R.drawable.ic_kline_dark)
        }

        // Choosing the same symbol does nothing; a different one opens a fresh detail screen and
        // finishes this one, so they do not stack.
        findViewById<ImageView>(R.id.selectorIv).setOnClickListener {
            ContractMarketSelector(this, symbol.symbol) {
                if (it.symbol != symbol.symbol) {
                    ActivityNavigator.openContractMarketDetail(this, it)
                    finish()
                }
            }.show()
        }

        findViewById<ImageView>(R.id.order_history).setOnClickListener {
            // The order list for this contract only opens after the account security and login
            // check passes.
            AccountActions.checkSecurityAndLogin(this) {
                ActivityNavigator.openAllOrders(
                    this,
                    null,
                    AllOrdersActivity.OrderType.Contract,
                    symbol.symbol
                )
            }
        }

        //分享截图
        findViewById<ImageView>(R.id.shareIv).setOnClickListener {
            shareScreenshot()
        }


        // Share is hidden when isGooglePlayBuild reports true, though its listener stays attached.
        if(AppUtils.isGooglePlayBuild()){
            findViewById<ImageView>(R.id.shareIv).hide()
        }

        setupScrollListener()
        setupTabs()
        setupReadme()

        // Inverse contracts outside secondary contract mode label the buy and sell columns in the
        // settlement currency; otherwise the layout's default labels stay.
        if (symbol.isInverse && !AccountActions.isSecondaryContractMode()) {
            findViewById<TextView>(R.id.tv_buy_qty).text =
                getString(R.string.str_buy_amount) + "(" + symbol.settleCurrency + ")"
            findViewById<TextView>(R.id.tv_sell_qty).text =
                getString(R.string.str_sell_amount) + "(" + symbol.settleCurrency + ")"
        }

        // The depth and trade controllers get the containers, the symbol and the price precision,
        // and are created once per onCreate.
        ContractDepthController(
            this,
            findViewById(R.id.depth_chart_view),
            findViewById(R.id.buy_container),
            findViewById(R.id.sell_container),
            instrument.symbol,
            symbol.quoteCurrency,
            symbol.pricePrecision
        )

        ContractTradeController(
            this,
            findViewById(R.id.latest_trade_container), findViewById(R.id.latest_trade_trick),
            instrument.symbol,
            symbol.pricePrecision
        )

        findViewById<DittoTextView>(R.id.buy).setBackgroundByState(true)
        findViewById<DittoTextView>(R.id.sell).setBackgroundByState(false)
        findViewById<DittoTextView>(R.id.buy).setOnClickListener {
            ActivityNavigator.openContractPage(this, symbol, true)
        }
        findViewById<DittoTextView>(R.id.sell).setOnClickListener {
            ActivityNavigator.openContractPage(this, symbol, false)
        }

        // 设置日夜间模式
        findViewById<ImageView>(R.id.kline_toggle).setOnClickListener {
            AppTheme.manager.toggleTheme()
            recreate()
        }
    }

    private fun setupScrollListener() {
        // One Rect is reused for every scroll event to avoid allocating on each callback.
        val scrollRect = Rect()
        findViewById<RelativeLayout>(R.id.rlayout_tabs).viewTreeObserver.addOnScrollChangedListener {
            findViewById<RelativeLayout>(R.id.rlayout_tabs).getLocalVisibleRect(scrollRect)

            // getLocalVisibleRect gives a top of 0 while the tab row's top edge is not clipped;
            // once scrolling cuts into it the top grows above 0 and the divider line is shown.
            if (scrollRect.top == 0) {
                findViewById<View>(R.id.line_tab_top).visibility = View.GONE
            } else {
                findViewById<View>(R.id.line_tab_top).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each tab listener selects its own text and underline, clears the other two pairs, and shows
     * only its own panel; the depth chart view is hidden by all three.
     */
    private fun setupTabs() {
        findViewById<DittoTextView>(R.id.tab_price).setOnClickListener {
            findViewById<DittoTextView>(R.id.tab_price).isSelected = true
            findViewById<DittoFrameLayout>(R.id.tab_price_underline).isSelected = true

            findViewById<DittoTextView>(R.id.tab_depth).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_depth_underline).isSelected = false
            findViewById<DittoTextView>(R.id.tab_comment).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_comment_underline).isSelected = false

            findViewById<LinearLayout>(R.id.llayout_price).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llayout_depth).visibility = View.GONE
            findViewById<View>(R.id.llayout_spec).visibility = View.GONE
            findViewById<ChartView>(R.id.depth_chart_view).visibility = View.GONE
        }

        findViewById<DittoTextView>(R.id.tab_depth).setOnClickListener {
            findViewById<DittoTextView>(R.id.tab_price).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_price_underline).isSelected = false

            findViewById<DittoTextView>(R.id.tab_depth).isSelected = true
            findViewById<DittoFrameLayout>(R.id.tab_depth_underline).isSelected = true
            findViewById<DittoTextView>(R.id.tab_comment).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_comment_underline).isSelected = false

            findViewById<LinearLayout>(R.id.llayout_price).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llayout_depth).visibility = View.VISIBLE
            findViewById<View>(R.id.llayout_spec).visibility = View.GONE
            findViewById<ChartView>(R.id.depth_chart_view).visibility = View.GONE
        }
        findViewById<DittoTextView>(R.id.tab_comment).setOnClickListener {
            findViewById<DittoTextView>(R.id.tab_price).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_price_underline).isSelected = false

            findViewById<DittoTextView>(R.id.tab_depth).isSelected = false
            findViewById<DittoFrameLayout>(R.id.tab_depth_underline).isSelected = false
            findViewById<DittoTextView>(R.id.tab_comment).isSelected = true
            findViewById<DittoFrameLayout>(R.id.tab_comment_underline).isSelected = true

            findViewById<LinearLayout>(R.id.llayout_price).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llayout_depth).visibility = View.GONE
            findViewById<View>(R.id.llayout_spec).visibility = View.VISIBLE
            findViewById<ChartView>(R.id.depth_chart_view).visibility = View.GONE
        }

        // Triggers the price tab's listener so the price panel is the initial selection.
        findViewById<DittoTextView>(R.id.tab_price).callOnClick()
    }

    private fun setupReadme() {
        findViewById<TextView>(R.id.tv_readme).apply {
            // The readme link opens the contract spec page on the current host for this symbol,
            // with the saved app language as the lang query value.
            text = getString(R.string.contract_readme, instrument.symbol)
            setOnClickListener {
                val lang = LanguageUtils.getSavedLanguage(this@ContractMarketDetailActivity)
                ActivityNavigator.openWebUrl(
                    this@ContractMarketDetailActivity,
                    "https://" + DomainHolder.instance.currentHost + "/contract/data/spec-" + instrument.symbol + "?lang=" + lang
                )
            }
        }
    }

    /**
     * Fills the header from the intent's instrument before any live data arrives, then starts the
     * spec request.
     */
    private fun initHeader() {
        instrument.latestPrice.let {
            findViewById<DiyFontTextView>(R.id.price_symbol_line).text=it.formatWithDigits(symbol.pricePrecision)
        }
        updateTicker(instrument)
        loadSpec()
    }

    private fun updateTicker(instrument: Instrument) {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.contract_market_title, instrument.symbol)

        // A zero change counts as rising because the test is signum >= 0; for example "-0.5" gives
        // signum -1, so the red down triangle and falling colour are used.
        val rising = instrument.last24hPriceChange.toBigOrDefault().signum() >= 0

        findViewById<DiyFontTextView>(R.id.price_symbol_line).setTextColor(pickTrendColor(rising))
        findViewById<DiyFontTextView>(R.id.skip_price_line).apply {
            setTextColor(pickTrendColor(rising))
            text = instrument.last24hPriceChange.formatPercentage()
        }

        findViewById<ImageView>(R.id.image_view_triangle).apply {
            setImageDrawable(
                if (rising) R.drawable.ic_triangle_up_green.getTintedDrawable(
                    pickTrendColor(rising)
                )
                else R.drawable.ic_triangle_down_red.getTintedDrawable(pickTrendColor(rising))
            )
        }

        // Inverse contracts outside secondary contract mode show 24h turnover rounded to
        // valuePrecision; all other cases show 24h volume formatted as a contract amount.
        val value24h = if (symbol.isInverse && !AccountActions.isSecondaryContractMode()) {
            instrument.turnover24h.formatRounded(symbol.valuePrecision)
        } else {
            instrument.volume24h.formatContractAmount(symbol)
        }

        // The unit label is wrapped in a font tag with the theme's gray text colour, so only the
        // unit appears dimmed.
        findViewById<TextView>(R.id.text_vol_line).text =
            Html.fromHtml(value24h + " <font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray) + ">" + symbol.getUnitLabel(this) + "</font>")

        // Called on every ticker refresh, so the detail tab stays in step with live pushes.
        updateDetails(instrument)
    }

    private fun updateDetails(instrument: Instrument) {
        findViewById<TextView>(R.id.tv_symbol).text = instrument.symbol
        findViewById<TextView>(R.id.tv_latest_price).text =
            instrument.latestPrice.formatWithDigits(symbol.pricePrecision, false)
        findViewById<TextView>(R.id.tv_mark_price).text =
            instrument.markPrice.formatWithDigits(symbol.pricePrecision, false)
        findViewById<TextView>(R.id.tv_mark_price_limit).text =
            instrument.markPrice.formatWithDigits(symbol.pricePrecision, false)
        findViewById<TextView>(R.id.tv_index_price).text =
            instrument.indexPrice.formatWithDigits(symbol.pricePrecision, false)

        // This currency choice looks only at isInverse, unlike the value and open-interest choices
        // below, which also check secondary contract mode.
        val currency =
            if (symbol.isInverse) symbol.baseCurrency else symbol.quoteCurrency

        // Turnover is formatted with zero digits and shared by the detail and progress volume
        // fields.
        val turnover24h = instrument.turnover24h.formatWithDigits(0, false)
        findViewById<TextView>(R.id.detail_text_volume).text =
            Html.fromHtml(turnover24h + " <font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray) + ">" + currency + "</font>")
        findViewById<TextView>(R.id.progress_text_volume).text =
            Html.fromHtml(turnover24h + " <font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray) + ">" + currency + "</font>")
        // Same rule as the 24h value: inverse outside secondary mode shows open value rounded to
        // valuePrecision, otherwise open interest as a contract amount.
        val openInterest = if (symbol.isInverse && !AccountActions.isSecondaryContractMode()) {
            instrument.openValue.formatRounded(symbol.valuePrecision)
        } else {
            instrument.openInterest.formatContractAmount(symbol)
        }
        findViewById<TextView>(R.id.detail_text_oi).text =
            Html.fromHtml(openInterest + " <font color=" + AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray) + ">" + symbol.getUnitLabel(this) + "</font>")
        // This field is plain text, so the unit is not dimmed here.
        findViewById<TextView>(R.id.progress_text_oi).text = "$openInterest ${symbol.getUnitLabel(this)}"
    }

    /**
     * Fetches the spec through a blocking API call inside a Single and writes "1 unit =
     * xPerContract currency", where the currency is the quote currency for inverse contracts and
     * the base currency otherwise.
     */
    private fun loadSpec() {
        // Registered with addDisposable so the request lives in the activity's disposable set.
        addDisposable(
            io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<Spec> { emitter ->
                val spec: Spec = JaltanoConfig.getBaseFexApi().getSpec(instrument.symbol)
                // Skips emitting when the subscriber has already been disposed during the blocking
                // call.
                if (!emitter.isDisposed) {
                    emitter.onSuccess(spec)
                }
            }).toObservableOnMain()
                .subscribe(io.reactivex.functions.Consumer<Spec> { spec ->
                    findViewById<TextView>(R.id.tv_spec721).text = getString(
                        R.string.contract_24h_volume_unit,
                        "1"
                    ) + " = " + spec.xPerContract + " " + if (symbol.isInverse) symbol.quoteCurrency else symbol.baseCurrency
                }, io.reactivex.functions.Consumer<Throwable> { error ->
                    TokenExpiryHandler.handleTokenExpiry(error)
                })
        )
    }

    /**
     * Scrolls to the top and, after 500 ms, draws the visible content into a bitmap sized to the
     * header, tab row, an 8 dp gap, the tab layout and a watermark footer, then offers it in the
     * share dialog.
     */
    private fun shareScreenshot() {
        val scrollView = findViewById<ScrollView>(R.id.sv_scroll)
        // Scrolling to the top first means the content is drawn from its start; the delayed post
        // leaves time for the scroll and layout to settle before sizing.
        scrollView.scrollTo(0, 0)

        scrollView.postDelayed({
            val contentView = findViewById<RelativeLayout>(R.id.rl_market_content)
            val contentWidth = contentView.width

            // the watermark footer keeps a fixed aspect ratio relative to the width
            val footerHeight = (contentWidth / 5.5).toInt()

            val totalHeight = findViewById<RelativeLayout>(R.id.rl_share_header).height +
                              findViewById<RelativeLayout>(R.id.rlayout_tabs).height +
                              8.dpToPx() +
                              findViewById<DittoLinearLayout>(R.id.tab_layout).height +
                              footerHeight

            // Content below totalHeight is cut off, so the capture only reaches the sections
            // summed above plus the footer.
            val bitmap = Bitmap.createBitmap(contentWidth, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // The canvas is filled with the theme background first so transparent parts of the
            // views do not show as empty pixels in the image.
            canvas.drawColor(AppUtils.resolveThemeColor(this@ContractMarketDetailActivity, R.attr.b1_background))

            contentView.draw(canvas)

            val watermarkBitmap = NBSBitmapFactoryInstrumentation.decodeResource(scrollView.resources, R.drawable.ic_bigone_share_watermark)
            // The watermark is scaled into the bottom footerHeight strip across the full width,
            // e.g. rows 196 px above totalHeight down to totalHeight.
            val dstRect = Rect(0, totalHeight - footerHeight, contentWidth, totalHeight)
            canvas.drawBitmap(watermarkBitmap, null, dstRect, null)
            // Recycled right after drawing because its pixels are already copied into the share
            // bitmap.
            watermarkBitmap.recycle()

            ShareScreenshotDialog(this@ContractMarketDetailActivity, bitmap).show()
        }, 500)
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        // Snapshot and incremental update both go through refresh, which merges the pushed data
        // into the activity's instrument and redraws the ticker and details from the merged
        // object.
        subscription = BFWS.getInstance(AppHolder.app).instrument(instrument.symbol, object : BFWSDataListener<Instrument, Instrument> {
            override fun snapshot(snapshot: Instrument) {
                handleSnapshot(snapshot)
            }

            override fun update(update: Instrument) {
                handleUpdate(update)
            }

            private fun handleSnapshot(snapshot: Instrument) {
                refresh(snapshot)
            }

            private fun handleUpdate(update: Instrument) {
                refresh(update)
            }

            private fun refresh(instrument: Instrument) {
                // Merging into the shared instrument, not replacing it, keeps fields a partial
                // update leaves out at their last known values.
                this@ContractMarketDetailActivity.instrument.update(instrument)
                updateTicker(this@ContractMarketDetailActivity.instrument)
            }
        })
        NBSAppInstrumentation.activityStartEndIns()
    }


    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        // Paired with the subscribe in onStart; a new subscription is made on each start, so the
        // previous one must be released here.
        subscription?.unsubscribe()
        super.onStop()
    }

    /**
     * Only delegates to the base class; key handling is unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only adds instrumentation around the base restart; live data resumes through onStart.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }
}
