/*
 * Shows a bottom-anchored confirmation sheet for one OTC exchange order and, on confirm, submits
 * it as a buy or a sell. onCreate derives the fiat total (cash) and token quantity (amount) from
 * whichever of fiatAmount or tokenAmount was supplied, then builds the whole view tree in code.
 * The confirm button calls submitOrder, which hands the order step to
 * OTCTradeFragment.checkPriceAndConfirm. Buys then run createBuyOrder directly, while sells first
 * collect a PIN through OTCPinFormDialog and then run createSellOrder. Both paths run the network
 * call on the io scheduler, show a cancellable LoadingDialog, and open the order detail screen on
 * success.
 */
package com.jaltano.ui.trade

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.dialog.OTCPinFormDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.Constants
import com.jaltano.otc.IOTCExchange
import com.jaltano.otc.IOTCTradeLimit
import com.jaltano.ui.OTCTradeDialog
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.dpToPx
import com.jaltano.util.formatTruncatedDecimal
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import java.math.BigDecimal
import one.big.R

/**
 * Confirm dialog for an OTC exchange order.
 *
 * Layout: Title (bold) + No withdrawals warning + Payment method row + Unit price row +
 * Amount row + Total row + Confirm button
 */
class TradeConfirmDialog(
    private val activity: BaseActivity,
    private val exchange: IOTCExchange,
    private val tradeType: Constants.ONETradeExchangeType,
    private val way: ONETradeExchangeActivity.ExchangeWay,
    private val tradeLimit: IOTCTradeLimit,
    private val fiatAmount: String? = null,
    private val tokenAmount: String? = null,
    private val remark: String? = null
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Fiat total shown in the Total row and sent with the order. It is assigned only in onCreate,
     * and it is read only from the confirm path, whose button is built in that same onCreate.
     */
    private lateinit var cash: String
    /**
     * Token quantity shown in the Amount row and sent with the order. Like cash, it is assigned in
     * onCreate before any view that reads it exists.
     */
    private lateinit var amount: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When fiatAmount is given it is used as-is. Otherwise cash is tokenAmount times price,
        // passed through formatTruncatedDecimal(2). If both inputs are null, the !! throws here,
        // so callers must supply at least one.
        cash = fiatAmount ?: (BigDecimal(tokenAmount!!).multiply(BigDecimal(exchange.price))
            .formatTruncatedDecimal(2))
        // When tokenAmount is given it is used as-is. Otherwise fiatAmount is divided by price,
        // cut to tokenPrecision places with ROUND_DOWN. For example, 100 / 30 at precision 4 gives
        // "3.3333". A zero price makes BigDecimal.divide throw ArithmeticException.
        amount = tokenAmount ?: BigDecimal(fiatAmount!!)
            .divide(BigDecimal(exchange.price), exchange.tokenPrecision, BigDecimal.ROUND_DOWN)
            .toPlainString()

        // Root: LinearLayout vertical, backgroundColor=b1_background
        val scrollRoot = LinearLayoutCompat(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayoutCompat.VERTICAL
            // The colour comes from the current theme's b1_background attribute, so the sheet
            // follows the app theme rather than a fixed colour.
            setBackgroundColor(resolveThemeColor(context, R.attr.b1_background))

            // Title section: padding=20dp, LinearLayout vertical
            addView(LinearLayoutCompat(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                orientation = LinearLayoutCompat.VERTICAL
                setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))

                // FrameLayout: match_parent x wrap_content
                addView(FrameLayout(context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    addView(AppCompatTextView(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { gravity = Gravity.CENTER_VERTICAL }
                        setTextColor(Color.WHITE)
                        textSize = 18f
                        includeFontPadding = false
                        setTypeface(null, Typeface.BOLD)
                        setText(R.string.str_one_trade_exchange_order_confirm)
                    })
                    addView(AppCompatImageView(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            dpToPx(24), dpToPx(24)
                        ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
                        setImageResource(R.drawable.ic_close_normal)
                        // Closing only dismisses the dialog and submits nothing.
                        setOnClickListener { onCloseClick(it) }
                    })
                })

                // Warning text: only BUY
                addView(AppCompatTextView(context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dpToPx(10) }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
                    textSize = 12f
                    includeFontPadding = false
                    setText(R.string.str_no_withdrawals)
                    // The no-withdrawals notice is laid out only for BUY. For SELL it is GONE, so
                    // it takes no space.
                    visibility = if (tradeType == Constants.ONETradeExchangeType.BUY)
                        View.VISIBLE else View.GONE
                })
            })

            // Separator
            addView(createSeparator(0, 1))

            // Payment method row: RelativeLayout, height=64dp
            addView(RelativeLayout(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64)
                )
                setPadding(dpToPx(20), 0, dpToPx(20), 0)

                // Label
                addView(AppCompatTextView(context).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { addRule(RelativeLayout.CENTER_VERTICAL) }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
                    textSize = 13f
                    includeFontPadding = false
                    // The label wording depends on direction: BUY and SELL use different string
                    // resources for the payment method.
                    setText(if (tradeType == Constants.ONETradeExchangeType.BUY)
                        R.string.order_filter_pay_method else R.string.otc_trade_payment_method)
                })

                // Payment method name
                val valueView = AppCompatTextView(context).apply {
                    // The generated id is what the icon below anchors to with LEFT_OF. Without it,
                    // the icon could not be placed beside this text.
                    id = View.generateViewId()
                    layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_white_or_black))
                    textSize = 13f
                    includeFontPadding = false
                    // paymentId 1 to 4 maps to bank, Alipay, WeChat and PIX. Any other value
                    // throws RuntimeException inside onCreate, so the dialog cannot be built for
                    // an unmapped payment id.
                    setText(when (exchange.paymentId) {
                        1 -> R.string.otc_trade_pay_bank
                        2 -> R.string.otc_trade_pay_alipay
                        3 -> R.string.otc_trade_pay_wechat
                        4 -> R.string.otc_gather_payment_pix
                        else -> throw RuntimeException()
                    })
                }
                addView(valueView)

                addView(AppCompatImageView(context).apply {
                    layoutParams = RelativeLayout.LayoutParams(dpToPx(18), dpToPx(18)).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        val anchorId = valueView.id
                        if (anchorId == -1) {
                            throw org.jetbrains.anko.AnkoException("Id is not set for $valueView")
                        }
                        // LEFT_OF places the icon just left of the right-aligned name, 8dp apart.
                        // The icon therefore moves with the name's width.
                        addRule(RelativeLayout.LEFT_OF, anchorId)
                        rightMargin = dpToPx(8)
                    }
                    // These ids must stay in step with the text mapping above. An id handled there
                    // but not here would still throw.
                    setImageResource(when (exchange.paymentId) {
                        1 -> R.drawable.ic_payment_bank
                        2 -> R.drawable.ic_payment_alipay
                        3 -> R.drawable.ic_payment_wechat
                        4 -> R.drawable.ic_gather_pix
                        else -> throw RuntimeException()
                    })
                })
            })

            addView(createSeparator(20, 1))

            // Unit price row: FrameLayout, height=64dp
            addView(FrameLayout(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64)
                )
                setPadding(dpToPx(20), 0, dpToPx(20), 0)
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
                    textSize = 13f
                    includeFontPadding = false
                    setText(R.string.otc_trade_unit_price)
                })
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_white_or_black))
                    textSize = 13f
                    includeFontPadding = false
                    // Shows the raw price followed by "currency/tokenType", for example "7.1
                    // CNY/USDT" for a price of 7.1.
                    setText("${exchange.price} ${exchange.currency}/${exchange.tokenType}")
                })
            })

            addView(createSeparator(20, 1))

            // Amount row: FrameLayout, height=64dp
            addView(FrameLayout(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64)
                )
                setPadding(dpToPx(20), 0, dpToPx(20), 0)
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
                    textSize = 13f
                    includeFontPadding = false
                    setText(R.string.str_amount)
                })
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_white_or_black))
                    textSize = 13f
                    includeFontPadding = false
                    // Shows amount exactly as derived in onCreate: either the caller's tokenAmount
                    // or the rounded-down quotient.
                    setText(amount)
                })
            })

            addView(createSeparator(20, 1))

            // Total row: FrameLayout, height=64dp
            addView(FrameLayout(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64)
                )
                setPadding(dpToPx(20), 0, dpToPx(20), 0)
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_light_dark_gray))
                    textSize = 13f
                    includeFontPadding = false
                    setText(if (tradeType == Constants.ONETradeExchangeType.BUY)
                        R.string.str_one_trade_exchange_confirm_pay_amount
                        else R.string.str_one_trade_exchange_confirm_receive_amount)
                })
                addView(AppCompatTextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT }
                    setTextColor(resolveThemeColor(context, R.attr.b1_text_white_or_black))
                    textSize = 13f
                    includeFontPadding = false
                    // Shows cash with the currency code appended. The same cash string is sent to
                    // the order API.
                    setText("$cash ${exchange.currency}")
                })
            })

            // Separator: height=6dp
            addView(createSeparator(0, 6))

            // Confirm button: match_parent x 40dp, marginH=20dp, marginTop=12dp, marginBottom=12dp
            addView(AppCompatTextView(context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)
                ).apply { setMargins(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12)) }
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 13f
                includeFontPadding = false
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    // The fill colour is chosen by direction: BUY gets one colour and SELL
                    // another.
                    setColor(ColorStateList.valueOf(
                        if (tradeType == Constants.ONETradeExchangeType.BUY)
                            Color.parseColor("#2CC597") else Color.parseColor("#FF6262")
                    ))
                    cornerRadius = 3.dpToPxFloat()
                }
                setText(if (tradeType == Constants.ONETradeExchangeType.BUY)
                    R.string.str_one_trade_exchange_buy_confirm
                    else R.string.str_one_trade_exchange_sell_confirm)
                // The button label also follows direction. The click always goes through
                // onConfirmClick.
                setOnClickListener { onConfirmClick(it) }
            })
        }

        // The content view is set first, and then the window is adjusted to sit at the bottom,
        // span the full width and wrap its content height.
        setContentView(scrollRoot)
        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val lp = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // The edited attributes are assigned back to the window, because assigning them is
            // what makes the window apply the new width and height.
            attributes = lp
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // submitOrder only starts the flow, and this dialog closes right after. Everything that
        // follows (the loading dialog, the PIN dialog, the subscriptions) is built on activity,
        // not on this dialog.
        submitOrder()
        dismiss()
    }

    /**
     * Returns a full-width line marginBarH dp tall, indented by marginH dp on the left only. For
     * example, createSeparator(20, 1) gives a 1dp line starting 20dp from the left edge, and
     * createSeparator(0, 6) gives a 6dp band across the whole width.
     */
    private fun createSeparator(marginH: Int, marginBarH: Int): View {
        return View(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(marginBarH)
            ).apply {
                leftMargin = dpToPx(marginH)
            }
            setBackgroundColor(resolveThemeColor(context, R.attr.b1_ve_auxiliary_line))
        }
    }

    private fun submitOrder() {
        val currency = exchange.currency
        // Passes direction, token, price and currency to checkPriceAndConfirm. The trailing block
        // holds the actual order step, and whether and when it runs is decided by
        // checkPriceAndConfirm.
        OTCTradeFragment.checkPriceAndConfirm(activity, tradeType == Constants.ONETradeExchangeType.BUY, exchange.tokenType, exchange.price, currency) {
            if (tradeType == Constants.ONETradeExchangeType.BUY) {
                val dialog = LoadingDialog(activity)
                // Touching outside does not cancel the loading dialog, so only an explicit cancel,
                // such as the back key, reaches the cancel listener.
                dialog.setCanceledOnTouchOutside(false)
                // createBuyOrder runs on the io scheduler and results come back on the main
                // thread. doOnSubscribe shows the loader at subscribe time, and doFinally hides it
                // after success, error or dispose. The disposable is handed to
                // activity.addDisposable, and onBuyCancel disposes it directly.
                io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<String> { emitter -> createBuyOrder(emitter) })
                    .toObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable -> showBuyLoading(dialog, disposable) })
                    .doFinally { dismissBuyLoading(dialog) }
                    .subscribe(io.reactivex.functions.Consumer<String> { onBuySuccess(it) }, io.reactivex.functions.Consumer<Throwable> { onBuyError(it) })
                    .also { activity.addDisposable(it) }
            } else {
                // For SELL no request is made yet. The PIN dialog receives submitSellOrder as the
                // callback for the entered PIN, and the sell request starts there.
                OTCPinFormDialog(activity, this::submitSellOrder).show()
            }
        }
    }

    private fun showBuyLoading(dialog: LoadingDialog, disposable: io.reactivex.disposables.Disposable) {
        // The cancel listener is attached only once a Disposable exists, so cancelling the loader
        // always has a subscription to dispose.
        dialog.show()
        dialog.setOnCancelListener { onBuyCancel(disposable, it) }
    }

    private fun dismissBuyLoading(dialog: LoadingDialog) {
        dialog.dismiss()
    }

    private fun onBuyCancel(disposable: io.reactivex.disposables.Disposable, it: DialogInterface) {
        // b() is called only while isDisposed() is false, so cancelling more than once has no further
        // effect.
        if (!disposable.isDisposed()) {
            // Disposing stops delivery to onBuySuccess and onBuyError, and it triggers doFinally,
            // which dismisses the loader.
            disposable.dispose()
        }
    }

    private fun onBuySuccess(orderNumber: String) {
        // Opens the order detail for the new order number. Buy passes true as the first flag,
        // while the sell path passes false.
        ActivityNavigator.openOrderDetailWithFlags(activity, orderNumber, true, true)
        dismiss()
    }

    private fun onBuyError(throwable: Throwable) {
        // Token-expiry errors are handled by TokenExpiryHandler first. Only when it returns false
        // is the error shown through handleOtcError, which also receives tradeLimit.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            OTCTradeDialog.handleOtcError(activity, tradeLimit, throwable)
        }
    }

    private fun showSellLoading(dialog: LoadingDialog, disposable: io.reactivex.disposables.Disposable) {
        dialog.show()
        // This mirrors showBuyLoading for the sell chain: cancelling the loader routes to
        // onSellCancel with this chain's Disposable.
        dialog.setOnCancelListener { onSellCancel(disposable, it) }
    }

    private fun dismissSellLoading(dialog: LoadingDialog) {
        dialog.dismiss()
    }

    private fun onSellCancel(disposable: io.reactivex.disposables.Disposable, it: DialogInterface) {
        // The isDisposed check keeps a repeated cancel from disposing twice. Disposing also runs
        // doFinally, which closes the loader.
        if (!disposable.isDisposed()) {
            disposable.dispose()
        }
    }

    private fun onSellSuccess(orderNumber: String) {
        // Same navigation as a buy, but with false as the first flag.
        ActivityNavigator.openOrderDetailWithFlags(activity, orderNumber, false, true)
        dismiss()
    }

    private fun onSellError(throwable: Throwable) {
        // The error handling is the same as onBuyError: try the token-expiry handling first, then
        // fall back to handleOtcError with tradeLimit.
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            OTCTradeDialog.handleOtcError(activity, tradeLimit, throwable)
        }
    }

    private fun submitSellOrder(pin: String) {
        val dialog = LoadingDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        // This is the sell counterpart of the buy chain in submitOrder. The PIN is captured in the
        // Single's source and travels with the request.
        io.reactivex.Single.create(io.reactivex.SingleOnSubscribe<String> { emitter -> createSellOrder(pin, emitter) })
            .toObservable()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe(io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable> { disposable -> showSellLoading(dialog, disposable) })
            .doFinally { dismissSellLoading(dialog) }
            .subscribe(io.reactivex.functions.Consumer<String> { onSellSuccess(it) }, io.reactivex.functions.Consumer<Throwable> { onSellError(it) })
            .also { activity.addDisposable(it) }
    }

    /** Create buy order */
    private fun createBuyOrder(emitter: io.reactivex.SingleEmitter<String>) {
        // This is a blocking call on the io thread. If it throws, Single.create passes the
        // exception to onError, so it reaches onBuyError. The request carries amount, cash, the
        // LIGHTNING value and paymentId.
        val response = JaltanoConfig.getOtcApi().createBuyOrder(
            exchange.id, amount, cash, Constants.OTCOrderBu.LIGHTNING.value,
            exchange.paymentId
        )
        // The order number is emitted only while isDisposed() is false, so a result that arrives after a
        // cancel is dropped.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(response.orderNumber)
        }
    }

    /** Create sell order */
    private fun createSellOrder(pin: String, emitter: io.reactivex.SingleEmitter<String>) {
        // Unlike the buy request, this one also carries the PIN and the optional remark, but not
        // paymentId. A thrown exception reaches onSellError through the Single.
        val response = JaltanoConfig.getOtcApi().createSellOrder(
            exchange.id, amount, cash, pin, Constants.OTCOrderBu.LIGHTNING.value, remark
        )
        // A result that arrives after the loader was cancelled is dropped here, so no navigation
        // follows a cancelled sell.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(response.orderNumber)
        }
    }
}
