/*
 * Edits the two exit triggers, stop and loss, of one open contract position, and shows a live
 * profit estimate for each price the user types. The Market and Limit tabs share one set of views,
 * and the tab field selects which inputs are read, prefilled and sent. onCreate loads the symbol,
 * instrument, position and saved settings from intent extras, initViews wires the listeners and
 * then clicks the saved tab, and onResume keeps the price labels fed from a socket subscription.
 * Each price edit flows through schedulePreview, which waits 650 ms on a per-section Handler and
 * then runs requestStopProfit on the io scheduler; applyProfitInfo handles the result on the main
 * thread and drops it if it is stale. Confirm runs submit, which validates the inputs, calls
 * changeStopLoss behind a loading dialog, then shows a result message and finishes, with API
 * errors mapped in showApiError.
 */
package com.jaltano.ui.index.contract

import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.basefex.BFWS
import com.jaltano.basefex.BFWSDataListener
import com.jaltano.basefex.BFWSSubscription
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.ChangeStopLossResult
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.basefex.Profit
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.AppUtils
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.bfStrip
import com.jaltano.util.formatRounded
import com.jaltano.util.formatTruncated
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import one.big.R
import org.jetbrains.anko.textResource

/**
 * The stop and loss sections mirror each other, and each has its own Handler, Disposable and set
 * of views, so activity in one section never cancels the other.
 */
class ContractStopLossActivity : BaseActivity() {

    /**
     * The selected tab's name is sent to changeStopLoss as the order type, and submit compares it
     * with profit.stopType.
     */
    private enum class TabType { MARKET, LIMIT }

    /**
     * All four lateinit fields are assigned in onCreate before initViews reads them; instrument is
     * later replaced by every socket push.
     */
    private lateinit var symbol: Symbol
    private lateinit var instrument: Instrument
    private lateinit var position: Position
    /**
     * Holds the saved settings for the position; the tab handlers read it to prefill the switches,
     * trigger modes and prices.
     */
    private lateinit var profit: Profit
    /**
     * Created in onResume and unsubscribed in onPause, so price updates arrive only while the
     * screen is in the foreground; onResume overwrites it each time.
     */
    private var subscription: BFWSSubscription? = null
    /**
     * tab stays null until the first tab click in initViews. Every method that asserts
     * it non-null must run after that click.
     */
    private var tab: TabType? = null
    /**
     * Holds the latest stop estimate request; it is disposed before a new one starts and in
     * cancelPendingRequests, so an older response cannot be delivered.
     */
    private var stopDisposable: Disposable? = null
    private var lossDisposable: Disposable? = null
    /**
     * Created on the thread that constructs the activity, so the delayed requests run on the main
     * thread; each Handler holds at most one pending preview for its own section.
     */
    private val stopHandler = Handler()
    private val lossHandler = Handler()

    /**
     * All four extras must be present and of the right type, because the unchecked casts below
     * throw otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contract_stop_loss)
        symbol = intent.getSerializableExtra("symbol") as Symbol
        instrument = intent.getSerializableExtra("instrument") as Instrument
        position = intent.getSerializableExtra("position") as Position
        profit = intent.getSerializableExtra("profit") as Profit
        initViews()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        // Snapshot and update both go to updatePrices, so the first full value and later changes
        // refresh the labels the same way.
        subscription = BFWS.getInstance(application).instrument(symbol.symbol, object : BFWSDataListener<Instrument, Instrument> {
            override fun update(update: Instrument) {
                updatePrices(update)
            }

            override fun snapshot(snapshot: Instrument) {
                updatePrices(snapshot)
            }
        })
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onPause() {
        // Stops socket delivery while paused; pending previews are kept and are only cancelled in
        // onDestroy or on a tab switch.
        subscription?.unsubscribe()
        super.onPause()
    }

    override fun onDestroy() {
        // Removes the debounce callbacks and disposes the estimate requests so no result reaches
        // views after the activity is gone.
        cancelPendingRequests()
        super.onDestroy()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.toolbarButton).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(R.id.toolbarButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.center_text).text = getString(R.string.contract_market_title, symbol.symbol)
        findViewById<DittoTextView>(R.id.tvDirection).apply {
            // The sign of the position size picks the direction: "3" gives long, while "0" or "-3"
            // gives short; showApiError uses the same test.
            val positive = BigDecimal(position.size) > BigDecimal.ZERO
            isSelected = positive
            textResource = if (positive) R.string.contract_trade_position_long_str else R.string.contract_trade_position_short_str
        }
        // The entry price is truncated to pricePrecision, while the live prices below are rounded.
        findViewById<TextView>(R.id.tvOpenPrice).text = position.entryPrice.formatTruncated(symbol.pricePrecision, false)

        val symbol = this.symbol
        // Shows the prices carried in the intent until the socket delivers its first snapshot.
        applyInstrumentPrices(instrument)

        findViewById<TextView>(R.id.marketTabTv).setOnClickListener { onMarketTabClicked(it) }
        findViewById<TextView>(R.id.limitTabTv).setOnClickListener { onLimitTabClicked(it) }

        findViewById<Switch>(R.id.swStopPrice).setOnCheckedChangeListener { _, isChecked ->
            onStopSwitchChanged(isChecked)
        }
        // A text change refreshes the tip, the estimate and Confirm; a change of trigger mode only
        // rewrites the tip, because the estimate request does not send the mode.
        findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).apply {
            textChangeListener = { schedulePreview("STOP"); updateConfirmEnabled() }
            modeChangeListener = { updatePreviewText("STOP") }
            scale = symbol.pricePrecision
            setUnit(symbol.quoteCurrency)
            setHint(getString(R.string.contract_trade_trigger_price_str))
        }
        // The limit input has no trigger mode, so it only has a text listener; priceStep is passed
        // to it as minValue.
        findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).apply {
            textChangeListener = { schedulePreview("STOP"); updateConfirmEnabled() }
            scale = symbol.pricePrecision
            minValue = BigDecimal(symbol.priceStep)
            setUnit(symbol.quoteCurrency)
            setHint(getString(R.string.str_price))
        }

        findViewById<Switch>(R.id.swLossPrice).setOnCheckedChangeListener { _, isChecked ->
            onLossSwitchChanged(isChecked)
        }
        findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).apply {
            textChangeListener = { schedulePreview("LOSS"); updateConfirmEnabled() }
            modeChangeListener = { updatePreviewText("LOSS") }
            scale = symbol.pricePrecision
            setUnit(symbol.quoteCurrency)
            setHint(getString(R.string.contract_trade_trigger_price_str))
        }
        findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).apply {
            textChangeListener = { schedulePreview("LOSS"); updateConfirmEnabled() }
            scale = symbol.pricePrecision
            minValue = BigDecimal(symbol.priceStep)
            setUnit(symbol.quoteCurrency)
            setHint(getString(R.string.str_price))
        }

        findViewById<ImageView>(R.id.ivGapProtect).setOnClickListener { onGapProtectHelpClicked(it) }
        // The warning text depends on the cached setting and is chosen once, when the screen is
        // built.
        findViewById<DittoTextView>(R.id.stopLossWarningTv).textResource =
            if (AppSettingsCache.instance.isShowProfitLossWarning) R.string.contract_stop_loss_price_warning_two
            else R.string.contract_stop_loss_price_warning
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener { onConfirmClicked(it) }

        // The programmatic click sets tab and prefills the fields, so the listeners above must
        // already be attached; any stopType other than "MARKET" opens the Limit tab.
        if (profit.stopType == "MARKET") {
            findViewById<TextView>(R.id.marketTabTv).callOnClick()
        } else {
            findViewById<TextView>(R.id.limitTabTv).callOnClick()
        }

        // Switch listeners fire only when the checked state changes, so the sections are synced
        // here in case a switch kept its default state during prefill.
        setStopSectionEnabled(findViewById<Switch>(R.id.swStopPrice).isChecked)
        setLossSectionEnabled(findViewById<Switch>(R.id.swLossPrice).isChecked)
    }

    /**
     * Stores the newest instrument so later tip text compares against current prices; tips already
     * on screen are not recomputed.
     */
    private fun updatePrices(instrument: Instrument) {
        this.instrument = instrument
        applyInstrumentPrices(instrument)
    }

    private fun applyInstrumentPrices(instrument: Instrument) {
        findViewById<TextView>(R.id.tvLastPrice).text = instrument.latestPrice.formatRounded(symbol.pricePrecision, false)
        findViewById<TextView>(R.id.tvIndexPrice).text = instrument.indexPrice.formatRounded(symbol.pricePrecision, false)
        findViewById<TextView>(R.id.tvMarkPrice).text = instrument.markPrice.formatRounded(symbol.pricePrecision, false)
    }

    /**
     * Called on every keystroke in either input of a section; updates the tip at once and sends
     * the estimate request only after input pauses.
     */
    private fun schedulePreview(type: String) {
        updatePreviewText(type)
        val currentTab = tab!!
        // On the Market tab the trigger price is estimated, and on the Limit tab the limit price
        // is; an unknown type throws.
        val value = when (type) {
            "STOP" -> when (currentTab) {
                TabType.MARKET -> findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).inputValue
                TabType.LIMIT -> findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).inputValue
            }
            "LOSS" -> when (currentTab) {
                TabType.MARKET -> findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).inputValue
                TabType.LIMIT -> findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).inputValue
            }
            else -> throw RuntimeException()
        }
        // A blank or non-positive value clears the profit label and skips the request, e.g. "0" or
        // "" shows nothing.
        if (value.isBlank() || BigDecimal(value) <= BigDecimal.ZERO) {
            when (type) {
                "STOP" -> findViewById<TextView>(R.id.tvStopProfit).text = ""
                "LOSS" -> findViewById<TextView>(R.id.tvLossProfit).text = ""
            }
            return
        } else {
            // Shows a placeholder until the delayed estimate arrives and overwrites it.
            when (type) {
                "STOP" -> findViewById<TextView>(R.id.tvStopProfit).text = "- -"
                "LOSS" -> findViewById<TextView>(R.id.tvLossProfit).text = "- -"
            }
        }
        // Debounce the profit estimate request while the price is being typed
        when (type) {
            "STOP" -> {
                // Example: typing "101" and then "1015" within 650 ms removes the first callback,
                // so only "1015" is requested.
                stopHandler.removeCallbacksAndMessages(null)
                stopHandler.postDelayed({ startProfitRequest(type, currentTab, value) }, 650)
            }
            "LOSS" -> {
                lossHandler.removeCallbacksAndMessages(null)
                lossHandler.postDelayed({ requestLossProfit(type, currentTab, value) }, 650)
            }
            else -> throw RuntimeException()
        }
    }

    /**
     * Disposes the previous stop request before starting a new one; lossPrice stays null and is
     * sent as "0".
     */
    private fun startProfitRequest(type: String, tab: TabType, value: String) {
        stopDisposable?.dispose()
        stopDisposable = requestStopProfit(ProfitInfo(type = type, tabType = tab, stopPrice = value))
    }

    /**
     * Same as the stop path for the loss section; here stopPrice is null and is sent as "0".
     */
    private fun requestLossProfit(type: String, tab: TabType, value: String) {
        lossDisposable?.dispose()
        lossDisposable = requestStopProfit(ProfitInfo(type = type, tabType = tab, lossPrice = value))
    }

    /**
     * Always reads the trigger input and its mode, even on the Limit tab; only "STOP" and "LOSS"
     * reach the branches that build or clear the tip.
     */
    private fun updatePreviewText(type: String) {
        val (value, txValue) = when (type) {
            "STOP" -> findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).run { inputValue to mMode.name }
            "LOSS" -> findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).run { inputValue to mMode.name }
            else -> "" to ""
        }
        if (value.isNotBlank() && BigDecimal(value) > BigDecimal.ZERO) {
            // The reference price follows the trigger mode, e.g. mode MARK_PRICE with value
            // "30000" and mark price "29500" gives the rising direction text.
            val (tx, direction) = when (txValue) {
                ContractStopLossTriggerInputView.PriceType.MARKET_PRICE.name -> {
                    getString(R.string.contract_market_price_str) to getPriceDirectionText(value, instrument.latestPrice)
                }
                ContractStopLossTriggerInputView.PriceType.MARK_PRICE.name -> {
                    getString(R.string.contract_mark_price) to getPriceDirectionText(value, instrument.markPrice)
                }
                ContractStopLossTriggerInputView.PriceType.INDEX_PRICE.name -> {
                    getString(R.string.contract_index_price) to getPriceDirectionText(value, instrument.indexPrice)
                }
                else -> throw RuntimeException()
            }
            val (tipView, hiddenTipView) = when (type) {
                "STOP" -> findViewById<TextView>(R.id.tvStopTip) to findViewById<TextView>(R.id.tvStopTipHide)
                "LOSS" -> findViewById<TextView>(R.id.tvLossTip) to findViewById<TextView>(R.id.tvLossTipHide)
                else -> throw RuntimeException()
            }
            // The format takes the price label, the direction and the typed value, and the tab
            // decides which wording is used.
            val format = when (tab!!) {
                TabType.MARKET -> R.string.contract_stop_loss_price_tip
                TabType.LIMIT -> R.string.contract_stop_loss_limit_price_tip
            }
            val info = getString(format, tx, direction, value)
            val spannableString = SpannableString(info)
            // Colors the first occurrence of the typed value in the formatted text.
            val startIndex = info.indexOf(value)
            val themeColor = AppUtils.resolveThemeColor(this, R.attr.b1_blue)
            val colorSpan = ForegroundColorSpan(themeColor)
            spannableString.setSpan(colorSpan, startIndex, startIndex + value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tipView.text = spannableString
            tipView.visibility = View.VISIBLE
            // The hidden-layout tip view is made visible together with the main tip.
            hiddenTipView.visibility = View.VISIBLE
        } else {
            val (tipView, hiddenTipView) = when (type) {
                "STOP" -> findViewById<TextView>(R.id.tvStopTip) to findViewById<TextView>(R.id.tvStopTipHide)
                "LOSS" -> findViewById<TextView>(R.id.tvLossTip) to findViewById<TextView>(R.id.tvLossTipHide)
                else -> throw RuntimeException()
            }
            // With no positive value the tip is emptied and both tip views collapse.
            tipView.text = ""
            tipView.visibility = View.GONE
            hiddenTipView.visibility = View.GONE
        }
    }

    /**
     * The parameter receives whichever reference price the mode chose; a value equal to it counts
     * as rising, e.g. "100" against "100" gives the up text.
     */
    private fun getPriceDirectionText(value: String, indexPrice: String): String {
        val showRise = BigDecimal(value) >= BigDecimal(indexPrice)
        return getString(if (showRise) R.string.contract_stop_loss_price_up else R.string.contract_stop_loss_price_down)
    }

    /**
     * Makes a blocking API call on the io scheduler, with both prices defaulting to "0";
     * firstElement ends the stream after the single emission. The caller keeps the returned
     * Disposable.
     */
    private fun requestStopProfit(info: ProfitInfo): Disposable =
        Observable.create<ProfitInfo> { subscriber ->
            val stopProfit = JaltanoConfig.getBaseFexApi()
                .getStopLossProfit(symbol.symbol, info.stopPrice ?: "0", info.lossPrice ?: "0")
            // The results are written into the same ProfitInfo, so the request values and the
            // response travel together to applyProfitInfo.
            info.stopProfit = stopProfit.stopProfit
            info.lossProfit = stopProfit.lossProfit
            // This request may already be disposed because a newer one replaced it, and then the
            // result is not emitted.
            if (!subscriber.isDisposed) {
                subscriber.onNext(info)
            }
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                applyProfitInfo(data)
            }, { e ->
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    // Token-expiry errors are handled first; any other failure shows a toast, and
                    // the label keeps its "- -" placeholder.
                    ErrorToaster.showError(e, this, null)
                }
            })

    /**
     * Carries the request inputs plus outputs that are filled in on the io thread; type and
     * tabType let applyProfitInfo match a response to the current screen.
     */
    private data class ProfitInfo(
        val type: String,
        val tabType: TabType,
        val stopPrice: String? = null,
        val lossPrice: String? = null,
        var stopProfit: String? = null,
        var lossProfit: String? = null
    )

    private fun applyProfitInfo(data: ProfitInfo) {
        // Ignore results for a tab that is no longer shown or for a price that has since changed
        if (data.tabType != tab) return
        // The comparison is an exact string match with the current field, so "100" and "100.0"
        // count as different, and that result is dropped.
        if (data.type == "STOP" && data.stopPrice == when (tab!!) {
                TabType.MARKET -> findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).inputValue
                TabType.LIMIT -> findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).inputValue
            }) {

            // The response must carry stopProfit, since the non-null assertion throws otherwise.
            val profit = data.stopProfit!!
            val dValue = BigDecimal(profit)
            // Zero or positive shows the stop label and negative shows the loss label, with the
            // amount always shown as an absolute value.
            val prefix = if (dValue >= BigDecimal.ZERO) {
                getString(R.string.contract_stop_loss_price_stop)
            } else {
                getString(R.string.contract_stop_loss_price_loss)
            }
            val hdColor = AppUtils.resolveThemeColor(this, R.attr.b1_blue)
            // USDT amounts keep 2 decimals and others keep 8, rounded down, e.g. -12.3456 USDT
            // shows the loss label with "12.34 USDT".
            findViewById<TextView>(R.id.tvStopProfit).text =
                Html.fromHtml("$prefix <font color=${hdColor}>${dValue.abs().setScale(when (symbol.settleCurrency) {
                    "USDT" -> 2
                    else -> 8
                }, RoundingMode.DOWN).toPlainString()} ${symbol.settleCurrency}</font>")
        }
        // Same matching as the stop case, with the current loss field.
        if (data.type == "LOSS" && data.lossPrice == when (tab!!) {
                TabType.MARKET -> findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).inputValue
                TabType.LIMIT -> findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).inputValue
            }) {

            val profit = data.lossProfit!!

            val dValue = BigDecimal(profit)
            // The labels are the reverse of the stop section: a zero or positive lossProfit shows
            // the loss label, e.g. 5.129 USDT shows the loss label with "5.12 USDT".
            val prefix = if (dValue >= BigDecimal.ZERO) {
                getString(R.string.contract_stop_loss_price_loss)
            } else {
                getString(R.string.contract_stop_loss_price_stop)
            }
            val hdColor = AppUtils.resolveThemeColor(this, R.attr.b1_blue)
            findViewById<TextView>(R.id.tvLossProfit).text =
                Html.fromHtml("$prefix <font color=${hdColor}>${dValue.abs().setScale(when (symbol.settleCurrency) {
                    "USDT" -> 2
                    else -> 8
                }, RoundingMode.DOWN).toPlainString()} ${symbol.settleCurrency}</font>")
        }
    }

    /**
     * Empties only the main tip and profit texts; the hidden copies and the tip visibility are
     * left unchanged.
     */
    private fun clearPreviewTexts() {
        findViewById<TextView>(R.id.tvStopTip).text = ""
        findViewById<TextView>(R.id.tvStopProfit).text = ""
        findViewById<TextView>(R.id.tvLossTip).text = ""
        findViewById<TextView>(R.id.tvLossProfit).text = ""
    }

    /**
     * Confirm is enabled when every switched-on section has its trigger price filled in, plus its
     * limit price on the LIMIT tab. Switched-off sections never block it, so with both switches
     * off Confirm stays enabled. This checks only for blank input; non-positive values are
     * rejected in submit.
     */
    private fun updateConfirmEnabled() {
        findViewById<TextView>(R.id.tvConfirm).also { confirm ->
            confirm.isEnabled = when (tab!!) {
                TabType.MARKET -> {
                    (!findViewById<Switch>(R.id.swStopPrice).isChecked ||
                            (findViewById<Switch>(R.id.swStopPrice).isChecked &&
                                    findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).inputValue.isNotBlank())) &&
                            (!findViewById<Switch>(R.id.swLossPrice).isChecked ||
                                    (findViewById<Switch>(R.id.swLossPrice).isChecked &&
                                            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).inputValue.isNotBlank()))
                }
                TabType.LIMIT -> {
                    (!findViewById<Switch>(R.id.swStopPrice).isChecked ||
                            (findViewById<Switch>(R.id.swStopPrice).isChecked &&
                                    findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).inputValue.isNotBlank() &&
                                    findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).inputValue.isNotBlank())) &&
                            (!findViewById<Switch>(R.id.swLossPrice).isChecked ||
                                    (findViewById<Switch>(R.id.swLossPrice).isChecked &&
                                            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).inputValue.isNotBlank() &&
                                            findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).inputValue.isNotBlank()))
                }
            }
        }
    }

    /**
     * Turning a section off disables its inputs and swaps in the collapsed layout, copying the
     * current tip and profit text into it; toString drops the tip's color span.
     */
    private fun setStopSectionEnabled(enabled: Boolean) {
        findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).isEnabled = enabled
        findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).isEnabled = enabled
        if (enabled) {
            findViewById<LinearLayout>(R.id.layoutStopSection).visibility = View.VISIBLE
            // Turning a section back on does not copy anything back, because the main views kept
            // their own text.
            findViewById<LinearLayout>(R.id.layoutStopSectionHide).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layoutStopSection).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutStopSectionHide).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvStopTipHide).text =
                findViewById<TextView>(R.id.tvStopTip).text.toString()
            findViewById<TextView>(R.id.tvStopProfitHide).text =
                findViewById<TextView>(R.id.tvStopProfit).text.toString()
        }
    }

    /**
     * Also re-evaluates Confirm, because a section that is off no longer requires its prices.
     */
    private fun onStopSwitchChanged(isChecked: Boolean) {
        setStopSectionEnabled(isChecked)
        updateConfirmEnabled()
    }

    /**
     * Mirrors setStopSectionEnabled for the loss inputs and layouts.
     */
    private fun setLossSectionEnabled(enabled: Boolean) {
        findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).isEnabled = enabled
        findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).isEnabled = enabled
        if (enabled) {
            findViewById<LinearLayout>(R.id.layoutLossSection).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutLossSectionHide).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layoutLossSection).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutLossSectionHide).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLossTipHide).text =
                findViewById<TextView>(R.id.tvLossTip).text.toString()
            findViewById<TextView>(R.id.tvLossProfitHide).text =
                findViewById<TextView>(R.id.tvLossProfit).text.toString()
        }
    }

    private fun onLossSwitchChanged(isChecked: Boolean) {
        setLossSectionEnabled(isChecked)
        updateConfirmEnabled()
    }

    private fun onGapProtectHelpClicked(view: View) {
        DialogUtils.showTipsDialog(
            this,
            getString(R.string.contract_stop_loss_price_gap_protect),
            getString(R.string.contract_stop_loss_price_gap_protect_descr),
            null
        )
    }

    private fun onConfirmClicked(view: View) {
        submit()
    }

    /**
     * Re-clicking the active tab does nothing; otherwise pending estimates are cancelled and the
     * previews are cleared before the fields are refilled.
     */
    private fun onMarketTabClicked(view: View) {
        if (tab == TabType.MARKET) return
        cancelPendingRequests()
        clearPreviewTexts()
        // The tab must be set before the fields below are filled, because setting text fires
        // schedulePreview and updateConfirmEnabled, which read tab with a non-null assertion.
        tab = TabType.MARKET
        findViewById<TextView>(R.id.marketTabTv).setTextColor(
            AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
        )
        findViewById<TextView>(R.id.limitTabTv).setTextColor(
            AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)
        )
        findViewById<View>(R.id.viewIndicatorMarket).visibility = View.VISIBLE
        findViewById<View>(R.id.viewIndicatorLimit).visibility = View.INVISIBLE

        // Saved values are prefilled only when the saved type is Market; a switch is on only when
        // its saved price is positive.
        if (profit.stopType == "MARKET") {
            val stopPrice = profit.stopPrice.toBigDecimal()
            findViewById<Switch>(R.id.swStopPrice).isChecked = stopPrice > BigDecimal.ZERO
            findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).apply {
                // The saved price type string must be one of the three modes, since any other
                // value throws.
                setMode(
                    when (profit.stopPriceType) {
                        "MARK_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARK_PRICE
                        "MARKET_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARKET_PRICE
                        "INDEX_PRICE" -> ContractStopLossTriggerInputView.PriceType.INDEX_PRICE
                        else -> throw RuntimeException()
                    }
                )
                if (stopPrice > BigDecimal.ZERO) {
                    // A price of zero or less leaves the field empty, which also clears that
                    // section's preview through the text listener.
                    setText(stopPrice)
                } else {
                    setText("")
                }
            }
            val lossPrice = profit.lossPrice.toBigDecimal()
            findViewById<Switch>(R.id.swLossPrice).isChecked = lossPrice > BigDecimal.ZERO
            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).apply {
                setMode(
                    when (profit.lossPriceType) {
                        "MARK_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARK_PRICE
                        "MARKET_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARKET_PRICE
                        "INDEX_PRICE" -> ContractStopLossTriggerInputView.PriceType.INDEX_PRICE
                        else -> throw RuntimeException()
                    }
                )
                if (lossPrice > BigDecimal.ZERO) {
                    setText(lossPrice)
                } else {
                    setText("")
                }
            }
            // Gap protection is checked only when the saved protectionLevel is 1.
            findViewById<CheckBox>(R.id.cbGapProtect).isChecked = profit.protectionLevel == 1
        } else if (profit.stopType == "LIMIT") {
            findViewById<Switch>(R.id.swStopPrice).isChecked = false
            findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).setText("")
            findViewById<Switch>(R.id.swLossPrice).isChecked = false
            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).setText("")
            findViewById<CheckBox>(R.id.cbGapProtect).isChecked = true
        }
        // Hides the limit inputs, shows the delay layout and re-evaluates Confirm with the
        // refilled fields.
        finishDelayedLayout()
    }

    private fun finishDelayedLayout() {
        findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).visibility = View.GONE
        findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutDelay).visibility = View.VISIBLE
        updateConfirmEnabled()
    }

    /**
     * Same flow as the Market tab: return early on a re-click, cancel the pending requests, clear
     * the previews and set tab before any field is filled.
     */
    private fun onLimitTabClicked(view: View) {
        if (tab == TabType.LIMIT) return
        cancelPendingRequests()
        clearPreviewTexts()
        tab = TabType.LIMIT
        findViewById<TextView>(R.id.marketTabTv).setTextColor(
            AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)
        )
        findViewById<TextView>(R.id.limitTabTv).setTextColor(
            AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
        )
        findViewById<View>(R.id.viewIndicatorMarket).visibility = View.INVISIBLE
        findViewById<View>(R.id.viewIndicatorLimit).visibility = View.VISIBLE

        // When the saved order is Market, the Limit tab starts blank with both sections off.
        if (profit.stopType == "MARKET") {
            findViewById<Switch>(R.id.swStopPrice).isChecked = false
            findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).setText("")
            findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).setText("")
            findViewById<Switch>(R.id.swLossPrice).isChecked = false
            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).setText("")
            findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).setText("")
        } else if (profit.stopType == "LIMIT") {
            val stopPrice = profit.stopPrice.toBigDecimal()
            // A missing order price counts as zero.
            val stopPriceLimit = profit.stopOrderPrice?.toBigDecimal() ?: BigDecimal.ZERO
            // The switch is on if either price is positive, e.g. trigger "0" and limit "105" gives
            // a checked switch, an empty trigger field and limit "105".
            findViewById<Switch>(R.id.swStopPrice).isChecked =
                stopPrice > BigDecimal.ZERO || stopPriceLimit > BigDecimal.ZERO
            findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).apply {
                setMode(
                    when (profit.stopPriceType) {
                        "MARK_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARK_PRICE
                        "MARKET_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARKET_PRICE
                        "INDEX_PRICE" -> ContractStopLossTriggerInputView.PriceType.INDEX_PRICE
                        else -> throw RuntimeException()
                    }
                )
                if (stopPrice > BigDecimal.ZERO) {
                    setText(stopPrice)
                } else {
                    setText("")
                }
            }
            if (stopPriceLimit > BigDecimal.ZERO) {
                findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).setText(stopPriceLimit)
            } else {
                findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).setText("")
            }
            val lossPrice = profit.lossPrice.toBigDecimal()
            val lossPriceLimit = profit.lossOrderPrice?.toBigDecimal() ?: BigDecimal.ZERO
            findViewById<Switch>(R.id.swLossPrice).isChecked =
                lossPrice > BigDecimal.ZERO || lossPriceLimit > BigDecimal.ZERO
            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).apply {
                setMode(
                    when (profit.lossPriceType) {
                        "MARK_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARK_PRICE
                        "MARKET_PRICE" -> ContractStopLossTriggerInputView.PriceType.MARKET_PRICE
                        "INDEX_PRICE" -> ContractStopLossTriggerInputView.PriceType.INDEX_PRICE
                        else -> throw RuntimeException()
                    }
                )
                if (lossPrice > BigDecimal.ZERO) {
                    setText(lossPrice)
                } else {
                    setText("")
                }
            }
            if (lossPriceLimit > BigDecimal.ZERO) {
                findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).setText(lossPriceLimit)
            } else {
                findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).setText("")
            }
        }
        // Shows the limit inputs and hides the delay layout; gap protection is left as it is,
        // because submit sends no protection level on this tab.
        findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).visibility = View.VISIBLE
        findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutDelay).visibility = View.GONE
        updateConfirmEnabled()
    }

    private fun submit() {
        // Nothing to change when the saved order type differs from this tab and both switches are off
        if (profit.stopType != tab!!.name &&
            !findViewById<Switch>(R.id.swStopPrice).isChecked &&
            !findViewById<Switch>(R.id.swLossPrice).isChecked
        ) {
            finish()
            return
        }
        // A section that is off sends "0"; a section that is on sends its raw input, which may be
        // blank until the checks below.
        val stopPrice = if (findViewById<Switch>(R.id.swStopPrice).isChecked) {
            findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).inputValue
        } else {
            null
        } ?: "0"
        // Limit prices are sent only on the Limit tab, and only for a section that is on and has
        // non-blank input; otherwise they are null.
        val stopPriceLimit = when (tab!!) {
            TabType.LIMIT -> {
                if (findViewById<Switch>(R.id.swStopPrice).isChecked &&
                    findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).inputValue.isNotBlank()
                ) {
                    findViewById<ContractStopLossInputView>(R.id.flStopPriceLimit).inputValue
                } else {
                    null
                }
            }
            TabType.MARKET -> null
        }
        val lossPrice = if (findViewById<Switch>(R.id.swLossPrice).isChecked) {
            findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).inputValue
        } else {
            null
        } ?: "0"
        val lossPriceLimit = when (tab!!) {
            TabType.LIMIT -> {
                if (findViewById<Switch>(R.id.swLossPrice).isChecked &&
                    findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).inputValue.isNotBlank()
                ) {
                    findViewById<ContractStopLossInputView>(R.id.flLossPriceLimit).inputValue
                } else {
                    null
                }
            }
            TabType.MARKET -> null
        }
        // Invalid input returns silently with no message, e.g. on the Limit tab with stop on,
        // trigger "100" and a blank limit, stopPriceLimit is null and submit returns.
        when (tab!!) {
            TabType.MARKET -> {
                if ((findViewById<Switch>(R.id.swStopPrice).isChecked &&
                            (stopPrice.isBlank() || BigDecimal(stopPrice) <= BigDecimal.ZERO)) ||
                    (findViewById<Switch>(R.id.swLossPrice).isChecked &&
                            (lossPrice.isBlank() || BigDecimal(lossPrice) <= BigDecimal.ZERO))
                ) {
                    return
                }
            }
            TabType.LIMIT -> {
                val isStopPriceLimitValid = (stopPriceLimit?.toBigDecimal() ?: BigDecimal.ZERO) > BigDecimal.ZERO
                val isLossPriceLimitValid = (lossPriceLimit?.toBigDecimal() ?: BigDecimal.ZERO) > BigDecimal.ZERO
                if ((findViewById<Switch>(R.id.swStopPrice).isChecked &&
                            (stopPrice.isBlank() || BigDecimal(stopPrice) <= BigDecimal.ZERO
                                    || !isStopPriceLimitValid)) ||
                    (findViewById<Switch>(R.id.swLossPrice).isChecked &&
                            (lossPrice.isBlank() || BigDecimal(lossPrice) <= BigDecimal.ZERO
                                    || !isLossPriceLimitValid))
                ) {
                    return
                }
            }
        }
        // Both trigger modes are read even when their section is switched off.
        val stopPriceType = findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).mMode.name
        val lossPriceType = findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).mMode.name
        // Gap protection is sent as 1 or 0 on the Market tab and as null on the Limit tab.
        val protectionLevel = when (tab!!) {
            TabType.MARKET -> if (findViewById<CheckBox>(R.id.cbGapProtect).isChecked) 1 else 0
            TabType.LIMIT -> null
        }
        val loading = LoadingDialog(this)
        loading.setCanceledOnTouchOutside(false)
        // The call runs on the io scheduler and its subscription is handed to addDisposable.
        addDisposable(Observable.create<ChangeStopLossResult> { emitter ->
            val result = JaltanoConfig.getBaseFexApi().changeStopLoss(
                symbol.symbol,
                tab!!.name,
                stopPrice,
                lossPrice,
                stopPriceType,
                lossPriceType,
                stopPriceLimit,
                lossPriceLimit,
                protectionLevel
            )
            // If the dialog was cancelled first, the subscription is already disposed and the
            // result is not emitted.
            if (!emitter.isDisposed) {
                emitter.onNext(result)
            }
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loading.show()
                // Cancelling the loading dialog disposes the subscription, so a late response is
                // ignored.
                loading.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            }
            .doFinally {
                // Dismisses the dialog on success, on error and on dispose alike.
                loading.dismiss()
            }
            .subscribe({ data ->
                var type = ""
                var content = ""
                // The message depends on the saved prices in the response: both zero gives the
                // cancel message, a positive stop gives a stop-success message, and a positive
                // loss overrides it.
                if (BigDecimal(data.lossPrice ?: "0").compareTo(BigDecimal.ZERO) == 0 &&
                    BigDecimal(data.stopPrice ?: "0").compareTo(BigDecimal.ZERO) == 0
                ) {
                    type = when (tab!!) {
                        TabType.MARKET -> getString(R.string.contract_stop_loss_success)
                        TabType.LIMIT -> getString(R.string.contract_stop_loss_limit_success)
                    }
                    content = when (tab!!) {
                        TabType.MARKET -> getString(R.string.contract_stop_loss_cancel)
                        TabType.LIMIT -> getString(R.string.contract_stop_loss_limit_cancel)
                    }
                }
                // Example: stop "110" and loss "0" give the stop-success title, with content built
                // from the symbol, the stop mode label and "110".
                if (BigDecimal(data.stopPrice ?: "0") > BigDecimal.ZERO) {
                    type = when (tab!!) {
                        TabType.MARKET -> getString(R.string.contract_stop_loss_stop_success)
                        TabType.LIMIT -> getString(R.string.contract_stop_loss_stop_limit_success)
                    }
                    content = getString(
                        when (tab!!) {
                            TabType.MARKET -> R.string.contract_stop_loss_success_msg
                            TabType.LIMIT -> R.string.contract_stop_loss_limit_success_msg
                        },
                        symbol.symbol,
                        getPriceTypeLabel(findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).mMode),
                        BigDecimal(data.stopPrice ?: "0").bfStrip()
                    )
                }
                if (BigDecimal(data.lossPrice ?: "0") > BigDecimal.ZERO) {
                    // When both prices are positive, the title is the combined one and the content
                    // uses the stop price and stop mode.
                    if (BigDecimal(data.stopPrice ?: "0") > BigDecimal.ZERO) {
                        type = when (tab!!) {
                            TabType.MARKET -> getString(R.string.contract_stop_loss_success)
                            TabType.LIMIT -> getString(R.string.contract_stop_loss_limit_success)
                        }
                        content = getString(
                            when (tab!!) {
                                TabType.MARKET -> R.string.contract_stop_loss_success_msg
                                TabType.LIMIT -> R.string.contract_stop_loss_limit_success_msg
                            },
                            symbol.symbol,
                            getPriceTypeLabel(findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).mMode),
                            BigDecimal(data.stopPrice ?: "0").bfStrip()
                        )
                    } else {
                        type = when (tab!!) {
                            TabType.MARKET -> getString(R.string.contract_stop_loss_loss_success)
                            TabType.LIMIT -> getString(R.string.contract_stop_loss_loss_limit_success)
                        }
                        content = getString(
                            when (tab!!) {
                                TabType.MARKET -> R.string.contract_stop_loss_success_msg
                                TabType.LIMIT -> R.string.contract_stop_loss_limit_success_msg
                            },
                            symbol.symbol,
                            getPriceTypeLabel(findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).mMode),
                            BigDecimal(data.lossPrice ?: "0").bfStrip()
                        )
                    }
                }
                // The title and content are joined by a colon; the screen closes after 1300 ms
                // unless it is already finishing.
                showSuccessMessage("$type:$content", 0)
                Handler().postDelayed({
                    if (!this@ContractStopLossActivity.isFinishing) {
                        finish()
                    }
                }, 1300)
            }, { e ->
                if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                    // API exceptions get the specific messages from showApiError; any other
                    // failure shows a generic toast.
                    if (e is BaseFexApiException) {
                        showApiError(e)
                    } else {
                        ErrorToaster.showError(e, this, null)
                    }
                }
            }))
    }

    /**
     * Maps known error codes to messages that depend on the tab and the position side; any other
     * code shows the generic error.
     */
    private fun showApiError(e: BaseFexApiException) {
        when (e.anomaly) {
            "anomaly.profit.stop-price/out-of-trigger-price" -> {
                val txStopPrice = getPriceTypeLabel(
                    findViewById<ContractStopLossTriggerInputView>(R.id.flStopPrice).mMode
                )
                val textRes = when (tab!!) {
                    TabType.MARKET -> R.string.contract_stop_loss_error_stop_price_should_high to
                            R.string.contract_stop_loss_error_stop_price_should_low
                    TabType.LIMIT -> R.string.contract_stop_loss_error_stop_price_limit_should_high to
                            R.string.contract_stop_loss_error_stop_price_limit_should_low
                }
                // For a stop-price error, a long position (size > 0) gets the "should be higher"
                // text and a short position gets "should be lower".
                val message = if (BigDecimal(position.size) > BigDecimal.ZERO) {
                    getString(textRes.first, txStopPrice)
                } else {
                    getString(textRes.second, txStopPrice)
                }
                showErrorMessage(message, 1)
            }
            "anomaly.profit.loss-price/out-of-trigger-price", "anomaly.profit.loss-price" + "/out-of-liquidate-price" -> {
                val txLossPrice = getPriceTypeLabel(
                    findViewById<ContractStopLossTriggerInputView>(R.id.flLossPrice).mMode
                )
                val textRes = when (tab!!) {
                    TabType.MARKET -> R.string.contract_stop_loss_error_loss_price_should_low to
                            R.string.contract_stop_loss_error_loss_price_should_high
                    TabType.LIMIT -> R.string.contract_stop_loss_error_loss_price_limit_should_low to
                            R.string.contract_stop_loss_error_loss_price_limit_should_high
                }

                // The loss side is the reverse of the stop side, e.g. a long position gets the
                // "loss should be lower" text with the loss mode label.
                val message = if (BigDecimal(position.size) > BigDecimal.ZERO) {
                    getString(textRes.first, txLossPrice)
                } else {
                    getString(textRes.second, txLossPrice)
                }
                showErrorMessage(message, 1)
            }
            else -> showErrorMessageRes(R.string.contract_stop_loss_error, 1)
        }
    }

    /**
     * Covers all three trigger modes, and the same labels are used in the tips, success messages
     * and error messages.
     */
    private fun getPriceTypeLabel(priceType: ContractStopLossTriggerInputView.PriceType): String = when (priceType) {
        ContractStopLossTriggerInputView.PriceType.MARKET_PRICE -> getString(R.string.contract_market_price_str)
        ContractStopLossTriggerInputView.PriceType.INDEX_PRICE -> getString(R.string.contract_index_price)
        ContractStopLossTriggerInputView.PriceType.MARK_PRICE -> getString(R.string.contract_mark_price)
    }

    /**
     * Clears both debounce Handlers and disposes both estimate requests; the submit subscription
     * is not affected.
     */
    private fun cancelPendingRequests() {
        stopHandler.removeCallbacksAndMessages(null)
        stopDisposable?.dispose()
        lossHandler.removeCallbacksAndMessages(null)
        lossDisposable?.dispose()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Wraps the super call with the monitoring agent's begin and end hooks.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    /**
     * Reports the start to the monitoring agent before calling super.
     */
    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * Reports the stop to the monitoring agent before calling super.
     */
    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }
}
