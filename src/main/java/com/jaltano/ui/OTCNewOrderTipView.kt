/*
 * Shows the current user's in-progress OTC orders as a floating tip: a collapsed badge with one or
 * two token icons that expands into one or two detail rows, each with a live countdown. update()
 * reloads the orders from OtcOrderPoller and rebinds the views. It runs once at construction and
 * again on each "action_otc_new_process_order" local broadcast, which is received only while the
 * view is attached. The expanded flag decides whether show() or hide() applies and whether details
 * are rebound. Countdown subscriptions live in disposables, and each rebind, hide() or detach
 * disposes them first. Only order counts of one and two change the icons and rows.
 */
package com.jaltano.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.danielstudio.lib.ditto.DittoFrameLayout
import com.danielstudio.lib.ditto.DittoRelativeLayout
import one.big.R.styleable as Styleable
import one.big.R.id as ViewIds
import com.jaltano.activity.AbsActivity
import com.jaltano.app.OtcOrderPoller
import com.jaltano.model.OTCMarkets
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.ImageLoader
import com.jaltano.util.isSelfOrder
import com.jaltano.util.pickTrendColor
import com.jaltano.util.setOnSafeClickListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.backgroundColor

class OTCNewOrderTipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Registered on attach and unregistered on detach, so updates arrive only while the view is in
     * a window.
     */
    private val receiver = OrderUpdateReceiver()
    private var orders: List<IOTCOrder> = listOf()
    private var expanded = false
    /**
     * Countdown subscriptions for the detail rows now on screen; all are disposed before rebinding
     * so no stale timer keeps writing to a reused row.
     */
    private val disposables = mutableListOf<Disposable>()

    init {
        // The horizontal padding comes from the XML attribute and defaults to 0 px when it is
        // absent.
        val ta = context.obtainStyledAttributes(attrs, Styleable.OTCNewOrderTipView)
        val dimension = ta.getDimensionPixelSize(Styleable.OTCNewOrderTipView_otcTipHorizontalPadding, 0)
        ta.recycle()

        View.inflate(context, R.layout.view_otc_new_order_tip, this)
        findViewById<FrameLayout>(ViewIds.tipContainer).horizontalPadding = dimension

        // Tapping the dimmed shadow collapses the tip, and tapping the collapsed badge expands it.
        findViewById<View>(ViewIds.shadowView).setOnSafeClickListener {
            hide()
        }
        findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).setOnSafeClickListener {
            show()
        }
        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("action_otc_new_process_order"))
        // Detaching disposed the countdowns, so an expanded tip rebinds them to restart the
        // timers.
        if (expanded) {
            bindDetails()
        }
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        disposables.forEach {
            it.dispose()
        }
        disposables.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Lets a caller handle an event by collapsing the tip: returns true only if it was expanded
     * and is now hiding, false otherwise.
     */
    fun dismissIfShown(): Boolean {
        if (expanded) {
            hide()
            return true
        }
        return false
    }

    private fun update() {
        orders = OtcOrderPoller.getOrdersForCurrentUser()
        bindIcons()
        // The badge is hidden while there are no orders, so a tip that is not expanded shows
        // nothing.
        findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).visibility = if (orders.isEmpty()) View.GONE else View.VISIBLE
        if (expanded) {
            bindDetails()
            // While expanded, the rows follow the new count: zero collapses everything, one fades
            // row 1 out, sliding it right by a third of its width, and two fades it back in.
            when (orders.size) {
                0 -> {
                    hide()
                }
                1 -> {
                    if (findViewById<DittoRelativeLayout>(ViewIds.detailTip1).alpha > 0f) {
                        findViewById<DittoRelativeLayout>(ViewIds.detailTip1).animate().apply {
                            cancel()
                            translationX(findViewById<DittoRelativeLayout>(ViewIds.detailTip1).width / 3F).alpha(0f)
                            start()
                        }
                    }
                }
                2 -> {
                    if (findViewById<DittoRelativeLayout>(ViewIds.detailTip1).alpha < 1f) {
                        findViewById<DittoRelativeLayout>(ViewIds.detailTip1).animate().apply {
                            cancel()
                            translationX(0f).alpha(1f).setDuration(200)
                            start()
                        }
                    }
                }
            }
        }
    }

    /**
     * One order uses the single icon view; two orders hide it and fill the pair of icons instead.
     * Any other count leaves the icons as they were.
     */
    private fun bindIcons() {
        when (orders.size) {
            1 -> {
                findViewById<ImageView>(ViewIds.outerTipIcon).apply {
                    ImageLoader.loadPlaceholderImage(context, this, findTokenIcon(orders.first()))
                    visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(ViewIds.outerTipIconsLayout).visibility = View.GONE
            }
            2 -> {
                findViewById<ImageView>(ViewIds.outerTipIcon).visibility = View.GONE
                ImageLoader.loadPlaceholderImage(context, findViewById<ImageView>(ViewIds.outerTipIcon1), findTokenIcon(orders.first()))
                ImageLoader.loadPlaceholderImage(context, findViewById<ImageView>(ViewIds.outerTipIcon2), findTokenIcon(orders[1]))
                findViewById<LinearLayout>(ViewIds.outerTipIconsLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Disposes the old countdowns before binding new ones, so calling this repeatedly (from show,
     * update and attach) never stacks timers.
     */
    private fun bindDetails() {
        disposables.forEach {
            it.dispose()
        }
        disposables.clear()

        fun bindOrder(order: IOTCOrder, iconView: ImageView, statusView: TextView, summaryView: TextView, colorView: View, itemView: View) {
            ImageLoader.loadPlaceholderImage(context, iconView, findTokenIcon(order))
            // Unpaid orders count down from creation, and every other pay status counts down from
            // the last update.
            val startTime = if (order.payStatus == Constants.OrderPayStatus.UNPAID.value) {
                order.createdAt
            } else {
                order.updatedAt
            }
            val countdown = CountdownFormatter(statusView, buildStatusText(order), startTime)
            // Set before startCountdown() because an already expired order calls onFinish right
            // away inside that call.
            countdown.onFinish = {
                statusView.text = buildStatusText(order)
            }
            countdown.startCountdown()?.let {
                disposables.add(it)
            }
            summaryView.text = "${if (order.isSelfOrder) context.getString(R.string.otc_trade_buy) else context.getString(R.string.otc_trade_sell)} ${order.tokenType}"
            colorView.backgroundColor = pickTrendColor(order.isSelfOrder)
            itemView.setOnClickListener {
                // The host context must be an AbsActivity, or the cast throws when a row is
                // tapped.
                ActivityNavigator.openOrderDetailWithFlags(context as AbsActivity, order.orderNumber, order.isSelfOrder, false)
                hide()
            }
        }
        // A single order always takes row 2. With two orders the first goes to row 2 and the
        // second to row 1, matching the rows that show() and hide() animate.
        when (orders.size) {
            1 -> {
                val order = orders.first()
                bindOrder(order,
                        findViewById(ViewIds.detailTipIcon2),
                        findViewById(ViewIds.detailTipTitle2),
                        findViewById(ViewIds.detailTipSubTitle2),
                        findViewById(ViewIds.detailTipStatus2),
                        findViewById(ViewIds.detailTip2))
            }
            2 -> {
                val order = orders.first()
                bindOrder(order,
                        findViewById(ViewIds.detailTipIcon2),
                        findViewById(ViewIds.detailTipTitle2),
                        findViewById(ViewIds.detailTipSubTitle2),
                        findViewById(ViewIds.detailTipStatus2),
                        findViewById(ViewIds.detailTip2))
                val order2 = orders[1]
                bindOrder(order2,
                        findViewById(ViewIds.detailTipIcon1),
                        findViewById(ViewIds.detailTipTitle1),
                        findViewById(ViewIds.detailTipSubTitle1),
                        findViewById(ViewIds.detailTipStatus1),
                        findViewById(ViewIds.detailTip1))
            }
        }
    }

    // Looks up the icon of the order's token in the known OTC markets.
    private fun findTokenIcon(order: IOTCOrder): String? {
        // Returns null when no market has a symbol equal to the order's tokenType, or when the
        // list itself is null.
        val markets: List<OTCMarkets>? = OtcOrderPoller.getPendingOrders()
        return markets?.firstOrNull { it.symbol == order.tokenType }?.icon
    }

    /**
     * Returns an empty string unless the order is in ORDER_PROCESS with a PAID or UNPAID pay
     * status. The wording then depends on whether the order is the user's own.
     */
    private fun buildStatusText(order: IOTCOrder): String {
        var txt = ""
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value) {
            if (order.payStatus == Constants.OrderPayStatus.PAID.value) {
                txt = context.getString(if (order.isSelfOrder) R.string.otc_trade_wait_coin else R.string.otc_trade_wait_your_release)
            } else if (order.payStatus == Constants.OrderPayStatus.UNPAID.value) {
                txt = context.getString(if (order.isSelfOrder) R.string.otc_trade_wait_to_pay else R.string.otc_trade_wait_payment)
            }
        }
        return txt
    }

    private fun show() {
        // Skips a second expand so bindDetails and the entry animations are not restarted.
        if (expanded) {
            return
        }
        expanded = true
        // Details are bound before the rows fade in so they never appear with old content.
        bindDetails()
        // The shadow becomes visible when its fade-in starts, while the badge fades out and is set
        // GONE only after its fade ends.
        findViewById<View>(ViewIds.shadowView).animate().apply {
            cancel()
            withStartAction {
                findViewById<View>(ViewIds.shadowView).visibility = View.VISIBLE
            }.withEndAction(null).alpha(1f)
            start()
        }
        findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).animate().apply {
            cancel()
            withStartAction(null).withEndAction {
                findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).visibility = View.GONE
            }.alpha(0f)
            start()
        }

        findViewById<LinearLayout>(ViewIds.detailTipLayout).animate().apply {
            cancel()
            withStartAction {
                findViewById<LinearLayout>(ViewIds.detailTipLayout).visibility = View.VISIBLE
            }.withEndAction(null).setDuration(200).alpha(1f)
            start()
        }
        when (orders.size) {
            1 -> {
                findViewById<DittoRelativeLayout>(ViewIds.detailTip2).animate().apply {
                    cancel()
                    translationX(0f).alpha(1f).setDuration(200)
                    start()
                }
            }
            2 -> {
                findViewById<DittoRelativeLayout>(ViewIds.detailTip1).animate().apply {
                    cancel()
                    translationX(0f).alpha(1f).setDuration(200)
                    start()
                }
                findViewById<DittoRelativeLayout>(ViewIds.detailTip2).animate().apply {
                    cancel()
                    // The 50 ms delay staggers row 2 just after row 1. hide() resets the delay to
                    // 0 on the same animator.
                    translationX(0f).alpha(1f).setStartDelay(50).setDuration(200)
                    start()
                }
            }
        }
    }

    private fun hide() {
        // The countdowns stop at once, while the rows keep their last text as they fade out.
        expanded = false
        disposables.forEach {
            it.dispose()
        }
        disposables.clear()

        findViewById<View>(ViewIds.shadowView).animate().apply {
            cancel()
            withStartAction(null)
                    .withEndAction { findViewById<View>(ViewIds.shadowView).visibility = View.GONE }
                    .alpha(0f)
            start()
        }
        findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).animate().apply {
            cancel()
            withStartAction { findViewById<DittoFrameLayout>(ViewIds.outerTipLayout).visibility = View.VISIBLE }
                    .withEndAction(null)
                    .alpha(1f)
            start()
        }
        findViewById<LinearLayout>(ViewIds.detailTipLayout).animate().apply {
            cancel()
            withStartAction(null)
                    .withEndAction { findViewById<LinearLayout>(ViewIds.detailTipLayout).visibility = View.GONE }
                    .alpha(0f)
            start()
        }
        when (orders.size) {
            1 -> {
                findViewById<DittoRelativeLayout>(ViewIds.detailTip2).animate().apply {
                    cancel()
                    // Slides the row right by a third of its width as it fades out, so show() must
                    // reset translationX to 0.
                    translationX(findViewById<DittoRelativeLayout>(ViewIds.detailTip2).width / 3F).alpha(0f).setStartDelay(0)
                    start()
                }
            }
            2 -> {
                findViewById<DittoRelativeLayout>(ViewIds.detailTip1).animate().apply {
                    cancel()
                    translationX(findViewById<DittoRelativeLayout>(ViewIds.detailTip1).width / 3F).alpha(0f)
                    start()
                }
                findViewById<DittoRelativeLayout>(ViewIds.detailTip2).animate().apply {
                    cancel()
                    translationX(findViewById<DittoRelativeLayout>(ViewIds.detailTip2).width / 3F).alpha(0f).setStartDelay(0)
                    start()
                }
            }
        }
    }

    private inner class OrderUpdateReceiver : BroadcastReceiver() {
        /**
         * As an inner class it calls the outer view's update() on the main thread, where local
         * broadcasts are delivered.
         */
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }

    // Shows the prefix text followed by the remaining mm:ss until the order window expires.
    private class CountdownFormatter(textView: TextView, private val prefixText: String, startTime: String) {
        /**
         * Held weakly so a running subscription does not keep the TextView alive after the view is
         * gone.
         */
        private val textViewRef = WeakReference(textView)
        private val date: java.util.Date
        var onFinish: (() -> Unit)? = null

        init {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The start time is parsed as a GMT timestamp in yyyy-MM-dd HH:mm:ss form.
            // SimpleDateFormat.parse throws if the string does not match.
            formatter.timeZone = TimeZone.getTimeZone("GMT")
            date = formatter.parse(startTime)
        }

        fun startCountdown(): Disposable? {
            // Elapsed whole seconds since the start time. Example: a start of 12:00:00 and a time
            // now of 12:05:30 give 330.
            val seconds = (Date().time - date.time) / 1000

            // A window of more than 900 seconds has already expired: onFinish runs at once and no
            // subscription is returned.
            return if (seconds > MAX_SECONDS) {
                onFinish?.invoke()
                null
            } else {
                // Continuing the example, 900 - 330 = 570. take(571) emits 570 down to 0, showing
                // "[09:30]" first and "[00:00]" last, and completion then calls onFinish.
                val maxSeconds = MAX_SECONDS - seconds

                Observable.interval(0, 1, TimeUnit.SECONDS)
                        .take(maxSeconds + 1)
                        .map { maxSeconds - it }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The value never exceeds 900, so minutes stay between 00 and 15 and
                            // are zero-padded to two digits.
                            val minutes = it / 60 % 60
                            val minutesTxt = (if (minutes < 10) "0$minutes" else minutes.toString())
                            val secondsTxt = (it % 60).let { second ->
                                if (second < 10) "0$second" else second.toString()
                            }
                            textViewRef.get()?.text = "$prefixText [$minutesTxt:$secondsTxt]"
                        }, {
                        }, {
                            onFinish?.invoke()
                        })
            }
        }

        companion object {
            /**
             * Length of the countdown window in seconds, 15 minutes.
             */
            private const val MAX_SECONDS = 900L
        }
    }
}
