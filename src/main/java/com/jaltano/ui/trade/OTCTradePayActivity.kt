/*
 * Shows the payment step of an OTC order. It reads the order and the chosen payment id from the
 * launching intent, counts down what remains of a 15-minute payment window, and renders the payee
 * details for that payment method. For Alipay and WeChat it also downloads a QR image through
 * PaymentImageLoader and offers a retry; bank payments show text fields only. Confirming payment
 * reports it to the OTC API on a background thread, then finishes with RESULT_OK. Each Rx chain
 * here is registered through addDisposable, and the NBS calls wrap lifecycle callbacks for
 * tracing.
 */
package com.jaltano.ui.trade

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.JaltanoConfig
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCOrder
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.account.downloadImage
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.getStringExtraOrEmpty
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import one.big.R

/**
 * OTC交易支付标记页
 */
class OTCTradePayActivity : BaseActivity() {

    /**
     * Created in onCreate; nothing shown here requests a permission through it.
     */
    private lateinit var rxPermissions: RxPermissions
    /**
     * Parses order.createdAt as a GMT timestamp, so the countdown compares it against the device
     * clock in absolute milliseconds whatever the local zone is.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    /**
     * Read from the "order" intent extra; the cast throws if that extra is missing, so the
     * activity must be launched with it.
     */
    private lateinit var order: IOTCOrder
    /**
     * Matched against the id of each entry in order.payments by showPayment and
     * showPayGuideDialog, and also sent with the paid confirmation.
     */
    private var paymentId = ""
    private lateinit var loadingDialog: LoadingDialog

    /**
     * Order matters: order and paymentId must be assigned before the countdown, showPayment and
     * the click handlers read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(this.javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_trade_pay)
        order = intent.getSerializableExtra("order") as IOTCOrder
        paymentId = intent.getStringExtraOrEmpty("payment_id")
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }
        rxPermissions = RxPermissions(this)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }


        // Length of the payment window in minutes, counted from the order's creation time.
        val pay = 15.toLong() // 15 min for OTC trade
        // SimpleDateFormat.parse throws ParseException if createdAt does not match the pattern,
        // which aborts onCreate.
        val time = dateFormat.parse(order.createdAt).time
        val nowTime = Date().time
        val seconds = (nowTime - time) / 1000
        // Seconds still left, floored at 0. Example: an order created 600 s ago gives 15*60-600 =
        // 300; one created 20 minutes ago gives 0.
        val left = (pay * 60 - seconds).coerceAtLeast(0)
        // interval emits 0,1,2,… every second from now; take(left+1) stops after the tick that
        // maps to 0, so left=300 shows 300 down to 0 inclusive. With left=0 a single "00:00" is
        // shown and the stream completes.
        addDisposable(Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(left + 1)
                .map { left - it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val time = it
                    // Minutes and seconds are zero-padded to two digits. Example: 125 becomes
                    // "02:05". The %60 on minutes never wraps here, because left is at most 900.
                    val minStr = ((time / 60) % 60).run {
                        if (this < 10) "0${this}" else this.toString()
                    }
                    val secondStr = (time % 60).run {
                        if (this < 10) "0${this}" else this.toString()
                    }
                    val formatStr = "${minStr}:${secondStr}"
                    findViewById<TextView>(R.id.timeLeft).text = SpannableString.valueOf(getString(R.string.otc_pay_time_left_to_pay, formatStr)).apply {
                        // Colors the first formatStr.length characters of the formatted message,
                        // which is 5 for "mm:ss".
                        setSpan(
                                ForegroundColorSpan(Color.parseColor("#FF6262")),
                                0,
                                formatStr.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }))

        findViewById<TextView>(R.id.totalPrice).text = order.totalPrice
        findViewById<TextView>(R.id.currency).text = order.currency
        findViewById<TextView>(R.id.payGuide).setOnClickListener {
            showPayGuideDialog()
        }

        // Must run after setContentView, since it adds the payment card into paymentContainer.
        showPayment()

        findViewById<TextView>(R.id.remark).text = order.adInfo.remark

        findViewById<TextView>(R.id.confirmPaid).setOnClickListener {
            // The request only starts when the dialog's confirm button is tapped; cancel does
            // nothing.
            CommonDialog.Builder(this)
                    .setCustomViewRes(R.layout.view_otc_trade_confirm_paid)
                    .setCancelButtonRes(R.string.str_cancel, null)
                    .setConfirmButtonRes(R.string.str_confirm) {
                        // orderHasPaid runs blocking on the io thread. If it throws, Single.create
                        // passes the exception to the error branch; otherwise "success" is emitted
                        // unless the subscriber has already been disposed.
                        val disposable = Single
                                .create<Any> {
                                    JaltanoConfig.getOtcApi().orderHasPaid(order.orderNumber, paymentId)
                                    if (!it.isDisposed) {
                                        it.onSuccess("success")
                                    }
                                }
                                .toObservable()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { disp ->
                                    loadingDialog.show()
                                    // Cancelling the loading dialog disposes the request, so
                                    // neither the success nor the error branch runs; doFinally
                                    // still dismisses the dialog.
                                    loadingDialog.setOnCancelListener {
                                        if (!disp.isDisposed) {
                                            disp.dispose()
                                        }
                                    }
                                }
                                .doFinally {
                                    loadingDialog.dismiss()
                                }
                                .subscribe({
                                    // Tells the caller that the order was marked paid before
                                    // closing this screen.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }, {
                                    // Token-expiry errors go to TokenExpiryHandler first; any
                                    // other error is shown as a toast.
                                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                        ErrorToaster.showError(it, this, "")
                                    }
                                })
                        addDisposable(disposable)
                    }
                    .build()
                    .show()
        }
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * Builds the payee card for the payment whose id equals paymentId. The !! throws
     * NullPointerException when no payment matches. Types other than Alipay, WeChat and bank leave
     * the title unset and add no card.
     */
    private fun showPayment() {

        val payment = order.payments.find {
            it.id == paymentId
        }!!
        val type = payment.paymentType
        when (type) {
            Constants.OTCPaymentType.ALIPAY.value -> {
                findViewById<TextView>(R.id.payTitle).text = getString(R.string.otc_trade_pay_alipay)
            }
            Constants.OTCPaymentType.WECHAT.value -> {
                findViewById<TextView>(R.id.payTitle).text = getString(R.string.otc_trade_pay_wechat)
            }
            Constants.OTCPaymentType.BANK.value -> {
                findViewById<TextView>(R.id.payTitle).text = getString(R.string.otc_trade_pay_bank)
            }
        }

        // Alipay and WeChat share one layout with a QR image; bank uses a separate text-only
        // layout.
        when (type) {
            Constants.OTCPaymentType.ALIPAY.value, Constants.OTCPaymentType.WECHAT.value -> {

                val paymentLayout = findViewById<LinearLayout>(R.id.paymentContainer)
                // Inflated with no parent and attached to paymentContainer only at the end of this
                // branch.
                val accountView = layoutInflater.inflate(R.layout.view_otc_payment_alipay_wechat, null, false)
                val drawable = GradientDrawable().apply {
                    setColor(ColorStateList.valueOf(Color.parseColor("#80394551")))
                    setStroke(dpToPx(1), Color.parseColor("#394551"))
                    cornerRadius = dpToPx(8).toFloat()
                }
                accountView.background = drawable

                // Loads the payment QR code image; clicking again retries after a failure
                accountView.findViewById<TextView>(R.id.qrReload).setOnClickListener {
                    // Each tap creates a new loader, so a retry starts a fresh download. Inside
                    // apply, activity is the loader's own property, which refers to this activity.
                    PaymentImageLoader(this, payment.image).apply {
                        // Runs on subscribe: hides the image, the actions and the retry button,
                        // and shows the spinner.
                        onStart = {
                            accountView.findViewById<ImageView>(R.id.qrImage).visibility = View.INVISIBLE
                            accountView.findViewById<LinearLayout>(R.id.qrActions).visibility = View.INVISIBLE
                            accountView.findViewById<TextView>(R.id.qrReload).visibility = View.INVISIBLE
                            accountView.findViewById<ProgressBar>(R.id.qrProgress).visibility = View.VISIBLE

                        }
                        // A non-null file shows the image and hides the retry button and spinner.
                        // A null result, meaning the download failed, shows only the retry button.
                        onLoaded = {
                            if (it != null) {
                                accountView.findViewById<ImageView>(R.id.qrImage).visibility = View.VISIBLE
                                accountView.findViewById<LinearLayout>(R.id.qrActions).visibility = View.VISIBLE
                                accountView.findViewById<TextView>(R.id.qrReload).visibility = View.GONE
                                accountView.findViewById<ProgressBar>(R.id.qrProgress).visibility = View.GONE
                                // Both Glide caches are skipped, so a reload always decodes the
                                // freshly downloaded file and never a stale cached one.
                                Glide.with(activity).load(it).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(accountView.findViewById<ImageView>(R.id.qrImage))
                                accountView.findViewById<LinearLayout>(R.id.qrActions).setOnClickListener {

                                }

                            }

                            if (it == null) {
                                accountView.findViewById<ImageView>(R.id.qrImage).visibility = View.INVISIBLE
                                accountView.findViewById<LinearLayout>(R.id.qrActions).visibility = View.INVISIBLE
                                accountView.findViewById<TextView>(R.id.qrReload).visibility = View.VISIBLE
                                accountView.findViewById<ProgressBar>(R.id.qrProgress).visibility = View.GONE
                            }
                        }
                    }.apply {
                        // Called after both callbacks are assigned, because doOnSubscribe invokes
                        // onStart as soon as load subscribes.
                        load()
                    }
                }

                // Starts the first QR download immediately by reusing the retry handler.
                accountView.findViewById<TextView>(R.id.qrReload).callOnClick()

                // Only Alipay and WeChat reach this branch, so the else case means WeChat.
                when {
                    payment.paymentType == Constants.OTCPaymentType.ALIPAY.value -> accountView.findViewById<TextView>(R.id.accountLabel).text = getString(R.string.otc_pay_alipay_account_str)
                    else -> accountView.findViewById<TextView>(R.id.accountLabel).text = getString(R.string.otc_pay_wechat_account_str)
                }

                accountView.findViewById<TextView>(R.id.account).text = payment.accountId
                accountView.findViewById<TextView>(R.id.accountName).text = payment.extra.name;
                accountView.findViewById<TextView>(R.id.referCode).text = order.referCode

                // Each copy button puts the shown value on the clipboard and confirms with a
                // success message; the bank card repeats this pattern below.
                accountView.findViewById<ImageView>(R.id.copyAccount).setOnClickListener {
                    AppUtils.copyToClipboard(this, payment.accountId)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }
                accountView.findViewById<ImageView>(R.id.copyAccountName).setOnClickListener {
                    AppUtils.copyToClipboard(this, payment.extra.name)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }

                accountView.findViewById<ImageView>(R.id.copyReferCode).setOnClickListener {
                    AppUtils.copyToClipboard(this, order.referCode)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }

                paymentLayout.addView(accountView)
            }

            // The bank card shows the bank name, account, holder name and refer code, with no
            // image to load.
            Constants.OTCPaymentType.BANK.value -> {
                val paymentLayout = findViewById<LinearLayout>(R.id.paymentContainer)
                val accountView = layoutInflater.inflate(R.layout.view_otc_payment_bank, null, false)
                val drawable = GradientDrawable().apply {
                    setColor(ColorStateList.valueOf(Color.parseColor("#80394551")))
                    setStroke(dpToPx(1), Color.parseColor("#394551"))
                    cornerRadius = dpToPx(8).toFloat()
                }
                accountView.background = drawable

                accountView.findViewById<TextView>(R.id.bankName).text = payment.extra.bankName
                accountView.findViewById<TextView>(R.id.bankAccount).text = payment.accountId
                accountView.findViewById<TextView>(R.id.bankAccountName).text = payment.extra.name;
                accountView.findViewById<TextView>(R.id.bankReferCode).text = order.referCode

                accountView.findViewById<ImageView>(R.id.copyBankAccount).setOnClickListener {
                    AppUtils.copyToClipboard(this, payment.accountId)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }
                accountView.findViewById<ImageView>(R.id.copyBankAccountName).setOnClickListener {
                    AppUtils.copyToClipboard(this, payment.extra.name)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }

                accountView.findViewById<ImageView>(R.id.copyBankReferCode).setOnClickListener {
                    AppUtils.copyToClipboard(this, order.referCode)
                    showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
                }

                paymentLayout.addView(accountView)
            }
        }


    }

    /**
     * Downloads payment.image off the main thread and reports the result through two optional
     * callbacks. onStart fires on subscribe and onLoaded fires on the main thread with the file,
     * or with null on any error.
     */
    private class PaymentImageLoader(val activity: BaseActivity, val path: String) {
        var onStart: (() -> Unit)? = null
        var onLoaded: ((File?) -> Unit)? = null

        fun load() {

            val disposable = Single
                    .create<Any> {
                        // Any exception thrown by downloadImage, or a null result passed to
                        // onSuccess, ends in the error branch and so in onLoaded(null).
                        val file = downloadImage(path)
                        if (!it.isDisposed) {
                            it.onSuccess(file)
                        }
                    }
                    .toObservable()
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { onStart?.invoke() }
                    .subscribe(
                            {
                                // If the emitted value is not a File, the cast throws inside the
                                // consumer, and RxJava routes that to the error branch as well.
                                onLoaded?.invoke(it as File)
                            },
                            {
                                onLoaded?.invoke(null)
                            }
                    )

            // Registered on the owning activity rather than held by the loader, which keeps no
            // reference to its subscription.
            activity.addDisposable(disposable)

        }
    }

    /**
     * The dialog is built first so that its custom view exists and can be filled in before show().
     */
    private fun showPayGuideDialog() {
        val dialog = CommonDialog.Builder(this)
                .setCustomViewRes(R.layout.view_otc_paytype_dialog)
                .setConfirmButtonRes(R.string.str_confirm, null)
                .build()

        // Same lookup as showPayment, and it throws in the same way when paymentId matches no
        // payment.
        val type = order.payments.find {
            it.id == paymentId
        }!!.paymentType
        // Alipay and WeChat share the same step text and differ only in the info text; any other
        // type shows the layout's default text.
        when (type) {
            Constants.OTCPaymentType.ALIPAY.value -> {
                dialog.customView.findViewById<TextView>(R.id.payInfo).text = getString(R.string.otc_pay_alipay_pay_info)
                dialog.customView.findViewById<TextView>(R.id.payStep).text = getString(R.string.otc_pay_pay_info)
            }
            Constants.OTCPaymentType.BANK.value -> {
                dialog.customView.findViewById<TextView>(R.id.payInfo).text = getString(R.string.otc_pay_bank_pay_info)
                dialog.customView.findViewById<TextView>(R.id.payStep).text = getString(R.string.otc_pay_bank_pay_step)
            }
            Constants.OTCPaymentType.WECHAT.value -> {
                dialog.customView.findViewById<TextView>(R.id.payInfo).text = getString(R.string.otc_pay_wechat_pay_info)
                dialog.customView.findViewById<TextView>(R.id.payStep).text = getString(R.string.otc_pay_pay_info)

            }
        }
        dialog.show()
    }

    /**
     * Delegates unchanged, so the back key behaves as in BaseActivity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The NBS begin and end calls surround super so the tracer measures the base class's work;
     * onResume, onStart and onStop follow the same pattern.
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
        NBSApplicationStateMonitor.getInstance().activityStarted(this.javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    public override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.javaClass.name)
        super.onStop()
    }
}
