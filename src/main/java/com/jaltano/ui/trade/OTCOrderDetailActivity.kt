/*
 * Shows one OTC trade order and drives the buyer's or the seller's actions on it. onCreate reads
 * the order and the role from the intent, wires the static views, binds the first payment option
 * and the order, then starts a 10-second poll. Each successful fetchOrder replaces the order field
 * and calls bindOrder, which resets the shared views and then hands off to the bind helpers
 * according to status and payStatus. The cancel, mark-paid and release actions each run a blocking
 * OTC API call on the io scheduler behind loadingDialog, then refetch. selectedPaymentId, set by
 * bindPayment, is shared by the mark-paid call and by the payment lookups used when the order has
 * no paymentTypeId.
 */
package com.jaltano.ui.trade

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.JaltanoConfig
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.activity.MagnifyImageActivity
import com.jaltano.constant.AppConstants
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.dialog.OTCPinFormDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.otc.IOTCOtherSummary
import com.jaltano.otc.IOTCPayment
import com.jaltano.otc.OTCApiException
import com.jaltano.ui.OtcConfirmCancelDialog
import com.jaltano.ui.OtcConfirmReleaseDialog
import com.jaltano.ui.SingleChoiceDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.SuperSwipeRefreshLayout
import com.jaltano.util.dpToPx
import com.jaltano.util.groupByFour
import com.jaltano.util.pickTrendColor
import com.jaltano.util.toLocalizedHostUrl
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_otc_trade_detail.*
import kotlinx.android.synthetic.main.view_otc_payment_item.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import one.big.R

class OTCOrderDetailActivity : BaseActivity() {

    /**
     * The order on screen. Each successful fetch replaces it, and every bind method and action
     * reads it, so onCreate must set it before any view is bound.
     */
    private lateinit var order: IOTCOrder
    /**
     * True when the current user is the buyer. It picks the counterparty shown (the seller, or
     * else the buyer), the actions offered and the wording. It is false when the extra is absent.
     */
    private var isBuy: Boolean = false

    /**
     * One loading dialog shared by the cancel, paid, release and profile requests. onCreate makes
     * it ignore outside touches.
     */
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The running unpaid-order countdown, kept so that a rebind or the release state can stop the
     * old one before another starts.
     */
    private var countDownDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * The fetch in flight. fetchOrder uses it either to cancel the previous request or to skip a
     * poll while one is still running.
     */
    private var refreshDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * The 10-second polling subscription. It is not registered with addDisposable, so onDestroy
     * disposes it directly.
     */
    private var timerDisposable: io.reactivex.disposables.Disposable? = null

    /**
     * Parses server timestamps. onCreate sets its zone to GMT, so createdAt strings are read as
     * GMT, both for display and as the countdown start.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Display format in the device's default zone. Formatting a Date parsed as GMT therefore shows
     * local time; for example, 00:00:00 in createdAt shows as 08:00:00 on a device at GMT+8.
     */
    private val dotDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())

    /**
     * Id of the payment last passed to bindPayment. It is sent with orderHasPaid and used when
     * order.paymentTypeId is null. It stays empty until onCreate binds the first payment.
     */
    private var selectedPaymentId = ""

    /**
     * Builds the screen in a fixed order: read the order and role, style the static views, build
     * the payment chooser, bind the first payment and the order, show the tip, then start polling.
     * The payment chooser and bindOrder both need order and isBuy already set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Starts tracing for this screen; activityCreateEndIns at the end of onCreate closes it.
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_trade_detail)

        // This must run before bindOrder parses createdAt, or the first parse would use the device
        // zone.
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")

        // Callers must put a serializable IOTCOrder under "order"; if the extra is missing, this
        // cast throws.
        order = intent.getSerializableExtra("order") as IOTCOrder
        isBuy = intent.getBooleanExtra("is_buy", false)

        // Because outside touches are ignored, the dialog stays until its request finishes or the
        // user presses back, which fires the cancel listener each action installs.
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }

        ivBack.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        ivBack.setOnClickListener { onBackClick(it) }
        ivChat.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_chat_dot_white))
        ivChat.setOnClickListener { onChatClick(it) }
        flCounterpartyProfile.setOnClickListener { onCounterpartyClick(it) }

        // The header is inflated with no parent; the refresh layout attaches it.
        swipeRefreshLayout.setHeaderView(LayoutInflater.from(this).inflate(R.layout.view_swipe_refresh, null, false))
        swipeRefreshLayout.setTargetScrollWithLayout(true)
        // Pull gestures drive three animation views. onPullEnable switches to the swipe-up view,
        // onPullDistance moves it frame by frame with the finger, and onRefresh switches to the
        // label and the swipe-down view and starts a visible fetch.
        swipeRefreshLayout.setOnPullRefreshListener(object: SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                ivLottieLabel.visibility = View.VISIBLE
                ivSwipeDown.visibility = View.VISIBLE
                ivSwipeUp.visibility = View.GONE
                // With its defaults, showProgress and disposePrevious are both true, so a manual
                // pull cancels any poll still in flight.
                fetchOrder()
            }
            override fun onPullDistance(distance: Int) {
                // The frame follows pull distance: 100 px gives frame 10, and 50 px gives frame 0.
                if (distance >= 0) ivSwipeUp.frame = distance / 5 - 10
            }
            override fun onPullEnable(refreshing: Boolean) {
                ivLottieLabel.visibility = View.GONE
                ivSwipeDown.visibility = View.GONE
                ivSwipeUp.visibility = View.VISIBLE
            }
        })

        ivCopyAmount.setOnClickListener { onCopyAmountClick(it) }
        ivCopyOrderNumber.setOnClickListener { onCopyOrderNumberClick(it) }

        // Each of the five panels gets its own GradientDrawable with 3dp corners, filled with the
        // resolved theme colour.
        llSellingEmphasize.background = GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            color = ColorStateList.valueOf(
                AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_background)
            )
        }
        llCounterpartyInfo.background = GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            color = ColorStateList.valueOf(
                AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_background)
            )
        }
        llPaymentList.background = GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            color = ColorStateList.valueOf(
                AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_background)
            )
        }
        llReceivePayment.background = GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            color = ColorStateList.valueOf(
                AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_background)
            )
        }
        rlComplain.background = GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            color = ColorStateList.valueOf(
                AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_background)
            )
        }

        // A chooser over every payment on the order. The first lambda builds each row's label, and
        // the second rebinds the payment panel to the picked entry.
        val paymentDialog = SingleChoiceDialog<IOTCPayment>(
            this,
            order.payments.toTypedArray(),
            {
                when (it.paymentType) {
                    Constants.OTCPaymentType.ALIPAY.value -> getString(R.string.otc_trade_pay_alipay) + " (${it.accountId})"
                    // A bank row shows the bank name plus the last four characters of accountId;
                    // for example, an accountId ending in 5678 gives "*5678".
                    Constants.OTCPaymentType.BANK.value -> getString(R.string.otc_trade_pay_bank) + " (${it.extra.bankName} *${it.accountId.substring(it.accountId.length - 4, it.accountId.length)})"
                    Constants.OTCPaymentType.WECHAT.value -> getString(R.string.otc_trade_pay_wechat) + " (${it.accountId})"
                    Constants.OTCPaymentType.PIX.value -> getString(R.string.otc_gather_payment_pix) + " (${it.taxNum})"
                    else -> ""
                }
            },
            {
                bindPayment(it)
            }
        )
        // Selecting an entry in the chooser calls bindPayment, which also updates
        // selectedPaymentId.
        llPaymentOption.setOnClickListener { showPaymentDialog(paymentDialog, it) }
        // The order must have at least one payment, since index 0 is read here. This sets
        // selectedPaymentId before bindOrder, which may fall back on it.
        bindPayment(order.payments[0])

        // appealStr goes into the format string, and the blue span is then placed on its first
        // occurrence found by indexOf.
        val appealStr = getString(R.string.appeal_str)
        tvAppeal.text = SpannableString.valueOf(getString(
            if (isBuy) {
                R.string.otc_trade_you_can_appeal
            } else {
                R.string.otc_trade_not_received
            },
            appealStr
        )).apply {
            setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_blue)), indexOf(appealStr), indexOf(appealStr) + appealStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvAppeal.setOnClickListener { onAppealClick(it) }

        // Same approach as the appeal text: the service phrase is inserted and then coloured
        // wherever indexOf first finds it.
        val requestServiceStr = getString(R.string.request_service_str)
        tvForgotPin.text = SpannableString.valueOf(getString(
            R.string.otc_trade_you_can_request_service,
            requestServiceStr
        )).apply {
            setSpan(ForegroundColorSpan(AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_blue)), indexOf(requestServiceStr), indexOf(requestServiceStr) + requestServiceStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvForgotPin.setOnClickListener { onForgotPinClick(it) }

        // Only the buyer is offered cancel. The button and its spacer show for buyers and are
        // hidden for sellers.
        if (isBuy) {
            tvCancelOrder.apply {
                background = GradientDrawable().apply {
                    cornerRadius = dpToPx(3).toFloat()
                    color = ColorStateList.valueOf(
                        AppUtils.resolveThemeColor(this@OTCOrderDetailActivity, R.attr.b1_secondary_relative_to_blue_button)
                    )
                }
                setOnClickListener { onCancelOrderClick(it) }
            }
            tvCancelOrder.visibility = View.VISIBLE
            vCancelOrderSpacing.visibility = View.VISIBLE
        } else {
            tvCancelOrder.visibility = View.GONE
            vCancelOrderSpacing.visibility = View.GONE
        }

        // Sellers get the red submit background, and buyers keep the one from the layout.
        if (!isBuy) {
            submit.backgroundResource = R.drawable.selector_submit_red
        }
        submit.setOnClickListener { onPaidClick(it) }

        // The order is bound once from the intent data, so the screen is filled before the first
        // poll returns.
        bindOrder()
        // The tip is per customer and keeps appearing until its confirm button is pressed.
        showOtcTipDialog(this, isBuy)

        // Refresh the order every 10 seconds while the screen is open
        timerDisposable = io.reactivex.Observable
            .interval(0L, 10L, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(io.reactivex.functions.Consumer<Long> {
                // This is a silent poll that neither cancels nor stacks. It is skipped while a
                // manual refresh is showing or while the previous fetch is still active. The
                // interval has zero initial delay, so the first poll runs at once.
                fetchOrder(false, false)
            })
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Opens the chooser built in onCreate.
     */
    private fun showPaymentDialog(paymentDialog: SingleChoiceDialog<IOTCPayment>, view: View) {
        paymentDialog.show()
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Opens the order chat with the OTC token, the current user's cid and this order's number.
     */
    private fun onChatClick(v: View) {
        ActivityNavigator.openOtcOrderChat(
            this,
            JaltanoConfig.getOtcToken(),
            AccountSessionManager.getInstance().getOtcLoginStatus().cid,
            order.orderNumber
        )
    }

    /**
     * When the OTC login role is 1, the counterparty's merchant page opens with the side and the
     * currency. Otherwise their summary is fetched and shown through openCounterpartyProfile. In
     * both cases the counterparty is the seller when isBuy and the buyer otherwise.
     */
    private fun onCounterpartyClick(v: View) {
        if (AccountSessionManager.getInstance().getOtcLoginStatus().role == 1) {
            if (isBuy) {
                ActivityNavigator.openOtcMerchant(
                    this,
                    order.sellerCid,
                    "buy",
                    order.currency
                )
            } else {
                ActivityNavigator.openOtcMerchant(
                    this,
                    order.buyerCid,
                    "sell",
                    order.currency
                )
            }
        } else {
            if (isBuy) {
                openCounterpartyProfile(order.sellerCid)
            } else {
                openCounterpartyProfile(order.buyerCid)
            }
        }
    }

    private fun onCopyAmountClick(v: View) {
        // Copies totalPrice exactly as received from the order, with no formatting.
        AppUtils.copyToClipboard(this, order.totalPrice)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    private fun onCopyOrderNumberClick(v: View) {
        AppUtils.copyToClipboard(this, order.orderNumber)
        showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    private fun onAppealClick(v: View) {
        // Opens the complaint reason list for this order number.
        ActivityNavigator.openComplainReasons(this, order.orderNumber)
    }

    private fun onForgotPinClick(v: View) {
        // The forgot-PIN URL is localised through toLocalizedHostUrl before it is opened.
        ActivityNavigator.openWebUrl(this, AppConstants.USER_FORGOT_PIN_URL.toLocalizedHostUrl())
    }

    /**
     * Asks for confirmation, then cancels the order on the server and refetches. Nothing happens
     * while the pull-to-refresh spinner is showing.
     */
    private fun onCancelOrderClick(v: View) {
        if (swipeRefreshLayout.isRefreshing) {
            return
        }
        OtcConfirmCancelDialog(this) {
            io.reactivex.Single
                .create(io.reactivex.SingleOnSubscribe<Any> {
                    val otcApi = JaltanoConfig.getOtcApi()
                    otcApi.cancelOrder(order.orderNumber)
                    // If the user backed out of the loading dialog, the subscription is already
                    // disposed and the result is dropped.
                    if (!it.isDisposed()) {
                        it.onSuccess("success")
                    }
                })
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                    loadingDialog.show()
                    // Pressing back on the loading dialog disposes the request. doFinally then
                    // dismisses the dialog on success, on error and on disposal alike.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed()) {
                            disposable.dispose()
                        }
                    }
                })
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({
                    // The refetch is posted so it runs after this callback returns, through the
                    // normal visible fetchOrder path.
                    swipeRefreshLayout.post {
                        fetchOrder()
                    }
                }, {
                    // The token-expiry handler gets the error first; the error is toasted only if
                    // that handler returns false.
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, this@OTCOrderDetailActivity, null)
                }).also { addDisposable(it) }
        }.show()
    }

    /**
     * The buyer confirms payment and the seller releases the coin. Both are ignored while a pull
     * refresh is showing, and both refetch on success.
     */
    private fun onPaidClick(v: View) {
        if (swipeRefreshLayout.isRefreshing) {
            return
        }
        if (isBuy) {
            // Buyer path: after the confirm dialog, the server is told the order was paid using
            // the payment option last chosen.
            CommonDialog.Builder(this)
                .setCustomViewRes(R.layout.view_otc_trade_confirm_paid)
                .setCancelButtonRes(R.string.str_cancel, null)
                .setConfirmButtonRes(R.string.otc_order_i_have_paid) {
                    io.reactivex.Single
                        .create(io.reactivex.SingleOnSubscribe<Any> {
                            val otcApi = JaltanoConfig.getOtcApi()
                            // selectedPaymentId is whatever bindPayment last set, either the first
                            // payment or the user's pick in the chooser.
                            otcApi.orderHasPaid(order.orderNumber, selectedPaymentId)
                            if (!it.isDisposed()) {
                                it.onSuccess("success")
                            }
                        })
                        .toObservable()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed()) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally {
                            loadingDialog.dismiss()
                        }
                        .subscribe({
                            swipeRefreshLayout.post {
                                fetchOrder()
                            }
                        }, {
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, this@OTCOrderDetailActivity, "")
                        })
                        .also { addDisposable(it) }
                }.build().show()
        } else {
            // Seller path: the release confirmation opens a PIN form, and the entered PIN is sent
            // with releaseToken.
            OtcConfirmReleaseDialog(this) {
                val pinCodeFilledListener = OTCPinFormDialog.PinCodeFilledListener { pin ->
                    io.reactivex.Single
                        .create(io.reactivex.SingleOnSubscribe<Any> {
                            val otcApi = JaltanoConfig.getOtcApi()
                            otcApi.releaseToken(order.orderNumber, pin)
                            if (!it.isDisposed()) {
                                it.onSuccess("success")
                            }
                        })
                        .toObservable()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                            loadingDialog.show()
                            loadingDialog.setOnCancelListener {
                                if (!disposable.isDisposed()) {
                                    disposable.dispose()
                                }
                            }
                        })
                        .doFinally {
                            loadingDialog.dismiss()
                        }
                        .subscribe({
                            swipeRefreshLayout.post {
                                fetchOrder()
                            }
                        }, {
                            // OTC API error 40104 shows the incorrect-PIN string and 40355 the
                            // PIN-frozen string, both as long toasts. Other API errors and non-API
                            // errors go to ErrorToaster.
                            if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                if (it is OTCApiException) {
                                    when (it.errorCode) {
                                        40104 -> showSuccessMessageRes(R.string.account_asset_pin_incorrect, Toast.LENGTH_LONG)
                                        40355 -> showSuccessMessageRes(R.string.asset_pin_has_freezing_with_2_hours, Toast.LENGTH_LONG)
                                        else -> ErrorToaster.showError(it, this@OTCOrderDetailActivity, null)
                                    }
                                } else {
                                    ErrorToaster.showError(it, this@OTCOrderDetailActivity, "")
                                }
                            }
                        }).also { addDisposable(it) }
                }
                // The PIN form is created only after the release confirmation, so each
                // confirmation gets a fresh form with its listener.
                OTCPinFormDialog(this, pinCodeFilledListener).show()
            }.show()
        }
    }

    override fun onDestroy() {
        // Stops polling before the base class tears down.
        timerDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Loads the order again and rebinds it. The two flags give three patterns: a manual pull
     * (true, true) cancels any fetch in flight and shows the spinner; a poll (false, false) runs
     * only when no fetch is active and shows nothing; the refetch after an action or countdown
     * uses the defaults, like a pull.
     */
    private fun fetchOrder(showProgress: Boolean = true, disposePrevious: Boolean = true) {
        // A silent call yields to a manual refresh that is already showing.
        if (!showProgress && swipeRefreshLayout.isRefreshing) {
            return
        }
        // With disposePrevious false, an unfinished previous fetch makes this call return without
        // starting another.
        if (disposePrevious) {
            refreshDisposable?.dispose()
        } else if (refreshDisposable != null && !refreshDisposable!!.isDisposed()) {
            return
        }

        refreshDisposable = AccountActions
            .fetchOrderDetail(order.orderNumber)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> {
                // A pull gesture has already turned the spinner on, so it is set only when it is
                // off.
                if (showProgress && !swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.setRefreshing(true)
                }
            })
            .doFinally {
                // Only visible fetches clear the spinner, so a silent poll ending never stops a
                // manual refresh's spinner.
                if (showProgress) {
                    swipeRefreshLayout.setRefreshing(false)
                }
            }
            .subscribe({
                // The first element of the result becomes the order, and the whole screen is
                // rebound from it.
                order = it[0] as IOTCOrder
                bindOrder()
            }, {
                // Errors from silent polls are not shown; only visible fetches toast them.
                if (!TokenExpiryHandler.handleTokenExpiry(it) && showProgress) ErrorToaster.showError(it, this, "")
            }).also { addDisposable(it) }
    }

    /**
     * Fetches the counterparty's summary behind the loading dialog, then opens OTCPersonalActivity
     * with it under "data".
     */
    private fun openCounterpartyProfile(cid: String) {
        io.reactivex.Single
            .create(io.reactivex.SingleOnSubscribe<IOTCOtherSummary> {
                val otcApi = JaltanoConfig.getOtcApi()
                val otherSummary = otcApi.getOTCOtherSummaryData(cid)
                if (!it.isDisposed()) {
                    it.onSuccess(otherSummary)
                }
            })
            .toObservable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> {
                loadingDialog.show()
            })
            .doFinally {
                loadingDialog.dismiss()
            }
            .subscribe({
                startActivity(Intent(this, OTCPersonalActivity::class.java).apply {
                    // The summary must be Serializable to go into the intent; this cast throws
                    // otherwise.
                    putExtra("data", it as Serializable)
                })
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    ErrorToaster.showError(it, this, null)
                }
            }).also { addDisposable(it) }
    }

    /**
     * Rebinds the whole screen from order. It first sets the fields and views shared by all states
     * and resets the status views to defaults. It then calls the sub-status, payment-list and
     * received-payment helpers, and finally turns on the views for the current status and
     * payStatus.
     */
    private fun bindOrder() {
        if (isBuy) {
            // The counterparty must be present: order.seller when isBuy, order.buyer otherwise, or
            // the !! throws.
            tvTradeTypeAction.textColor = pickTrendColor(true)
            tvTradeTypeAction.text = getString(R.string.otc_trade_buy)
            llSellingEmphasize.visibility = View.VISIBLE
            traderRealNameTitleTv.textResource = R.string.str_one_trade_order_seller_real_name
            tvCounterpartyNameValue.text = order.seller!!.realName
            traderTitleTv.textResource = R.string.otc_order_seller_nickname
            tvCounterpartyNicknameValue.text = order.seller!!.nickName
        } else {
            tvTradeTypeAction.textColor = pickTrendColor(false)
            tvTradeTypeAction.text = getString(R.string.otc_trade_sell)
            llSellingEmphasize.visibility = View.GONE
            traderRealNameTitleTv.textResource = R.string.str_one_trade_order_buyer_real_name
            tvCounterpartyNameValue.text = order.buyer!!.realName
            traderTitleTv.textResource = R.string.otc_order_buyer_nickname
            tvCounterpartyNicknameValue.text = order.buyer!!.nickName
        }
        tvTradeCoin.text = order.tokenType
        tvTotalCurrencyChange.text = order.totalPrice
        tvCurrencyType.text = order.currency
        tvSellingCoinChange.text = order.amount
        tvSellingCoinType.text = order.tokenType
        tvUnitPriceChange.text = order.price
        tvUnitPriceCurrencyType.text = order.currency
        tvOrderNumber.text = order.orderNumber
        // createdAt is read as GMT and shown in the device zone.
        tvCreatedAt.text = dotDateFormat.format(dateFormat.parse(order.createdAt))
        // Shows the ad remark with phone numbers made into links.
        AccountActions.linkifyPhone(this, remark, order.adInfo.remark)

        // A showRefer of 1 shows the payment method, amount and QR rows together; any other value
        // hides all three.
        if (order.showRefer == 1) {
            rlPaymentMethod.visibility = View.VISIBLE

            rlPayAmount.visibility = View.VISIBLE
            rlQrCode.visibility = View.VISIBLE
        } else {
            rlPaymentMethod.visibility = View.GONE

            rlPayAmount.visibility = View.GONE
            rlQrCode.visibility = View.GONE
        }

        // Each poll rebinds, so the old countdown stops here before a branch below can start a new
        // one.
        countDownDisposable?.apply { if (!isDisposed()) { dispose() } }

        // Default state for every status; each branch below turns on only what it needs. Without
        // this reset, views from an earlier status would stay after the order moves on, such as
        // the payment-method block after payment.
        flOrderStatus.visibility = View.VISIBLE
        llTransferReferCode.visibility = View.GONE
        llPaymentMethodStatus.visibility = View.GONE
        submit.isEnabled = false
        // These helpers run before the status branch, so the unpaid branch's countdown can
        // overwrite the empty sub-status text bindSubStatus leaves.
        bindSubStatus()
        bindPaymentList()
        bindReceivedPayment()

        // Dispatch: processing and paid goes to the release-pending view; processing and unpaid
        // shows the waiting view with a countdown; done and cancelled have their own views. Any
        // other combination keeps the reset defaults.
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value) {
            if (order.payStatus == Constants.OrderPayStatus.PAID.value) {
                bindReleasePending()
            } else if (order.payStatus == Constants.OrderPayStatus.UNPAID.value) {
                setTintedBackground(statusDot, pickTrendColor(false))
                llPaymentMethodStatus.visibility = View.VISIBLE
                tvAppeal.visibility = View.GONE
                rlComplain.visibility = View.GONE
                tvForgotPin.visibility = View.GONE
                flBuyingInfo.visibility = View.VISIBLE
                if (isBuy) {
                    tvOrderStatus.text = getString(R.string.otc_trade_wait_to_pay)
                    tvBuyingLabelInfo.text = getString(R.string.otc_trade_you_have_to_pay)
                    llSellingEmphasize.visibility = View.VISIBLE
                    submit.isEnabled = true
                    submit.textResource = R.string.otc_pay_confirm_my_payment
                    // The countdown writes into subStatusTv, counting from createdAt. When it
                    // finishes, a visible refetch picks up whatever status the server now reports.
                    CountdownTimer(subStatusTv, R.string.otc_order_will_cancel_after, dateFormat.parse(order.createdAt)).apply {
                        onFinish = {
                            swipeRefreshLayout.post {
                                fetchOrder()
                            }
                        }
                    }.startCountdown()?.also {
                        // Only the newest countdown is kept in the field, and it is also
                        // registered with the activity's disposables.
                        countDownDisposable?.apply { if (!isDisposed()) { dispose() } }
                        countDownDisposable = it
                        addDisposable(it)
                    }
                } else {
                    tvOrderStatus.text = getString(R.string.otc_trade_wait_payment)
                    tvBuyingLabelInfo.text = getString(R.string.otc_order_sell_coin_total)
                    llSellingEmphasize.visibility = View.GONE
                    submit.textResource = R.string.otc_trade_wait_payment
                    // Seller while unpaid: same countdown and refetch, but with the seller
                    // wording, and submit stays disabled.
                    CountdownTimer(subStatusTv, R.string.otc_order_trader_will_pay_on_time, dateFormat.parse(order.createdAt)).apply {
                        onFinish = {
                            swipeRefreshLayout.post {
                                fetchOrder()
                            }
                        }
                    }.startCountdown()?.also {
                        countDownDisposable?.apply { if (!isDisposed()) { dispose() } }
                        countDownDisposable = it
                        addDisposable(it)
                    }
                }
            }
        } else if (order.status == Constants.OrderStatus.ORDER_DONE.value) {
            // Done: green dot and the paid method with its reference; the forgot-PIN link is shown
            // and the appeal and complaint views are hidden.
            setTintedBackground(statusDot, pickTrendColor(true))
            tvOrderStatus.text = getString(R.string.otc_trade_has_done)
            bindPaidPayment()
            llSellingEmphasize.visibility = View.GONE
            tvAppeal.visibility = View.GONE
            rlComplain.visibility = View.GONE
            tvForgotPin.visibility = View.VISIBLE
            flBuyingInfo.visibility = View.GONE
            if (isBuy) {
                tvBuyingLabelInfo.text = getString(R.string.otc_trade_you_have_paid)
            } else {
                tvBuyingLabelInfo.text = getString(R.string.otc_order_sell_coin_total)
            }
        } else if (order.status == Constants.OrderStatus.ORDER_CANCEL.value) {
            bindCancelled()
        }
    }

    private fun bindCancelled() {
        // Grey dot, and the whole status frame is hidden. bindOrder has already stopped any
        // countdown.
        setTintedBackground(statusDot, AppUtils.resolveThemeColor(this, R.attr.b1_grey_button_text_gray))
        tvOrderStatus.text = getString(R.string.otc_trade_cancel)
        llSellingEmphasize.visibility = View.GONE
        flOrderStatus.visibility = View.GONE
        tvAppeal.visibility = View.GONE
        rlComplain.visibility = View.GONE
        tvForgotPin.visibility = View.GONE
        flBuyingInfo.visibility = View.GONE
        if (isBuy) {
            tvBuyingLabelInfo.text = getString(R.string.otc_trade_you_have_to_pay)
        } else {
            tvBuyingLabelInfo.text = getString(R.string.otc_order_sell_coin_total)
        }
    }

    /**
     * Buyer only: shows the method the order was paid with and its reference code. The method is
     * order.paymentTypeId, or selectedPaymentId when that is null, and it must match one of
     * order.payments or the !! throws.
     */
    private fun bindPaidPayment() {
        if (isBuy) {
            llTransferReferCode.visibility = View.VISIBLE
            val paymentTypeId = order.paymentTypeId ?: selectedPaymentId
            val payment = order.payments.firstOrNull {
                it.id == paymentTypeId
            }!!
            if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                buyPaidPaymentIv.imageResource = R.drawable.ic_payment_alipay
                tvTransferLabel.text = getString(R.string.otc_trade_pay_alipay)
            } else if (payment.paymentType == Constants.OTCPaymentType.BANK.value) {
                buyPaidPaymentIv.imageResource = R.drawable.ic_payment_bank
                tvTransferLabel.text = getString(R.string.otc_trade_pay_bank)
            } else if (payment.paymentType == Constants.OTCPaymentType.WECHAT.value) {
                buyPaidPaymentIv.imageResource = R.drawable.ic_payment_wechat
                tvTransferLabel.text = getString(R.string.otc_trade_pay_wechat)
            } else if (payment.paymentType == Constants.OTCPaymentType.PIX.value) {
                buyPaidPaymentIv.imageResource = R.drawable.ic_gather_pix
                tvTransferLabel.text = getString(R.string.otc_gather_payment_pix)
            }
            // The copy button is rebound here so it copies the current order's reference code.
            tvTransferValue.text = order.referCode
            setBindCopyClick(buyPaidCopyReferIv, order.referCode)
        }
    }

    /**
     * Fills the payment panel for one option and records it in selectedPaymentId first. ALIPAY and
     * WECHAT share the card layout, while BANK and PIX each have their own. Any other type still
     * updates the id but leaves the panels as they were.
     */
    private fun bindPayment(payment: IOTCPayment) {
        selectedPaymentId = payment.id
        if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value || payment.paymentType == Constants.OTCPaymentType.WECHAT.value) {
            llCardPaymentInfo.visibility = View.VISIBLE
            llBankPaymentInfo.visibility = View.GONE
            llPixPaymentInfo.visibility = View.GONE

            sPaymentIconIv.imageResource =
                if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                    R.drawable.ic_payment_alipay
                } else {
                    R.drawable.ic_payment_wechat
                }
            tvPaymentMethod.text = getString(
                if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                    R.string.otc_trade_pay_alipay
                } else {
                    R.string.otc_trade_pay_wechat
                }
            )
            sPaymentAccountTitleTv.textResource = if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                R.string.otc_pay_alipay_account_str
            } else {
                R.string.otc_pay_wechat_account_str
            }
            tvPaymentAccountValue.text = payment.accountId
            // Copy buttons are rebound on every call, so they always copy the values of the option
            // now shown.
            setBindCopyClick(sPaymentCopyAccountIv, payment.accountId)
            tvPaymentReference.text = payment.extra.name
            setBindCopyClick(sPaymentCopyReceiverIv, payment.extra.name)
            tvTransferReferenceValue.text = order.referCode
            setBindCopyClick(sPaymentCopyReferIv, order.referCode)
            // Tapping the payment code image downloads it and opens the full-size viewer.
            ivPaymentCodeImage.setOnClickListener {
                previewPaymentImage(this, payment, it)
            }
        } else if (payment.paymentType == Constants.OTCPaymentType.BANK.value) {
            llCardPaymentInfo.visibility = View.GONE
            llBankPaymentInfo.visibility = View.VISIBLE
            llPixPaymentInfo.visibility = View.GONE

            sPaymentIconIv.imageResource = R.drawable.ic_payment_bank
            tvPaymentMethod.text = getString(R.string.otc_trade_pay_bank)

            tvAccountNameValue.text = payment.extra.name
            setBindCopyClick(sBankCopyReceiverIv, payment.extra.name)

            // Shown through groupByFour, while the copy button copies the raw accountId.
            tvBankAccountValue.text = payment.accountId.groupByFour()
            setBindCopyClick(sBankCopyAccountIv, payment.accountId)

            tvBankValue.text = payment.extra.bankName

            tvBankRefereceValue.text = order.referCode
            setBindCopyClick(sBankCopyReferIv, order.referCode)
        } else if (payment.paymentType == Constants.OTCPaymentType.PIX.value) {
            llCardPaymentInfo.visibility = View.GONE
            llBankPaymentInfo.visibility = View.GONE
            llPixPaymentInfo.visibility = View.VISIBLE

            sPaymentIconIv.imageResource = R.drawable.ic_gather_pix
            tvPaymentMethod.text = getString(R.string.otc_gather_payment_pix)

            tvNameValue.text = payment.extra.name
            setBindCopyClick(pixCopyReceiverIv, payment.extra.name)

            // For PIX, accountId fills tvTypeValue and taxNum fills tvAccountValue, and each has
            // its own copy button.
            tvTypeValue.text = payment.accountId
            setBindCopyClick(pixKeyCopyKeyIv, payment.accountId)

            tvAccountValue.text = payment.taxNum
            setBindCopyClick(ivCopyAccountValue, payment.taxNum)
        }
    }

    /**
     * Downloads the payment image on the io thread behind its own loading dialog. On success it
     * opens MagnifyImageActivity with the file path under "bigIma". Pressing back on the dialog
     * disposes the download.
     */
    private fun previewPaymentImage(activity: OTCOrderDetailActivity, payment: IOTCPayment, view: View) {
        val progressDialog = LoadingDialog(activity)
        progressDialog.setCanceledOnTouchOutside(false)
        activity.addDisposable(io.reactivex.Single
            .create(io.reactivex.SingleOnSubscribe<File> {
                val file = AccountActions.downloadImage(payment.image)
                if (!it.isDisposed()) {
                    it.onSuccess(file)
                }
            })
            .toObservable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable ->
                progressDialog.show()
                progressDialog.setOnCancelListener {
                    if (!disposable.isDisposed()) {
                        disposable.dispose()
                    }
                }
            })
            .doFinally {
                progressDialog.dismiss()
            }
            .subscribe({
                activity.startActivity<MagnifyImageActivity>("bigIma" to it.absolutePath)
            }, {
                ErrorToaster.showError(it, activity, "")
            })
        )
    }

    /**
     * Processing and paid: orange dot, the paid method, and complaint or appeal details. The
     * seller's submit becomes the release button, enabled and labelled with tokenType.
     */
    private fun bindReleasePending() {
        setTintedBackground(statusDot, resources.getColor(R.color.orange_F5A623))
        bindPaidPayment()
        llSellingEmphasize.visibility = View.GONE
        tvForgotPin.visibility = View.GONE
        bindComplainInfo()
        if (isBuy) {
            tvOrderStatus.text = getString(R.string.otc_trade_wait_coin)
            tvBuyingLabelInfo.text = getString(R.string.otc_trade_you_have_paid)
            flBuyingInfo.visibility = View.GONE
        } else {
            tvOrderStatus.text = getString(R.string.otc_trade_wait_your_release)
            tvBuyingLabelInfo.text = getString(R.string.otc_order_sell_coin_total)
            // Release pending has no countdown, so any running countdown stops.
            countDownDisposable?.apply { if (!isDisposed()) { dispose() } }
            submit.apply {
                text = getString(R.string.otc_order_release_coin, order.tokenType)
                isEnabled = true
            }
            flBuyingInfo.visibility = View.VISIBLE
        }
    }

    /**
     * The complaint area is shown only while an order is processing and paid. An existing
     * complaint shows its status, reason and detail; without one, the appeal link shows instead.
     * Every other state hides both.
     */
    private fun bindComplainInfo() {
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value && order.payStatus == Constants.OrderPayStatus.PAID.value) {
            order.complain?.apply {
                tvAppeal.visibility = View.GONE
                // Status codes 1 to 3 map to appealing, completed and failed; anything else leaves
                // the text empty.
                tvComplainStatus.text = when (status) {
                    1 -> getString(R.string.otc_trade_complain_appealing)
                    2 -> getString(R.string.otc_trade_complain_completed)
                    3 -> getString(R.string.otc_trade_complain_failed)
                    else -> ""
                }
                complainReason.textResource = when (reasonId) {
                    1 -> R.string.otc_trade_complain_buyer_has_paid_seller_not_released
                    2 -> R.string.otc_trade_complain_seller_not_received
                    3 -> R.string.otc_trade_complain_other_reason
                    4 -> R.string.otc_trade_complain_malicious_lock
                    5 -> R.string.otc_trade_complain_buyer_timeout
                    6 -> R.string.otc_trade_complain_buyer_not_real_name
                    else -> 0
                }
                tvComplainDetail.text = detail
                rlComplain.visibility = View.VISIBLE
            }
            if (order.complain == null) {
                tvAppeal.visibility = View.VISIBLE
                rlComplain.visibility = View.GONE
            }
            return
        }
        tvAppeal.visibility = View.GONE
        rlComplain.visibility = View.GONE
    }

    private fun bindSubStatus() {
        // Cleared first so no text from an earlier status remains. Processing and unpaid stays
        // empty here, and the countdown fills it.
        subStatusTv.text = ""
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value) {
            if (order.payStatus == Constants.OrderPayStatus.PAID.value) {
                subStatusTv.textResource = if (isBuy) {
                    R.string.otc_order_i_have_paid_wait_trader
                } else {
                    R.string.otc_order_trader_have_paid_wait_you
                }
            }
        } else if (order.status == Constants.OrderStatus.ORDER_DONE.value) {
            subStatusTv.textResource = R.string.otc_order_complete_thank_you
        } else if (order.status == Constants.OrderStatus.ORDER_CANCEL.value) {
            // A cancelled order always shows the buyer-cancelled sentence, for either side.
            subStatusTv.textResource = R.string.otc_order_buyer_have_canceled
        }
    }

    /**
     * Seller only, while processing and unpaid: lists every receiving method on the order, with
     * 1dp dividers between rows. All other cases hide the list.
     */
    private fun bindPaymentList() {
        if (isBuy) {
            llPaymentList.visibility = View.GONE
            return
        }
        if (order.status == Constants.OrderStatus.ORDER_PROCESS.value && order.payStatus == Constants.OrderPayStatus.UNPAID.value) {
            llPaymentList.visibility = View.VISIBLE
            // The container is emptied first, because each poll rebinds and would otherwise add
            // the rows again.
            llPaymentListContainer.removeAllViews()
            order.payments.forEachIndexed { index, payment ->
                llPaymentListContainer.addView(
                    layoutInflater.inflate(R.layout.view_otc_payment_item, null, false).apply {
                        // The row is tagged with its payment id.
                        tag = payment.id
                        if (payment.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                            icon.imageResource = R.drawable.ic_payment_alipay
                            tv_payment_method.text = getString(R.string.otc_trade_pay_alipay)
                            tv_payment_info.text = payment.accountId
                        } else if (payment.paymentType == Constants.OTCPaymentType.BANK.value) {
                            icon.imageResource = R.drawable.ic_payment_bank
                            tv_payment_method.text = getString(R.string.otc_trade_pay_bank)
                            // Bank rows show the bank name plus the last four characters of
                            // accountId, as in the chooser labels.
                            tv_payment_info.text = "${payment.extra.bankName} *${payment.accountId.substring(payment.accountId.length - 4, payment.accountId.length)}"
                        } else if (payment.paymentType == Constants.OTCPaymentType.WECHAT.value) {
                            icon.imageResource = R.drawable.ic_payment_wechat
                            tv_payment_method.text = getString(R.string.otc_trade_pay_wechat)
                            tv_payment_info.text = payment.accountId
                        } else if (payment.paymentType == Constants.OTCPaymentType.PIX.value) {
                            icon.imageResource = R.drawable.ic_gather_pix
                            tv_payment_method.text = getString(R.string.otc_gather_payment_pix)
                            tv_payment_info.text = payment.taxNum
                        }
                    },
                    -1,
                    dpToPx(44)
                )
                // Dividers go only between rows; for example, three payments give three rows and
                // two dividers.
                if (index < order.payments.size - 1) {
                    llPaymentListContainer.addView(View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, dpToPx(1))
                        backgroundColor = AppUtils.resolveThemeColor(context, R.attr.b1_ve_auxiliary_line)
                    })
                }
            }
            return
        }
        llPaymentList.visibility = View.GONE
    }

    /**
     * Seller only, while processing and paid or when done: shows the method the payment was
     * received on. The title changes once the order is done. The lookup uses order.paymentTypeId
     * or selectedPaymentId and must find a match or the !! throws.
     */
    private fun bindReceivedPayment() {
        if (isBuy) {
            llReceivePayment.visibility = View.GONE
            return
        }

        if ((order.status == Constants.OrderStatus.ORDER_PROCESS.value && order.payStatus == Constants.OrderPayStatus.PAID.value) || order.status == Constants.OrderStatus.ORDER_DONE.value) {
            llReceivePayment.visibility = View.VISIBLE

            haveReceivedTv.textResource = if (order.status == Constants.OrderStatus.ORDER_DONE.value) {
                R.string.otc_order_receiver_account
            } else {
                R.string.otc_order_have_received_account
            }
            val paymentTypeId = order.paymentTypeId ?: selectedPaymentId
            order.payments.firstOrNull {
                it.id == paymentTypeId
            }!!.also {
                if (it.paymentType == Constants.OTCPaymentType.ALIPAY.value) {
                    haveReceivedIcon.imageResource = R.drawable.ic_payment_alipay
                    tvReceivePaymentMethod.text = getString(R.string.otc_trade_pay_alipay)
                    tvReceivePaymentInfo.text = it.accountId
                } else if (it.paymentType == Constants.OTCPaymentType.BANK.value) {
                    haveReceivedIcon.imageResource = R.drawable.ic_payment_bank
                    tvReceivePaymentMethod.text = getString(R.string.otc_trade_pay_bank)
                    tvReceivePaymentInfo.text = "${it.extra.bankName} *${it.accountId.substring(it.accountId.length - 4, it.accountId.length)}"
                } else if (it.paymentType == Constants.OTCPaymentType.WECHAT.value) {
                    haveReceivedIcon.imageResource = R.drawable.ic_payment_wechat
                    tvReceivePaymentMethod.text = getString(R.string.otc_trade_pay_wechat)
                    tvReceivePaymentInfo.text = it.accountId
                } else if (it.paymentType == Constants.OTCPaymentType.PIX.value) {
                    haveReceivedIcon.imageResource = R.drawable.ic_gather_pix
                    tvReceivePaymentMethod.text = getString(R.string.otc_gather_payment_pix)
                    tvReceivePaymentInfo.text = it.taxNum
                }
            }
            return
        }
        llReceivePayment.visibility = View.GONE
    }

    /**
     * Fills the view's background with a solid colour and 4dp corners; used for the status dot.
     */
    private fun setTintedBackground(v: View, color: Int) {
        v.background = GradientDrawable().apply {
            cornerRadius = dpToPx(4).toFloat()
            this.color = ColorStateList.valueOf(color)
        }
    }

    /**
     * Setting a new listener replaces the old one, so rebinding changes the value copied.
     */
    private fun setBindCopyClick(v: View, value: String) {
        v.setOnClickListener {
            copyOnClick(this, value)
        }
    }

    /**
     * Copies the value and shows the shared copied-to-clipboard toast.
     */
    private fun copyOnClick(activity: OTCOrderDetailActivity, value: String) {
        AppUtils.copyToClipboard(activity, value)
        activity.showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, Toast.LENGTH_SHORT)
    }

    /**
     * Only passes the key event to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Instrumentation hooks wrap the super call with begin and end markers; the other lifecycle
     * overrides below follow the same pattern.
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

    companion object {
        /**
         * Shows the first-time tip for the buy or sell side, unless this customer has already
         * confirmed it.
         */
        fun showOtcTipDialog(activity: BaseActivity, isBuy: Boolean) {
            // The key includes the customer id, so each account on the device has its own flag.
            val key = "SHOW_OTC_TRADE_DETAIL_TIP_${AccountSessionManager.getInstance().getCustomer().id}"
            // No stored value counts as true, so a new customer sees the tip.
            val showTipDialog = com.orhanobut.hawk.Hawk.get(key, true)
            if (showTipDialog) {
                CommonDialog.Builder(activity)
                    .setCustomViewRes(R.layout.view_otc_trade_detail_tip_dialog)
                    .setConfirmButtonRes(R.string.str_confirm) {
                        // Only this confirm callback writes false, so the tip keeps appearing
                        // until it runs.
                        com.orhanobut.hawk.Hawk.put(key, false)
                    }.build().apply {
                        // The message text is set after build, picking the buy or sell tip by
                        // isBuy.
                        customView.findViewById<TextView>(R.id.message).setText(if (isBuy) { R.string.otc_trade_first_tip } else { R.string.otc_trade_sell_first_tip })
                        show()
                    }
            }
        }
    }
}
