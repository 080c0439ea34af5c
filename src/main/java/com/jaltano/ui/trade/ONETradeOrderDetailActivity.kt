/*
 * Displays one OTC trade order for either the buying or the selling party and drives the actions
 * that side may take on it. onCreate reads the order, side flag and market list from the intent,
 * initViews wires the views that depend only on the side, and bindOrder fills every field and
 * picks the status text, countdown and action panel for the order's status and pay status. A
 * ten-second polling timer, pull-to-refresh and the countdown's completion all lead into
 * refreshOrder, which refetches the order, replaces the order field and calls bindOrder again, so
 * bindOrder must be safe to run repeatedly on the same views. Cancel, mark-paid, release, image
 * and profile lookups each run one blocking API call on the io scheduler behind a cancellable
 * loading dialog, then either refresh or move to another screen.
 */
package com.jaltano.ui.trade

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.MagnifyImageActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.dialog.OTCPinFormDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OTCMarkets
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.otc.IOTCOtherSummary
import com.jaltano.otc.IOTCPayment
import com.jaltano.otc.OTCApiException
import com.jaltano.ui.OtcConfirmCancelDialog
import com.jaltano.ui.OtcConfirmReleaseDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.copyToClipboard
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxF
import com.jaltano.util.getWechatAppId
import com.jaltano.util.groupByFour
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.showError
import com.jaltano.util.themedIcon
import com.tencent.mm.opensdk.openapi.WXAPIFactory


import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import one.big.R

/**
 * Expects the intent to carry a serializable "order", an "is_buy" flag and a serializable
 * "otcMarkets" list, all read in onCreate before any view is bound.
 */
class ONETradeOrderDetailActivity : BaseActivity() {
    /**
     * Replaced wholesale by each successful refreshOrder; click handlers read this field when
     * tapped, so actions taken after a refresh use the newest order.
     */
    private lateinit var order: IOTCOrder
    /**
     * The payment method the order was placed against, chosen in bindOrder by matching
     * prePayAccountId; the copy, mark-paid, image and open-app actions read it, so it is valid
     * only after the first bindOrder.
     */
    private lateinit var mPayment: IOTCPayment
    /**
     * Not displayed here; only forwarded unchanged to the buy-result and sell-done screens.
     */
    private lateinit var otcMarkets: List<OTCMarkets>
    /**
     * Ticker for the unpaid-order countdown; bindOrder disposes it before deciding whether to
     * start a new one, so repeated binds never leave two tickers writing the status views.
     */
    private var countDownDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * The in-flight order fetch, if any; refreshOrder checks it to drop a duplicate poll or to
     * dispose it when a refresh is forced.
     */
    private var refreshDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Probed once in onCreate and not re-checked on refresh, so installing the app while this
     * screen is open does not reveal the open-app button.
     */
    private var isAlipayInstalled = false
    private var isWechatInstalled = false
    /**
     * Ten-second polling subscription; it is disposed explicitly in onDestroy, while the other
     * subscriptions are only passed to addDisposable.
     */
    private var timerDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Parses server timestamps as GMT; startCountDown and the created-at label both depend on this
     * zone, so changing it shifts the countdown by the device's UTC offset.
     */
    private val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    /**
     * Uses the device's default zone, so a createdAt of 12:00:00 parsed as GMT is shown as
     * 20:00:00 on a device set to UTC+8.
     */
    private val displayFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())

    /**
     * True when the current user is the buyer: selects the seller as counterpart, the buy action
     * panel and buyer-only rows such as payee name and payment image.
     */
    private var isBuy = false

    /**
     * Order matters here: the intent fields and app probes must be set before initViews and
     * bindOrder read them, and initViews must set the content view before bindOrder looks up any
     * view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        // The side flag defaults to false, so a missing extra shows the seller view.
        order = intent.getSerializableExtra("order") as IOTCOrder
        isBuy = intent.getBooleanExtra("is_buy", false)
        otcMarkets = intent.getSerializableExtra("otcMarkets") as List<OTCMarkets>
        // Payment apps are probed before binding because bindOrder uses these flags to decide
        // whether the buyer sees the open-app button.
        isAlipayInstalled = isAlipayAvailable()
        isWechatInstalled = isWechatAvailable()
        initViews()
        bindOrder()
        // Shows the side-specific tip dialog provided by OTCOrderDetailActivity.
        OTCOrderDetailActivity.showOtcTipDialog(this, isBuy)
        // interval with zero initial delay fires a silent, non-forced refresh at once and then
        // every ten seconds; refreshOrder(false, false) skips the tick while a pull-to-refresh is
        // showing or an earlier fetch is still running, and a failed tick shows no error.
        timerDisposable = io.reactivex.Observable.interval(0L, 10L, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
            ).subscribe(io.reactivex.functions.Consumer<Long> {
                refreshOrder(false, false)
            })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    override fun onDestroy() {
        // Stops polling so no refresh is started against a destroyed activity.
        timerDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Sets up everything that depends only on the side and the initial order: icons, click
     * handlers, button backgrounds and side-specific titles. It runs once, so the title and
     * currency label keep the values of the order the screen was opened with even after refreshes.
     */
    private fun initViews() {
        setContentView(R.layout.activity_one_trade_order_detail)
        val activityContext: Context = this
        findViewById<ImageView>(ViewIds.backIv).run {
            setImageDrawable(activityContext.themedIcon(R.drawable.ic_back_arrow_left_white))
            this.setOnClickListener {
                finish()
            }
        }
        // The chat icon opens the order's chat thread, see openChat.
        findViewById<ImageView>(ViewIds.chatIv).run {
            setImageDrawable(activityContext.themedIcon(R.drawable.ic_chat_dot_white))
            this.setOnClickListener {
                openChat()
            }
        }
        val refreshLayout = findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout)
        refreshLayout.setHeaderView(LayoutInflater.from(activityContext).inflate(R.layout.view_swipe_refresh, null, false))
        // The refresh layout reports pull progress, release and reset; the listener swaps between
        // a scrubbed pull animation and a loading animation with its background.
        refreshLayout.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            // On release the pull animation is replaced by the loading one and a forced, loading
            // refresh starts, which disposes any silent poll already in flight.
            override fun onRefresh() {
                findViewById<LottieAnimationView>(ViewIds.loadingAnimView).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.loadingBgIv).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.GONE
                refreshOrder(true, true)
            }

            override fun onPullDistance(progress: Int) {
                // Maps pull distance onto animation frames: progress 100 gives frame 10, progress
                // 50 gives frame 0, and anything below 50 gives a negative frame; negative
                // progress is ignored.
                if (progress >= 0) {
                    findViewById<LottieAnimationView>(ViewIds.pullAnimView).setFrame(progress / 5 - 10)
                }
            }

            override fun onPullEnable(childUp: Boolean) {
                // Restores the pull animation so the next gesture starts from the scrubbing state.
                findViewById<LottieAnimationView>(ViewIds.loadingAnimView).visibility = View.GONE
                findViewById<ImageView>(ViewIds.loadingBgIv).visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.pullAnimView).visibility = View.VISIBLE
            }

        })
        // The buyer gets cancel, open-payment-app, mark-paid and complain buttons; the seller gets
        // a wait button, complain and release. Which of these panels is visible is decided later
        // in bindOrder.
        if (isBuy) {
            findViewById<TextView>(ViewIds.titleTv).text = "${getString(R.string.otc_trade_buy)} ${order.tokenType}"
            findViewById<TextView>(ViewIds.totalCashTitleTv).setText(R.string.str_one_trade_order_buy_cash_title)
            findViewById<TextView>(ViewIds.paymentTitleTv).setText(R.string.order_filter_pay_method)
            findViewById<TextView>(ViewIds.userRealNameTitleTv).setText(R.string.str_one_trade_order_seller_real_name)
            findViewById<TextView>(ViewIds.userNickNameTitleTv).setText(R.string.otc_order_seller_nickname)

            // A transparent divider 13dp wide and 1px high serves as spacing between the buy
            // action buttons; LinearLayout draws dividers only where its showDividers setting asks
            // for them.
            findViewById<LinearLayout>(ViewIds.buyActionLayout).dividerDrawable =
                    ShapeDrawable(RectShape() as Shape).run {
                        paint.color = Color.TRANSPARENT
                        intrinsicWidth = 13.dpToPx()
                        intrinsicHeight = 1
                        this
                    }
            findViewById<TextView>(ViewIds.cancelOrderTv)
                .run {
                    background = createBackground(
                        activityContext.resolveThemeColor(R.attr.b1_secondary_relative_to_blue_button)
                    )
                    setOnClickListener {
                        cancelOrder()
                    }
                }
            // Its label and visibility are set per payment type in bindOrder.
            findViewById<TextView>(ViewIds.openPaymentAppTv).run {
                background = createBackground(activityContext.resolveThemeColor(R.attr.b1_blue))
                setOnClickListener {
                    openPaymentApp()
                }
            }
            // Mark-paid goes through a confirmation dialog first, see showConfirmPaidDialog.
            findViewById<TextView>(ViewIds.paidTv).run {
                background = createBackground(activityContext.resolveThemeColor(R.attr.b1_blue))
                setOnClickListener {
                    showConfirmPaidDialog()
                }
            }

            findViewById<TextView>(ViewIds.buyComplainTv).run {
                background = createBackground(resources.getColor(R.color.white_EEF2F6))
                setOnClickListener {
                    openComplain()
                }
            }
        } else {
            findViewById<TextView>(ViewIds.titleTv).text = "${getString(R.string.otc_trade_sell)} ${order.tokenType}"
            findViewById<TextView>(ViewIds.totalCashTitleTv).setText(R.string.str_one_trade_order_sell_cash_title)
            findViewById<TextView>(ViewIds.paymentTitleTv).setText(R.string.otc_trade_payment_method)
            findViewById<TextView>(ViewIds.userRealNameTitleTv).setText(R.string.str_one_trade_order_buyer_real_name)
            findViewById<TextView>(ViewIds.userNickNameTitleTv).setText(R.string.otc_order_buyer_nickname)
            // The seller's wait button gets a disabled-looking background and no click listener;
            // it is visible only while the buyer still has to pay.
            findViewById<TextView>(ViewIds.sellWaitTv).background = createBackground(
                activityContext.resolveThemeColor(R.attr.b1_disabled_button)
            )
            findViewById<TextView>(ViewIds.sellComplainTv).run {
                background = createBackground(
                    activityContext.resolveThemeColor(R.attr.b1_secondary_relative_to_blue_button)
                )
                setOnClickListener {
                    openComplain()
                }
            }
            // Release needs a confirmation and a PIN, see releaseToken.
            findViewById<TextView>(ViewIds.releaseTv).run {
                background = createBackground(activityContext.resolveThemeColor(R.attr.b1_blue))
                setOnClickListener {
                    releaseToken()
                }
            }
        }
        // The copy and detail handlers below are shared by both sides; the rows they sit in are
        // shown or hidden by bindOrder.
        findViewById<ImageView>(ViewIds.copyTotalCashIv).run {
            setOnClickListener {
                copyTotalPrice()
            }
        }
        findViewById<ImageView>(ViewIds.copyPaymentAccountIv).run {
            setOnClickListener {
                copyPaymentAccount()
            }
        }
        findViewById<ImageView>(ViewIds.copyOrderNumberIv).run {
            setOnClickListener {
                copyOrderNumber()
            }
        }
        findViewById<ImageView>(ViewIds.copyPayeeNameIv).run {
            setOnClickListener {
                copyPayeeName()
            }
        }
        findViewById<ImageView>(ViewIds.copyTaxNumIv).run {
            setOnClickListener {
                copyPaymentTaxNum()
            }
        }
        // Tapping the payment image downloads it and opens it enlarged, see showPaymentImage.
        findViewById<ImageView>(ViewIds.paymentImageIv).run {
            setOnClickListener {
                showPaymentImage()
            }
        }
        // Tapping the counterpart's row opens either a merchant page or a personal summary, see
        // openUserInfo.
        findViewById<LinearLayout>(ViewIds.userInfoLayout).run {
            setOnClickListener {
                openUserInfo()
            }
        }
        findViewById<RelativeLayout>(ViewIds.complainLayout).run {
            background = createBackground(activityContext.resolveThemeColor(R.attr.b1_background))
        }
        // Set once here rather than in bindOrder, so it keeps the currency of the order from the
        // intent.
        findViewById<TextView>(ViewIds.totalCashCurrencyTv).run {
            text = order.currency
        }
    }

    /**
     * Fills every order-dependent view and selects the visible panels from status and pay status.
     * Shared rows are first set back to VISIBLE because the cancelled branch hides them, and each
     * branch sets the panels it owns, so rebinding after a refresh does not carry over visibility
     * from an earlier state.
     */
    @SuppressLint("SetTextI18n")
    private fun bindOrder() {
        findViewById<TextView>(ViewIds.totalCashTv).run {
            text = order.totalPrice
        }
        findViewById<TextView>(ViewIds.unitPriceTv).run {
            text = "${order.price} ${order.currency}/${order.tokenType}"
        }
        findViewById<TextView>(ViewIds.totalAmountTv).run {
            text = "${order.amount} ${order.tokenType}"
        }
        // These rows are forced visible on each bind because the cancelled branch below hides
        // them.
        findViewById<View>(ViewIds.paymentLayout).run {
            visibility = View.VISIBLE
        }
        findViewById<View>(ViewIds.paymentAccountLayout).run {
            visibility = View.VISIBLE
        }
        findViewById<View>(ViewIds.userRealNameLayout).run {
            visibility = View.VISIBLE
        }
        findViewById<View>(ViewIds.dividerView).run {
            visibility = View.VISIBLE
        }
        // The payee name row is shown only to the buyer.
        findViewById<View>(ViewIds.payeeNameLayout).run {
            visibility = if (isBuy) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Requires one of order.payments to have the id prePayAccountId; if none matches, the !!
        // throws and binding stops. Inside apply, unqualified names such as accountId and extra
        // refer to that payment.
        order.payments.firstOrNull {
            it.id == order.prePayAccountId
        }!!.apply {
            val account: String
            val paymentType = paymentType
            // Each recognised payment type sets its own icon, labels, bank-name, payment-image and
            // PIX tax-number rows, plus the buyer's open-app button; an unrecognised type only
            // sets the account text and leaves those rows as the previous bind left them.
            if (paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                account = accountId
                findViewById<ImageView>(ViewIds.paymentIv)
                    .run {
                        setImageResource(R.drawable.ic_payment_alipay)
                    }
                findViewById<TextView>(ViewIds.paymentNameTv).setText(R.string.otc_trade_pay_alipay)
                findViewById<TextView>(ViewIds.paymentAccountTitleTv).setText(R.string.otc_pay_alipay_account_str)
                findViewById<View>(ViewIds.bankNameLayout).visibility = View.GONE
                findViewById<View>(ViewIds.paymentImageLayout).run {
                    visibility =
                        if (isBuy) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
                findViewById<View>(ViewIds.pixTaxNumLayout).visibility = View.GONE

                // The open-app button appears only if the probe in onCreate found an activity for
                // the Alipay scheme.
                if (isBuy) {
                    findViewById<TextView>(ViewIds.openPaymentAppTv).run {
                        visibility =
                            if (isAlipayInstalled) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        setText(R.string.str_one_trade_order_open_alipay)
                    }
                }

            } else if (paymentType == Constants.OTCPaymentType.BANK.value) {
                findViewById<ImageView>(ViewIds.paymentIv).run {
                    setImageResource(R.drawable.ic_payment_bank)
                }
                findViewById<TextView>(ViewIds.paymentNameTv).setText(R.string.otc_trade_pay_bank)
                findViewById<TextView>(ViewIds.paymentAccountTitleTv).setText(R.string.otc_payment_bank_number_title)
                findViewById<View>(ViewIds.bankNameLayout).run {
                    visibility = View.VISIBLE
                }
                findViewById<TextView>(ViewIds.bankNameTv).run {
                    text = extra.bankName
                }
                findViewById<View>(ViewIds.paymentImageLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.pixTaxNumLayout).visibility = View.GONE
                if (isBuy) {
                    findViewById<TextView>(ViewIds.openPaymentAppTv).run {
                        visibility = View.GONE
                    }
                }
                // Bank numbers are shown grouped by groupByFour, but copyPaymentAccount copies the
                // raw accountId, so the clipboard gets the number without the display grouping.
                account = accountId.groupByFour()
            } else if (paymentType == Constants.OTCPaymentType.WECHAT.value) {
                account = accountId
                findViewById<ImageView>(ViewIds.paymentIv)
                    .run {
                        setImageResource(R.drawable.ic_payment_wechat)
                    }
                findViewById<TextView>(ViewIds.paymentNameTv).setText(R.string.otc_trade_pay_wechat)
                findViewById<TextView>(ViewIds.paymentAccountTitleTv).setText(R.string.otc_pay_wechat_account_str)
                findViewById<View>(ViewIds.bankNameLayout).visibility = View.GONE
                findViewById<View>(ViewIds.paymentImageLayout).run {
                    visibility =
                        if (isBuy) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
                findViewById<View>(ViewIds.pixTaxNumLayout).visibility = View.GONE
                if (isBuy) {
                    findViewById<TextView>(ViewIds.openPaymentAppTv).run {
                        visibility =
                            if (isWechatInstalled) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        setText(R.string.str_one_trade_order_open_wechat)
                    }
                }
            } else if (paymentType == Constants.OTCPaymentType.PIX.value) {
                // PIX shows the key and the tax-number row, with no payment image and no app
                // shortcut.
                account = accountId
                findViewById<ImageView>(ViewIds.paymentIv)
                    .run {
                        setImageResource(R.drawable.ic_gather_pix)
                    }
                findViewById<TextView>(ViewIds.paymentNameTv).setText(R.string.otc_gather_payment_pix)
                findViewById<TextView>(ViewIds.paymentAccountTitleTv).setText(R.string.otc_pix_key)
                findViewById<View>(ViewIds.bankNameLayout).visibility = View.GONE
                findViewById<View>(ViewIds.paymentImageLayout).visibility = View.GONE
                findViewById<View>(ViewIds.pixTaxNumLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.pixTaxNumTv).run {
                    text = taxNum
                }

                if (isBuy) {
                    findViewById<TextView>(ViewIds.openPaymentAppTv).run {
                        visibility = View.GONE
                    }
                }
            } else {
                account = accountId
            }
            // Only the displayed text may be grouped; the stored payment keeps the raw account id.
            findViewById<TextView>(ViewIds.paymentAccountTv).run {
                text = account
            }
            findViewById<TextView>(ViewIds.payeeNameTv).run {
                text = extra.name
            }
            // Keeps the bound payment for later handlers; assigned inside apply, so it is the same
            // object whose details were just displayed.
            mPayment = this
        }
        // The counterpart is the seller for a buyer and the buyer for a seller; the !! requires
        // that party to be present on the order.
        order.let { order ->
            val user = (if (isBuy) {
                order.seller
            } else {
                order.buyer
            })!!
            findViewById<TextView>(ViewIds.userRealNameTv).run {
                text = user.realName
            }
            findViewById<TextView>(ViewIds.userNickNameTv).run {
                text = user.nickName
            }
            findViewById<TextView>(ViewIds.orderNumberTv).run {
                text = order.orderNumber
            }
            findViewById<TextView>(ViewIds.createdAtTv).run {
                // Converts the GMT creation time to the device zone; a createdAt not matching the
                // pattern makes parse throw a ParseException.
                text = displayFormat.format(utcFormat.parse(order.createdAt))
            }
            // The pay tip and complaint panel start hidden on every bind; only the unpaid-buyer
            // and paid branches turn them back on.
            findViewById<View>(ViewIds.payTipLayout).run {
                visibility = View.GONE
            }

            // The ad remark is handed to AccountActions.linkifyPhone together with the remark view
            // rather than set as plain text.
            AccountActions.linkifyPhone(this, findViewById(ViewIds.remark), order.adInfo.remark)

            findViewById<View>(ViewIds.complainLayout).visibility = View.GONE
            // Stops any countdown from a previous bind before the status branches decide whether
            // to start a new one.
            countDownDisposable?.run {
                if (!isDisposed()) {
                    dispose()
                }
            }
            // Unpaid in-process orders start the countdown, paid ones show the waiting or release
            // panel plus complaint info, cancelled ones hide actions and payment details, and
            // finished ones hide only the actions. A status or pay status outside these cases
            // changes no panel and leaves the status texts from the previous bind.
            if (order.status == Constants.OrderStatus.ORDER_PROCESS.value) {
                if (order.payStatus == Constants.OrderPayStatus.UNPAID.value) {
                    if (isBuy) {
                        findViewById<TextView>(ViewIds.statusTv).setText(R.string.otc_trade_wait_to_pay)
                        // For the buyer the remaining time goes into the description; when the
                        // countdown completes, a forced refresh loads whatever state the server
                        // moved the order to.
                        startCountDown({
                            findViewById<TextView>(ViewIds.statusDescrTv).text =
                                getString(R.string.otc_pay_time_left_to_pay, it)
                        }) {
                            scheduleRefresh()
                        }
                        findViewById<LinearLayout>(ViewIds.payTipLayout).run {
                            visibility = View.VISIBLE
                        }
                        findViewById<LinearLayout>(ViewIds.buyActionLayout).run {
                            visibility = View.VISIBLE
                        }
                        findViewById<FrameLayout>(ViewIds.buyPaidLayout).run {
                            visibility = View.GONE
                        }
                    } else {
                        // For the seller the remaining time replaces the status title itself, with
                        // a fixed description beneath.
                        startCountDown({
                            findViewById<TextView>(ViewIds.statusTv).text = it
                        }) {
                            scheduleRefresh()
                        }
                        findViewById<TextView>(ViewIds.statusDescrTv).setText(R.string.str_one_trade_order_buyer_time_out
                        )
                        // The seller is waiting for payment: wait panel shown, release panel
                        // hidden.
                        findViewById<FrameLayout>(ViewIds.sellWaitLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.sellReleaseLayout).run {
                            visibility = View.GONE
                        }
                    }
                } else if (order.payStatus == Constants.OrderPayStatus.PAID.value) {
                    // Once paid, the buyer's action buttons give way to the paid panel.
                    if (isBuy) {
                        findViewById<TextView>(ViewIds.statusTv).setText(R.string.otc_trade_wait_coin)
                        findViewById<TextView>(ViewIds.statusDescrTv).setText(R.string.otc_order_i_have_paid_wait_trader
                        )
                        findViewById<LinearLayout>(ViewIds.buyActionLayout).run {
                            visibility = View.GONE
                        }
                        findViewById<FrameLayout>(ViewIds.buyPaidLayout).run {
                            visibility = View.VISIBLE
                        }
                    } else {
                        // The seller can now release, so the release panel replaces the wait
                        // panel.
                        findViewById<TextView>(ViewIds.statusTv).setText(R.string.otc_trade_wait_your_release
                        )
                        findViewById<TextView>(ViewIds.statusDescrTv).setText(R.string.str_one_trade_order_wait_your_release_descr
                        )
                        findViewById<FrameLayout>(ViewIds.sellWaitLayout).visibility = View.GONE
                        findViewById<LinearLayout>(ViewIds.sellReleaseLayout).run {
                            visibility = View.VISIBLE
                        }
                    }
                    // Complaint details are bound only for paid in-process orders; every other
                    // state keeps the complaint panel hidden.
                    bindComplainInfo()
                }
            } else if (order.status == Constants.OrderStatus.ORDER_CANCEL.value) {
                // Cancelled orders use the same description text for both sides.
                findViewById<TextView>(ViewIds.statusTv).setText(R.string.otc_trade_cancel)
                findViewById<TextView>(ViewIds.statusDescrTv).setText(R.string.str_one_trade_order_buyer_cancel
                )
                if (isBuy) {
                    findViewById<LinearLayout>(ViewIds.buyActionLayout).visibility = View.GONE
                    findViewById<FrameLayout>(ViewIds.buyPaidLayout).run {
                        visibility = View.GONE
                    }
                } else {
                    findViewById<FrameLayout>(ViewIds.sellWaitLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.sellReleaseLayout).run {
                        visibility = View.GONE
                    }
                }
                // A cancelled order hides the whole payment and counterpart detail block; a later
                // bind shows it again if the order reaches another state.
                findViewById<View>(ViewIds.paymentLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.paymentAccountLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.paymentImageLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.bankNameLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.userRealNameLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.payeeNameLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.pixTaxNumLayout).run {
                    visibility = View.GONE
                }
                findViewById<View>(ViewIds.dividerView).run {
                    visibility = View.GONE
                }
            } else if (order.status == Constants.OrderStatus.ORDER_DONE.value) {
                findViewById<TextView>(ViewIds.statusTv).setText(R.string.otc_trade_finish)
                findViewById<TextView>(ViewIds.statusDescrTv).setText(R.string.otc_order_complete_thank_you
                )
                if (isBuy) {
                    findViewById<LinearLayout>(ViewIds.buyActionLayout).visibility = View.GONE
                    findViewById<FrameLayout>(ViewIds.buyPaidLayout).run {
                        visibility = View.GONE
                    }
                } else {
                    findViewById<FrameLayout>(ViewIds.sellWaitLayout).visibility = View.GONE
                    findViewById<LinearLayout>(ViewIds.sellReleaseLayout).run {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    // Counts down the 15 minutes an unpaid order stays open after creation
    private fun startCountDown(onTick: (time: String) -> Unit, onFinish: () -> Unit) {
        // Elapsed seconds since creation; an order created 100 s ago gives diff 100 and a
        // countdown from 800.
        val nowDate = Date()

        val diff = (nowDate.time - utcFormat.parse(order.createdAt).time) / 1000
        // Past the 15-minute window it shows 00:00 once and returns without calling onFinish, so
        // no refresh is scheduled from here; the polling timer still picks up changes.
        if (diff > 15 * 60) {
            onTick("00:00")
            return
        }
        // Seconds left. A device clock behind the server makes diff negative, e.g. diff -30 gives
        // 930 and a first tick of 15:30.
        val countSecond = 15 * 60L - diff
        // interval emits 0, 1, 2, ..., take keeps countSecond + 1 items and map turns them into
        // countSecond down to 0, so the last tick shows 00:00 and completion then calls onFinish.
        // With diff exactly 900, one 00:00 tick is followed by onFinish.
        countDownDisposable =
            io.reactivex.Observable.interval(0L, 1L, TimeUnit.SECONDS).take(1L + countSecond).map { countSecond - it }
                .observeOn(
                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread()
                ).subscribe(io.reactivex.functions.Consumer<Long> {
                    // Formats seconds as mm:ss, e.g. 800 gives min 13, sec 20 and "13:20"; the %
                    // 60 on minutes would wrap them only if more than an hour remained.
                    val min = it / 60 % 60
                    val sec = it % 60
                    val minFormat = if (min < 10) {
                        "0$min"
                    } else {
                        min.toString()
                    }
                    val secFormat = if (sec < 10) {
                        "0$sec"
                    } else {
                        sec.toString()
                    }
                    onTick("$minFormat:$secFormat")
                }, io.reactivex.functions.Consumer<Throwable> { ignoreError(it) }) {
                    // Runs only on normal completion; errors go to ignoreError, which does
                    // nothing, so a failed ticker never schedules a refresh.
                    onFinish()
                }
        // Also kept in countDownDisposable so the next bindOrder can stop it.
        addDisposable(countDownDisposable!!)
    }

    /**
     * Shows the complaint panel only when the order carries a complaint; a status other than 1, 2
     * or 3 gives an empty status text.
     */
    private fun bindComplainInfo() {
        if (order.complain == null) {
            findViewById<RelativeLayout>(ViewIds.complainLayout).visibility = View.GONE
            return
        }
        order.complain!!.run {
            findViewById<TextView>(ViewIds.complainStatusTv).run {
                text = when (status) {
                    1 -> getString(R.string.otc_trade_complain_appealing)
                    2 -> getString(R.string.otc_trade_complain_completed)
                    3 -> getString(R.string.otc_trade_complain_failed)
                    else -> ""
                }
            }
            findViewById<TextView>(ViewIds.complainReason).run {
                // Reason ids 1 to 6 each select a string resource; any other id passes 0 to
                // setText.
                setText(when (reasonId) {
                    1 -> R.string.otc_trade_complain_buyer_has_paid_seller_not_released
                    2 -> R.string.otc_trade_complain_seller_not_received
                    3 -> R.string.otc_trade_complain_other_reason
                    4 -> R.string.otc_trade_complain_malicious_lock
                    5 -> R.string.otc_trade_complain_buyer_timeout
                    6 -> R.string.otc_trade_complain_buyer_not_real_name
                    else -> 0
                })
            }
            findViewById<TextView>(ViewIds.complainDetailTv).run {
                text = detail
            }
            findViewById<RelativeLayout>(ViewIds.complainLayout).run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Posts the forced, loading refresh to the refresh layout's queue, so it runs on the main
     * thread after the current callback, such as a countdown completion or a finished cancel, has
     * returned.
     */
    private fun scheduleRefresh() {
        findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).post {
            refreshOrder(true, true)
        }
    }

    /**
     * doLoading controls the spinner and error messages; force controls whether an in-flight fetch
     * is disposed or this call is dropped. Polling passes false/false, while the pull gesture and
     * scheduleRefresh pass true/true.
     */
    private fun refreshOrder(doLoading: Boolean, force: Boolean) {
        // A silent poll yields to a pull-to-refresh that is already showing its spinner.
        if (!doLoading && findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing()) {
            return
        }
        // A forced call disposes the previous fetch, whose doFinally runs on disposal, before the
        // new fetch subscribes and may raise the spinner again.
        if (force) {
            refreshDisposable?.dispose()
        } else if (refreshDisposable != null && !refreshDisposable!!.isDisposed()) {
            return
        }
        refreshDisposable = AccountActions.fetchOrderDetail(order.orderNumber)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> {
                // Raises the spinner only for loading refreshes and only if the pull gesture has
                // not already done so.
                if (doLoading && !findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).isRefreshing()) {
                    findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).setRefreshing(true)
                }
            })
            .doFinally {
                // Only loading refreshes lower the spinner, so a finished silent poll never hides
                // a spinner raised by a pull.
                if (doLoading) {
                    findViewById<SuperSwipeRefreshLayout>(ViewIds.refreshLayout).setRefreshing(false)
                }

            }.subscribe({ result ->
                this.order = result[0] as IOTCOrder

                // The first item of the fetch result has just replaced order; the whole screen is
                // rebound from it, which also restarts or stops the countdown.
                bindOrder()
            }) {
                // Token-expiry errors are handled by TokenExpiryHandler; other errors are shown
                // only for loading refreshes, so failed polls stay silent.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    if (doLoading) {
                        it.showError(this, "")
                    }
                }
            }
        // Kept in refreshDisposable for the next refreshOrder check and also registered through
        // addDisposable.
        addDisposable(refreshDisposable!!)
    }

    /**
     * Rounded 3dp rectangle filled with the given colour, used as the background of the action
     * buttons and the complaint panel.
     */
    private fun createBackground(fillColor: Int): Drawable {
        return GradientDrawable().apply {
            setColor(ColorStateList.valueOf(fillColor))
            cornerRadius = 3.dpToPxF()
        }
    }

    /**
     * 撤单
     */
    private fun cancelOrder() {
        // After the user confirms, cancels the order on the io scheduler behind a loading dialog;
        // success triggers a forced refresh instead of editing local state, so the screen shows
        // whatever status the server returns.
        OtcConfirmCancelDialog(this) {
            val dialog = LoadingDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            // The request flows in this class share one shape: a blocking OTC API call wrapped in
            // Single.create, subscribed on io and observed on main, with the loading dialog shown
            // on subscribe and dismissed in doFinally whether the call succeeds, fails or is
            // disposed.
            addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<Any> { emitter ->
                JaltanoConfig.getOtcApi().cancelOrder(order.orderNumber)
                // Emits only while a subscriber is still attached; an exception thrown by the API
                // call is passed by Single.create to the error handler.
                if (!emitter.isDisposed()) {
                    emitter.onSuccess("success")
                }
            }).toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    dialog.show()
                    // Backing out of the loading dialog disposes the request, so neither the
                    // success nor the error handler runs afterwards.
                    dialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    dialog.dismiss()
                }
                .subscribe({
                    scheduleRefresh()
                }) {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(this@ONETradeOrderDetailActivity, null)
                    }
                })
        }
            .show()
    }

    /**
     * Swallows the throwable; used as the countdown's error consumer.
     */
    private fun ignoreError(it: Throwable) {

    }

    /**
     * Asks for confirmation, then reports payment for the displayed payment method (mPayment.id);
     * on success it opens the buy-result screen with the order returned by the server and the
     * market list, and finishes this screen.
     */
    private fun showConfirmPaidDialog() {
        CommonDialog.Builder(this)
            .setCustomViewRes(R.layout.view_otc_trade_confirm_paid)
            .setCancelButtonRes(R.string.str_cancel, null)
            .setConfirmButtonRes(R.string.otc_order_i_have_paid) { _ ->
                val dialog = LoadingDialog(this)
                dialog.setCanceledOnTouchOutside(false)
                // orderHasPaid returns the updated order, and that object is what the result
                // screen receives.
                addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<IOTCOrder> { emitter ->
                    val paidOrder = JaltanoConfig.getOtcApi().orderHasPaid(
                        order.orderNumber,
                        mPayment.id
                    )
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(paidOrder)
                    }
                }).toObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                        dialog.show()
                        dialog.setOnCancelListener {
                            if (!disposable.isDisposed()) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        dialog.dismiss()
                    }
                    .subscribe({ paidOrder ->
                        org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(
                            this,
                            ONETradeBuyResultActivity::class.java,
                            arrayOf<Pair<String, Any?>>("order" to paidOrder, "otcMarkets" to otcMarkets)
                        )
                        finish()
                    }) {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            it.showError(this, "")
                        }
                    }
                )
            }
            .build()
            .show()
    }

    /**
     * 确认释放tone
     */
    private fun releaseToken() {
        // Two dialogs in sequence: a release confirmation, then a PIN form whose value is sent
        // with the order number. On success the sell-done screen receives the token type, amount
        // and market list, and this screen finishes.
        OtcConfirmReleaseDialog(this) {
            OTCPinFormDialog(this) { pin ->
                val dialog = LoadingDialog(this)
                dialog.setCanceledOnTouchOutside(false)
                addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<Any> { emitter ->
                    JaltanoConfig.getOtcApi().releaseToken(order.orderNumber, pin)
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess("success")
                    }
                }).toObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                        dialog.show()
                        dialog.setOnCancelListener {
                            if (!disposable.isDisposed()) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally {
                        dialog.dismiss()
                    }
                    .subscribe({
                        org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(
                            this,
                            ONETradeSellDoneActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                "asset_name" to order.tokenType,
                                "amount" to order.amount,
                                "otcMarkets" to otcMarkets
                            )
                        )
                        finish()
                    }) {
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            // Two OTCApiException codes each map to their own long toast through
                            // showSuccessMessageRes; other API codes go to showError with null,
                            // and non-API errors with an empty string.
                            if (it is OTCApiException) {
                                when (it.errorCode) {
                                    40104 -> showSuccessMessageRes(
                                        R.string.account_asset_pin_incorrect, Toast.LENGTH_LONG
                                    )
                                    40355 -> showSuccessMessageRes(
                                        R.string.asset_pin_has_freezing_with_2_hours, Toast.LENGTH_LONG
                                    )
                                    else -> it.showError(this, null)
                                }
                            } else {
                                it.showError(this, "")
                            }
                        }
                    })
            }.show()
        }.show()
    }


    /**
     * The copy helpers put a raw value on the clipboard and all show the same copied toast.
     */
    private fun copyTotalPrice() {
        copyToClipboard(order.totalPrice)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    private fun copyPaymentAccount() {
        copyToClipboard(mPayment.accountId)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    private fun copyOrderNumber() {
        copyToClipboard(order.orderNumber)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    private fun copyPaymentTaxNum() {
        copyToClipboard(mPayment.taxNum)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    /**
     * Copies the payee name as displayed; the elvis return skips both the copy and the toast if
     * the text is null.
     */
    private fun copyPayeeName() {
        copyToClipboard(
            findViewById<TextView>(ViewIds.payeeNameTv).text?.toString() ?: return
        )
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    /**
     * Downloads mPayment.image to a local file on the io scheduler behind a cancellable loading
     * dialog, then opens MagnifyImageActivity with the file's absolute path; errors here go
     * straight to showError without TokenExpiryHandler.
     */
    private fun showPaymentImage() {
        val dialog = LoadingDialog(this)
        dialog.setCanceledOnTouchOutside(false)
        addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<File> { emitter ->
            val file = AccountActions.downloadImage(mPayment.image)

            if (!emitter.isDisposed()) {
                emitter.onSuccess(file)
            }
        }).toObservable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                dialog.show()
                dialog.setOnCancelListener {
                    if (!disposable.isDisposed()) {
                        disposable.dispose()
                    }
                }
            })
            .doFinally {
                dialog.dismiss()
            }
            .subscribe({
                org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(this, MagnifyImageActivity::class.java, arrayOf<Pair<String, Any?>>("bigIma" to it.absolutePath))
            }) { t: Throwable ->
                t.showError(this, "")
            })
    }

    /**
     * Opens the order chat with the OTC token, the logged-in OTC user's cid and the order number.
     */
    private fun openChat() {
        ActivityNavigator.openOtcOrderChat(
            this,
            JaltanoConfig.getOtcToken(),
            AccountSessionManager.getInstance().getOtcLoginStatus().cid,
            order.orderNumber
        )
    }

    private fun openComplain() {
        ActivityNavigator.openComplainReasons(this, order.orderNumber)
    }

    /**
     * Role 1 opens the counterpart's merchant page with the side and currency; any other role
     * first fetches the counterpart's summary and opens OTCPersonalActivity with it.
     */
    private fun openUserInfo() {
        if (AccountSessionManager.getInstance().getOtcLoginStatus().role == 1) {
            ActivityNavigator.openOtcMerchant(
                this,
                if (isBuy) {
                    order.sellerCid
                } else {
                    order.buyerCid
                },
                if (isBuy) "buy" else "sell",
                order.currency
            )
        } else {
            val dialog = LoadingDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            // The counterpart cid is chosen as for merchants: seller for a buyer, buyer for a
            // seller.
            addDisposable(io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<IOTCOtherSummary> { emitter ->
                val summary = JaltanoConfig.getOtcApi().getOTCOtherSummaryData(
                    if (isBuy) {
                        order.sellerCid
                    } else {
                        order.buyerCid
                    }
                )
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(summary)
                }
            }).toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    dialog.show()
                    dialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    dialog.dismiss()
                }
                .subscribe({
                    org.jetbrains.anko.internals.AnkoInternals.internalStartActivity(this, OTCPersonalActivity::class.java, arrayOf<Pair<String, Any?>>("data" to it))
                }) {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        it.showError(this, null)
                    }
                })
        }
    }

    /**
     * True if some installed activity can handle a VIEW intent for the Alipay URL scheme.
     */
    private fun isAlipayAvailable() : Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"))
        val componentName = intent.resolveActivity(packageManager)
        return componentName != null
    }

    /**
     * Asks the WeChat SDK, created with this app's WeChat id, whether WeChat is installed.
     */
    private fun isWechatAvailable() : Boolean {
        val iwxapi = WXAPIFactory.createWXAPI(this, getWechatAppId())
        return iwxapi.isWXAppInstalled
    }

    /**
     * 跳转到支付界面
     */
    private fun openPaymentApp(){
        // Launches the wallet app's launcher component directly; bank and any other type do
        // nothing. An exception from startActivity, such as a missing component, is caught and
        // only printed.
        try {
            when {
                mPayment.paymentType == Constants.OTCPaymentType.ALIPAY.value -> {
                    val intent = Intent(Intent.ACTION_MAIN, null)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    val cmp = ComponentName("com.eg.android.AlipayGphone", "com.alipay.mobile.quinox.splash.ShareDispenseActivity")
                    intent.component = cmp
                    startActivity(intent)
                }
                mPayment.paymentType == Constants.OTCPaymentType.WECHAT.value -> {
                    val intent = Intent(Intent.ACTION_MAIN, null)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                    intent.component = cmp
                    startActivity(intent)
                }
                mPayment.paymentType == Constants.OTCPaymentType.BANK.value -> {
                }
            }

        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only delegates to the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * These lifecycle overrides wrap each super call with the monitoring SDK's begin and end
     * hooks; onStart and onStop also report to its application state monitor.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
