/*
 * Shows a full-screen candlestick chart for one contract symbol under a live ticker header. The
 * symbol and a launch-time instrument come from the intent. onCreate fills the title and price,
 * then hands the chart, indicator toggles, interval buttons and logos to ContractKchartFullModel,
 * whose callback rewrites the price label. Between onStart and onStop a BFWS instrument
 * subscription feeds each snapshot and update into renderInstrument. That method recolours the
 * price and fills the change, 24h high and low, volume and fiat valuation. The subscription is
 * kept in a field so onStop can cancel the one opened by onStart.
 */
package com.jaltano.ui.market

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.fujianlian.klinechart.KLineChartView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.AppTheme
import com.jaltano.app.FiatPriceManager
import com.jaltano.app.setPriceText
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Symbol
import com.jaltano.util.formatTruncated
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.pickTrendColor
import com.jaltano.util.tintDrawable
import com.jaltano.view.DiyFontTextView
import one.big.R
import java.math.BigDecimal
import org.jetbrains.anko.textColor
import com.jaltano.util.getTintedDrawable

class ContractKchartFullScreenActivity : BaseActivity() {

    /**
     * Read from the intent on first access; the cast to a non-null Symbol throws if the extra is
     * absent or of another type.
     */
    private val symbol: Symbol by lazy {
        intent.getSerializableExtra("symbol") as Symbol
    }

    /**
     * Launch-time instrument, used for the first price text and as the fallback when the chart
     * callback passes an empty price. Live data reaches renderInstrument as a parameter and never
     * replaces this value.
     */
    private val instrument: Instrument by lazy {
        intent.getSerializableExtra("instrument") as Instrument
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contract_kchart_full_screen)
        // Both chart areas get the same logo, picked from the same theme check that resolveTheme
        // uses.
        if(AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT){
            findViewById<ImageView>(R.id.mainLogo).setBackgroundResource(R.drawable.ic_kline_logo_light)
            findViewById<ImageView>(R.id.subLogo).setBackgroundResource(R.drawable.ic_kline_logo_light)
        }else{
            findViewById<ImageView>(R.id.mainLogo).setBackgroundResource(R.drawable.ic_kline_logo)
            findViewById<ImageView>(R.id.subLogo).setBackgroundResource(R.drawable.ic_kline_logo)
        }

        findViewById<TextView>(R.id.tv_market_title).text =
            getString(R.string.contract_market_title, symbol.symbol)

        // Price is truncated to the symbol's pricePrecision digits, like every price label on this
        // screen.
        findViewById<DiyFontTextView>(R.id.current_price).text = instrument.latestPrice.formatTruncated(symbol.pricePrecision, false)

        // The close icon is tinted one fixed grey whatever the theme is.
        findViewById<ImageView>(R.id.close).run {
            setImageDrawable(
                R.drawable.ic_close_normal.getTintedDrawable(
                    Color.parseColor("#e6e7e8"),
                    true)
            )

            setOnClickListener { onCloseClicked(it) }
        }

        val modelView = findViewById<KLineChartView>(R.id.fullkLineChartView)
        // The model is not stored in a field. The trailing lambda receives a price string from it
        // and writes that string to the header.
        ContractKchartFullModel(
            this,
            modelView,
            symbol,
            findViewById(R.id.maText),
            findViewById(R.id.emaText),
            findViewById(R.id.bollText),
            findViewById(R.id.mainHide),
            findViewById(R.id.macdText),
            findViewById(R.id.kdjText),
            findViewById(R.id.rsiText),
            findViewById(R.id.subHide),
            findViewById(R.id.fenText),
            findViewById(R.id.candle_time_1m),
            findViewById(R.id.candle_time_5m),
            findViewById(R.id.candle_time_15m),
            findViewById(R.id.candle_time_30m),
            findViewById(R.id.candle_time_1h),
            findViewById(R.id.candle_time_4h),
            findViewById(R.id.candle_time_12h),
            findViewById(R.id.candle_time_1d),
            findViewById(R.id.pb_progress),
            findViewById(R.id.mainLogo),
            findViewById(R.id.subLogo)
        ) {
            // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
            // launch-time price.
            if (!TextUtils.isEmpty(it)) {
                findViewById<DiyFontTextView>(R.id.current_price).text = it.formatTruncated(symbol.pricePrecision, false)
            } else {
                findViewById<DiyFontTextView>(R.id.current_price).text = instrument.latestPrice.formatTruncated(symbol.pricePrecision, false)
            }
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    /**
     * The style comes from the app-wide theme setting, and defaultTheme is ignored.
     */
    override fun resolveTheme(defaultTheme: Int): Int {
        return if (AppTheme.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            R.style.AppLightTheme
        } else {
            R.style.AppDarkTheme
        }
    }

    /**
     * Null until the first onStart; it is reassigned on every start.
     */
    private var subscription: BFWSSubscription? = null

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        // 显示数据为空
        findViewById<DiyFontTextView>(R.id.current_price).text = ""
        findViewById<DiyFontTextView>(R.id.tv_price_change).text = ""
        findViewById<DiyFontTextView>(R.id.tv_24h_high).text = ""
        findViewById<DiyFontTextView>(R.id.tv_24h_low).text = ""
        findViewById<DiyFontTextView>(R.id.tv_volume).text = ""
        findViewById<DiyFontTextView>(R.id.legal).text = ""
        // 订阅最新合约信息
        subscription = BFWS.getInstance(AppHolder.getApp()).instrument(symbol.symbol,
            object : BFWSDataListener<Instrument, Instrument> {
                override fun snapshot(snapshot: Instrument) {
                    renderInstrument(snapshot)
                }

                override fun update(update: Instrument) {
                    renderInstrument(update)
                }
            })
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        // Pairs with the subscribe in onStart, so no instrument data arrives while the activity is
        // stopped.
        subscription?.unsubscribe()
        super.onStop()
    }

    private fun renderInstrument(instrument: Instrument) {
        // A change of zero counts as up, so a flat day shows "+ 0.00%" in the up colour.
        // BigDecimal throws if the change string is not a decimal number.
        var isUp = BigDecimal(instrument.last24hPriceChange).signum() >= 0

        // 最新成交价
        findViewById<DiyFontTextView>(R.id.current_price).run {
            this.textColor = pickTrendColor(isUp)
        }

        // 涨跌幅
        findViewById<DiyFontTextView>(R.id.tv_price_change).run {
            isSelected = isUp
            // The sign comes from isUp and the digits from abs(), so a minus is never printed
            // twice. For example, "-0.01234" gives "- ", then ×100 = -1.234, then abs 1.234,
            // formatted to two places, then "%".
            text = StringBuilder().apply {
                append(
                    if (isUp) "+ "
                    else "- "
                )
                append(
                    BigDecimal(instrument.last24hPriceChange)
                        .multiply(BigDecimal("100"))
                        .abs()
                        .formatTruncatedDecimal(2, false)
                )
                append('%')
            }.toString()

            this.textColor = pickTrendColor(isUp)
        }

        // 24h最高
        findViewById<DiyFontTextView>(R.id.tv_24h_high).text = instrument.last24hMaxPrice.formatTruncated(symbol.pricePrecision, false)

        // 24h最低
        findViewById<DiyFontTextView>(R.id.tv_24h_low).text = instrument.last24hMinPrice.formatTruncated(symbol.pricePrecision, false)

        // 24h成交量
        findViewById<DiyFontTextView>(R.id.tv_volume).text = instrument.volume24h

        // 法币估值
        var (quoteCurrency, valuation) =
            if (symbol.quoteCurrency == "USD") {
                Pair(
                    "USDT",
                    BigDecimal(instrument.latestPrice).divide(
                        BigDecimal(instrument.usdtPrice),
                        2,
                        BigDecimal.ROUND_DOWN
                    )
                )
            } else {
                Pair(
                    symbol.quoteCurrency,
                    BigDecimal(instrument.latestPrice)
                )
            }

        // When no conversion is available this returns null, and the branch below blanks the label
        // rather than leaving an old value in it.
        val fiatPrice = FiatPriceManager.convertDecimal(quoteCurrency, valuation, reserveZero = false, refreshPrice = false)
        if (fiatPrice != null) {
            setPriceText(
                findViewById<DiyFontTextView>(R.id.legal),
                fiatPrice
            )
        } else {
            findViewById<DiyFontTextView>(R.id.legal).text = ""
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

}
