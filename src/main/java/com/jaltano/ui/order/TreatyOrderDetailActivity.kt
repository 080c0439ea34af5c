/*
 * Shows one order passed in through the launching intent and lets the user cancel it or copy its
 * id. onCreate reads the order, looks up its symbol settings and fills every view once; nothing
 * refreshes the screen afterwards. Cancelling runs deleteOrder on an IO thread inside an Rx chain.
 * The loading dialog stays up for the whole request and can dispose it. The chain ends in a
 * success message and finish, or in error handling. The lifecycle overrides only wrap the base
 * calls with tracing hooks.
 */
package com.jaltano.ui.order

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.textResource

import com.danielstudio.lib.ditto.DittoTextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.BaseFexApiException
import com.jaltano.basefex.OrdersOpening
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.formatAwayFromZeroDecimal
import com.jaltano.util.formatTruncated
import com.jaltano.util.getFilledText
import com.jaltano.util.getProfitLabelRes
import com.jaltano.util.getSizeText
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import one.big.R
import com.jaltano.util.formatAwayFromZero


class TreatyOrderDetailActivity : BaseActivity() {

    /**
     * Created in onCreate and reused for every cancel attempt; showLoading replaces its cancel
     * listener each time.
     */
    private lateinit var loadingDialog:LoadingDialog
    /**
     * Set from the "id" extra and sent to the API by deleteOrder; it is separate from the order.id
     * that is shown on screen and copied.
     */
    private var orderId:String? = null

    /**
     * Formats order.ts as year-month-day and 24-hour time, using the device's default locale and
     * time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Starts true and is cleared when order.type is none of FOK, IOC, LIMIT or POST_ONLY; the
     * reduce-only branch reads it to decide whether ViewIds.nb is shown.
     */
    private var isTimeInForceSupported = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing begins before super.onCreate and ends with activityCreateEndIns as the last
        // step, so the whole setup is measured.
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treaty_order_detail)
        // Touches outside the dialog do not dismiss it while a cancel request runs.
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        findViewById<ImageView>(ViewIds.bw).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        findViewById<ImageView>(ViewIds.bw).setOnClickListener(this::onBackClick)
        // A click on ViewIds.dn starts cancelOrder directly, with no confirmation step.
        findViewById<TextView>(ViewIds.dn).setOnClickListener(this::onCancelClick)

        orderId = intent.getStringExtra("id")
        // The extra must hold an OrdersOpening; every view below is filled from this one snapshot.
        val order = intent.getSerializableExtra("orderDetail") as OrdersOpening
        // Market orders have no limit price, so the price view shows a market-price label and gets
        // no quote currency.
        val isMarket = "MARKET" == order.type

        // Any side other than "SELL" is shown as buy; the selected state follows isColorReversed()
        // for sell and its inverse for buy.
        if (order.side == "SELL") {
            findViewById<DittoTextView>(ViewIds.da).isSelected = isColorReversed()
            findViewById<DittoTextView>(ViewIds.da).text = getString(R.string.str_sell)
        } else {
            findViewById<DittoTextView>(ViewIds.da).isSelected = !isColorReversed()
            findViewById<DittoTextView>(ViewIds.da).text = getString(R.string.str_buy)
        }
        // symbolInfo supplies the price and value precisions and the currencies used for every
        // amount below.
        val symbolInfo = SymbolCache.getSymbolOrDefault(order.symbol)
        // Written first so that the ADL and liquidation branches below can overwrite it with "--".
        findViewById<TextView>(ViewIds.tI).text =if (isMarket) {
            getString(R.string.order_market_price)
        } else {
            order.price.formatTruncated(symbolInfo.pricePrecision)
        };
        if (!isMarket) {
            findViewById<TextView>(ViewIds.tN).text = symbolInfo.quoteCurrency
        }
        findViewById<TextView>(ViewIds.q).text = order.symbol
        // Label precedence: ADL, then liquidation, then a top-level profit, then meta (its own
        // profit, then a conditional trigger, then type), then a conditional trigger, then MARKET
        // versus limit. For example, a liquidation order that also carries a profit still shows
        // the forced-unwind label.
        if (order.type == "ADL") {
            findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order_automatic_underweight)
            findViewById<RelativeLayout>(ViewIds.gM).setVisibility(View.GONE)
            // ADL and forced orders show "--" in place of a price and clear the quote currency set
            // above.
            findViewById<TextView>(ViewIds.tI).setText("--")
            findViewById<TextView>(ViewIds.tN).text = ""
        } else if (order.isLiquidate) {
            findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order_forced_to_unwind)
            findViewById<TextView>(ViewIds.tI).setText("--")
            findViewById<TextView>(ViewIds.tN).text = ""
        } else if (order.profit != null) {
            findViewById<DittoTextView>(ViewIds.tM).textResource =
                if (order.profit!!.type == "TAKE_PROFIT") R.string.order_check_surplus else R.string.order_stop_loss
        } else if (order.meta != null) {
            if (order.meta!!.profit != null) {
                findViewById<DittoTextView>(ViewIds.tM).text = getString(order.getProfitLabelRes());
            } else if (order.conditional != null) {
                // A trigger price of zero or less sets no label, leaving ViewIds.tM with the text
                // the layout gave it.
                val triggerPrice = BigDecimal(order.conditional!!.price)
                if (triggerPrice > BigDecimal.ZERO) {
                    if (order.type == "MARKET") {
                        findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order__market_price_to_trigger);
                    } else {
                        findViewById<DittoTextView>(ViewIds.tM).text =
                            getString(R.string.order_price_trigger);
                    }
                }
            } else if (order.type == "MARKET") {
                findViewById<DittoTextView>(ViewIds.tM).text =
                    getString(R.string.order_market_price);
            } else {
                findViewById<DittoTextView>(ViewIds.tM).text =
                    getString(R.string.order_limit_price);
            }
        } else if (order.conditional != null) {
            // Same trigger rule as in the meta branch: only a positive conditional price picks a
            // label.
            val triggerPrice = BigDecimal(order.conditional!!.price)
            if (triggerPrice > BigDecimal.ZERO) {
                if (order.type == "MARKET") {
                    findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order__market_price_to_trigger);
                } else {
                    findViewById<DittoTextView>(ViewIds.tM).text =
                        getString(R.string.order_price_trigger);
                }
            }
        } else if (order.type == "MARKET") {
            findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order_market_price);
        } else {
            findViewById<DittoTextView>(ViewIds.tM).text = getString(R.string.order_limit_price);
        }
        findViewById<TextView>(ViewIds.if_).text = getString(R.string.order_entrust_id, order.id)
        // The average price uses the symbol's price precision, while the notional below uses its
        // value precision.
        findViewById<TextView>(ViewIds.bs).text =
                order.avgPrice.formatTruncated(symbolInfo.pricePrecision)
        findViewById<TextView>(ViewIds.bt).text = symbolInfo.quoteCurrency
        findViewById<TextView>(ViewIds.ig).text =
            order.notional.formatAwayFromZero(symbolInfo.valuePrecision)
        findViewById<TextView>(ViewIds.ih).text = symbolInfo.settleCurrency
        findViewById<TextView>(ViewIds.ao).text = order.getSizeText(symbolInfo)
        findViewById<TextView>(ViewIds.bH).text = order.getFilledText(symbolInfo)
        // Statuses not listed leave ViewIds.iJ with its layout text; TRIGGERED reuses the
        // trigger-filter string.
        when (order.status) {
            "PARTIALLY_FILLED" -> findViewById<TextView>(ViewIds.iJ)
                .text = getString(R.string.order_status_partially_filled)
            "NEW" -> findViewById<TextView>(ViewIds.iJ).text = getString(R.string.order_status_new)
            "REJECTED" -> findViewById<TextView>(ViewIds.iJ).text = getString(R.string.order_status_reject)
            "CANCELED" -> findViewById<TextView>(ViewIds.iJ).text = getString(R.string.order_status_cancel)
            "PARTIALLY_CANCELED" -> findViewById<TextView>(ViewIds.iJ)
                .text = getString(R.string.order_status_partially_cancel)
            "UNTRIGGERED" -> findViewById<TextView>(ViewIds.iJ)
                .text = getString(R.string.order_status_untriggered)
            "PENDING_CANCELED" -> findViewById<TextView>(ViewIds.iJ)
                .text = getString(R.string.order_status_pending_cancel)
            "FILLED" -> findViewById<TextView>(ViewIds.iJ).text = getString(R.string.order_status_filled)
            "TRIGGERED" -> findViewById<TextView>(ViewIds.iJ)
                .text = getString(R.string.order_filter_trigger_triggered)
        }
        // Date(Long) reads ts as milliseconds since the epoch.
        val date = Date(order.ts)
        findViewById<TextView>(ViewIds.Ab).setText(dateFormat.format(date))
        // Only these four types show a time-in-force text, and LIMIT and POST_ONLY share the same
        // string. POST_ONLY also reveals ViewIds.vg and ViewIds.tu. Any other type, MARKET
        // included, hides ViewIds.gM and clears isTimeInForceSupported.
        when (order.type) {
            "FOK" -> {
                findViewById<TextView>(ViewIds.mR)
                    .text = getString(R.string.order_all_done_or_cancelled)
                findViewById<TextView>(ViewIds.mR).setVisibility(View.VISIBLE)
            }
            "IOC" -> {
                findViewById<TextView>(ViewIds.mR)
                    .text = getString(R.string.order_close_or_cancel_immediately)
                findViewById<TextView>(ViewIds.mR).setVisibility(View.VISIBLE)
            }
            "LIMIT" -> {
                findViewById<TextView>(ViewIds.mR)
                    .text = getString(R.string.order_remain_valid_until_cancelled)
                findViewById<TextView>(ViewIds.mR).setVisibility(View.VISIBLE)
            }
            "POST_ONLY" -> {
                findViewById<TextView>(ViewIds.mR)
                    .text = getString(R.string.order_remain_valid_until_cancelled)
                findViewById<TextView>(ViewIds.mR).setVisibility(View.VISIBLE)
                findViewById<View>(ViewIds.vg).setVisibility(View.VISIBLE)
                findViewById<TextView>(ViewIds.tu).setVisibility(View.VISIBLE)
            }
            else -> {
                findViewById<RelativeLayout>(ViewIds.gM).setVisibility(View.GONE)
                isTimeInForceSupported = false
            }
        }
        // Reduce-only makes ViewIds.gM visible again even if the type branch hid it. ViewIds.nb
        // appears only together with a time-in-force text. For example, a reduce-only MARKET order
        // shows gM and ve but not nb.
        if (order.reduceOnly) {
            findViewById<RelativeLayout>(ViewIds.gM).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.ve).setVisibility(View.VISIBLE)
            if (isTimeInForceSupported) {
                findViewById<View>(ViewIds.nb).setVisibility(View.VISIBLE)
            }
        } else if (isMarket) {
            findViewById<RelativeLayout>(ViewIds.gM).setVisibility(View.GONE)
        }

        // Stop/loss prices and the cancel action only apply to orders that are still open
        val showProfitOrder = arrayOf("NEW", "PARTIALLY_FILLED", "UNTRIGGERED").contains(order.status)
        if (showProfitOrder) {
            findViewById<FrameLayout>(ViewIds.tP).visibility = View.VISIBLE
            // A stop or loss that is absent or not above zero falls back to "- -". For example,
            // stop "0" with no loss shows "- -" / "- -".
            val strStop = order.meta?.profitConfig?.stop?.takeIf { it.toBigDecimal() > BigDecimal.ZERO }?.let { it.formatTruncated(symbolInfo.pricePrecision) } ?: "- -"
            val strLoss = order.meta?.profitConfig?.loss?.takeIf { it.toBigDecimal() > BigDecimal.ZERO }?.let { it.formatTruncated(symbolInfo.pricePrecision) } ?: "- -"
            // Html.fromHtml wraps the stop in the colour from pickTrendColor(true) and the loss in
            // the colour from pickTrendColor(false).
            findViewById<TextView>(ViewIds.tY).text = Html.fromHtml("<font color=${pickTrendColor(true)}>$strStop</font> / <font color=${pickTrendColor(false)}>$strLoss</font>")
            findViewById<RelativeLayout>(ViewIds.dq).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(ViewIds.tP).visibility = View.GONE
            findViewById<RelativeLayout>(ViewIds.dq).visibility = View.GONE
        }

        // Copies order.id from the intent object, not the orderId extra.
        setCopyClickListener(findViewById<ImageView>(ViewIds.fE), order.id)

        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onCancelClick(view: View) {
        cancelOrder()
    }

    /**
     * deleteOrder never calls onComplete, so firstElement turns the stream into a Maybe that ends
     * after the single "success" item. The request runs on the IO scheduler, and results come back
     * on the main thread. The disposable is registered through addDisposable.
     */
    private fun cancelOrder() {
        addDisposable(Observable.create<Any> {
            deleteOrder(it)
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe runs on the thread that calls subscribe, before the IO work is
                // scheduled. The dialog is therefore up first and holds the disposable for
                // cancelling.
                showLoading(it)
            }
            .doFinally { ->
                hideLoading()
            }
            .subscribe({
                onCancelSuccess(it)
            }, {
                onCancelError(it)
            }))
    }

    /**
     * Runs inside Observable.create on the IO thread; create catches any exception from the API
     * call and delivers it to onCancelError.
     */
    @Throws(Exception::class)
    private fun deleteOrder(emitter: ObservableEmitter<Any>) {
        JaltanoConfig.getBaseFexApi().deleteOrder(orderId!!)
        // Skips emitting if cancelling the loading dialog has already disposed the chain while the
        // request was running.
        if (!emitter.isDisposed) {
            emitter.onNext("success")
        }
    }

    private fun showLoading(disposable: Disposable) {
        loadingDialog.show()
        // Cancelling the dialog disposes the chain, so neither onCancelSuccess nor onCancelError
        // runs.
        loadingDialog.setOnCancelListener { dialog: DialogInterface ->
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    /**
     * Called from doFinally, so it runs after success, after error and after disposal.
     */
    private fun hideLoading() {
        loadingDialog.dismiss()
    }

    /**
     * The order has been cancelled, so the screen closes right after the message.
     */
    private fun onCancelSuccess(o: Any) {
        showSuccessMessageRes(R.string.str_order_cancel_succeed, 0)
        finish()
    }

    private fun onCancelError(e: Throwable) {
        // When the expiry handler takes the error, no further message is shown.
        if (!TokenExpiryHandler.handleTokenExpiry(e)) {
            // An order the server reports as already closed goes through the success-message path,
            // but the screen stays open.
            if (e is BaseFexApiException && e.anomaly == "anomaly.order/closed") {
                showSuccessMessageRes(R.string.contract_order_has_closed, 1)
            } else {
                ErrorToaster.showError(e, this, getString(R.string.str_order_cancel_failure))
            }
        }
    }

    private fun setCopyClickListener(view:View, orderId:String) {
        // The id is captured when the listener is set.
        view.setOnClickListener {
            copyOrderId(orderId, it)
        }
    }

    private fun copyOrderId(orderId: String, view: View) {
        // Puts the id on the clipboard and then confirms with a message.
        AppUtils.copyToClipboard(this, orderId)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
    }

    /**
     * Leaves all key handling to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets the super call with matching begin and end tracing calls.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        // Start and stop are reported to the application state monitor around the super calls.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
