/*
 * Shows the outcome of a buy order taken from the intent's serialized "order" and "otcMarkets"
 * extras: coin icon, amount, total price, a deadline 15 minutes after creation and a three-step
 * status row. showOrderStatus draws the status from the current order. While the order is still
 * processing and under 15 minutes old, it also runs a countdown whose disposable is kept in
 * countDownDisposable. refreshOrder is triggered by pull-to-refresh or when the countdown ends. It
 * replaces order with the fetched copy and calls showOrderStatus again, which first disposes any
 * running countdown so only one is live.
 */
package com.jaltano.ui.trade

import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OTCMarkets
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ImageLoader
import com.jaltano.util.SuperSwipeRefreshLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import one.big.R
import org.jetbrains.anko.textResource
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ONETradeBuyResultActivity : BaseActivity() {
    private lateinit var otcMarkets: List<OTCMarkets>
    private lateinit var order: IOTCOrder
    /**
     * Holds the single active countdown; showOrderStatus disposes it before drawing so a refresh
     * never leaves two timers updating countDownTv.
     */
    private var countDownDisposable: Disposable? = null

    /**
     * Reads order.createdAt, which must match this pattern and is taken as GMT; both the deadline
     * text and the 15-minute elapsed check depend on this parse.
     */
    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    /**
     * No time zone is set, so it formats in the device's default zone; for a device at GMT+8, a
     * createdAt of 10:00:00 gives a deadline shown as 18:15:00.
     */
    private val displayDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_trade_buy_result)

        // Both extras are cast to non-null types, so starting this screen without them throws here
        // rather than later.
        order = intent.getSerializableExtra("order") as IOTCOrder
        otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>

        findViewById<TextView>(ViewIds.closeBtn).setOnClickListener { closeOnClick() }
        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).let {
            it.setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
            it.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onRefresh() {
                    // During a refresh the looping animation and image replace the pull animation;
                    // onPullEnable reverses this when pulling is possible again.
                    findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.VISIBLE
                    findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.GONE
                    refreshOrder()
                }

                override fun onPullDistance(distance: Int) {
                    if (distance >= 0) {
                        // Maps pull distance to a Lottie frame with integer division: distance 100
                        // gives frame 10, distance 49 gives 9 - 10 = -1, distance 0 gives -10.
                        findViewById<LottieAnimationView>(ViewIds.pullAnimView).frame = distance / 5 - 10
                    }
                }

                override fun onPullEnable(enable: Boolean) {
                    findViewById<LottieAnimationView>(ViewIds.refreshingAnimView).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.refreshingIv).visibility = View.GONE
                    findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.VISIBLE
                }
            })
        }

        findViewById<ImageView>(ViewIds.coinIconIv).let {
            // Uses the icon of the first market whose token equals the order's tokenType; with no
            // match, null is passed to the loader.
            ImageLoader.loadPlaceholderImage(this , it ,otcMarkets.find { m->m.token == order.tokenType}?.icon)
        }
        findViewById<TextView>(ViewIds.amountTv).let {
            // stripTrailingZeros turns "1.500" into 1.5, and toPlainString keeps "100" from
            // printing as "1E+2", giving text such as "1.5 " followed by the token.
            it.text = BigDecimal(order.amount).stripTrailingZeros().toPlainString() + ' ' + order.tokenType
        }
        // The first two status dots are always blue; only the third dot changes with the order
        // status in showOrderStatus.
        findViewById<TextView>(ViewIds.status1Tv).background = createOvalBackground(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
        findViewById<TextView>(ViewIds.status2Tv).background = createOvalBackground(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
        // createdAt is in GMT; shown 15 minutes later in local time
        findViewById<TextView>(ViewIds.deadlineTv).let {
            it.text = displayDateFormat.format(Date(utcDateFormat.parse(order.createdAt).time + 1000 * 60 * 15))
        }
        findViewById<TextView>(ViewIds.totalPriceTv).let {
            it.text = "${order.totalPrice} ${order.currency}"
        }

        findViewById<TextView>(ViewIds.copyOrderNumberTv).setOnClickListener { copyOrderNumber() }
        // Must run after order is read, because it reads order.status and order.createdAt.
        showOrderStatus()
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeOnClick() {
        finish()
    }

    private fun copyOrderNumber() {
        // Hands the order number to ActivityNavigator.openDepositForAsset.
        ActivityNavigator.openDepositForAsset(this, order.orderNumber)
    }

    private fun showOrderStatus() {
        // Redraws can come from onCreate and from each successful refresh, so any earlier
        // countdown is stopped first.
        if (countDownDisposable != null && countDownDisposable?.isDisposed == false) {
            countDownDisposable?.dispose()
        }
        // Only ORDER_PROCESS leaves the third step grey; any other status paints all three steps
        // blue and hides both the countdown and the appeal row.
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value) {
            findViewById<TextView>(ViewIds.statusTv).let {
                it.textResource = R.string.str_one_trade_order_pay_success_wait
            }
            findViewById<View>(ViewIds.line2View).backgroundColor = AppUtils.resolveThemeColor(this, R.attr.b1_above_auxiliary_bg)
            findViewById<TextView>(ViewIds.status3Tv).let {
                it.textColor = AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)
                it.background = createOvalBackground(AppUtils.resolveThemeColor(this, R.attr.b1_above_auxiliary_bg))
            }
            // Elapsed time is compared in milliseconds: more than 900000 ms since creation shows
            // the appeal row at once, while exactly 15 minutes still takes the countdown branch.
            if (Date().time - utcDateFormat.parse(order.createdAt).time > 1000 * 60 * 15) {
                findViewById<TextView>(ViewIds.countDownTv).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.appealLayout).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(ViewIds.countDownTv).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.appealLayout).visibility = View.GONE
                // The timer gets the countdown TextView, the label resource and the parsed
                // creation time; startCountdown may return null, in which case nothing is stored.
                CountdownTimer(findViewById(ViewIds.countDownTv), R.string.str_one_trade_order_time_to_appeal, utcDateFormat.parse(order.createdAt)).apply {
                    onFinish = {
                        findViewById<TextView>(ViewIds.countDownTv).visibility = View.GONE
                        findViewById<LinearLayout>(ViewIds.appealLayout).visibility = View.VISIBLE
                        findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).post {
                            // Posting to the layout shows the refresh spinner and then fetches the
                            // order, so the screen updates when the countdown ends without a
                            // manual pull.
                            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(true)
                            refreshOrder()
                        }
                    }
                }.startCountdown()?.let {
                    if (countDownDisposable != null && countDownDisposable?.isDisposed == false) {
                        countDownDisposable?.dispose()
                    }
                    countDownDisposable = it
                    // Also registered with the base activity's disposables, apart from the
                    // countDownDisposable field.
                    addDisposable(it)
                }
            }

        } else {
            findViewById<TextView>(ViewIds.statusTv).let {
                it.textResource = R.string.str_one_trade_order_buy_success_str
            }
            findViewById<View>(ViewIds.line2View).backgroundColor = AppUtils.resolveThemeColor(this, R.attr.b1_blue)
            findViewById<TextView>(ViewIds.status3Tv).let {
                it.textColor = AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
                it.background = createOvalBackground(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
            }
            findViewById<TextView>(ViewIds.status3TitleTv).let {
                it.textColor = AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
            }
            findViewById<TextView>(ViewIds.countDownTv).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.appealLayout).visibility = View.GONE
        }
    }

    /**
     * Returns a new oval filled with the given color; each call creates a separate drawable, so
     * views never share one.
     */
    private fun createOvalBackground(color: Int): Drawable {
        return ShapeDrawable(OvalShape()).apply {
            paint.color = color
        }
    }

    /**
     * Fetches the order by orderNumber and, on success, replaces order and redraws through
     * showOrderStatus. The pull-to-refresh listener and the countdown finish both call this.
     */
    private fun refreshOrder() {
        addDisposable(
                AccountActions.fetchOrderDetail(order.orderNumber)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            // Runs on the main thread after success or error, so the spinner stops
                            // whether or not the fetch worked.
                            findViewById<SuperSwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setRefreshing(false)
                        }
                        .subscribe(Consumer<Array<Any>> {
                            // Takes the first element of the result array as the new order;
                            // showOrderStatus then redraws and restarts the countdown if needed.
                            order = it[0] as IOTCOrder
                            showOrderStatus()
                        }, Consumer<Throwable> {
                            // Errors that the token-expiry handler does not consume are shown
                            // through ErrorToaster with an empty extra message; order stays
                            // unchanged.
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                ErrorToaster.showError(it, this, "")
                            }
                        })
        )
    }

    /**
     * Passes every key event to the base class unchanged.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override calls super between the instrumentation begin and end calls, so the
     * timing covers only the base class's work.
     */
    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
