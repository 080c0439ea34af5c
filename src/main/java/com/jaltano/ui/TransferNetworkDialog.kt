/*
 * Bottom sheet that lists the transfer networks for one asset, shows each network's fee in the
 * fiat currency, and manages withdrawal reminders per network. onCreate keeps only the withdrawal
 * subscriptions and opens a live exchange-rate stream for symbol. Each snapshot or update rebuilds
 * every row through renderNetworks. Tapping a pickable row reports it through onNetworkSelect. The
 * reminder button either opens SetReminderDialog or deletes the existing subscription on a
 * background thread. Both reminder paths close the dialog and run callback on success.
 */
package com.jaltano.ui

import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoLinearLayout
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.MarketSocketClient
import one.big.R.id as ViewIds
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.SimpleCallback
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppHolder
import com.jaltano.app.FiatPriceManager
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.PriceQuote
import com.jaltano.model.SubscriptionStatus
import com.jaltano.util.dpToPx
import com.jaltano.util.inflateFromView
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.screenHeight
import com.jaltano.util.showError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * currentIndex is the row highlighted when rows are drawn; it changes only when the user picks a
 * network.
 */
class TransferNetworkDialog(
    private val act: BaseActivity, val symbol: String,
    private val addresses: List<ItemInfo>,
    private var currentIndex: Int,
    private val subscription: List<SubscriptionStatus.Subscription>,
    private val onNetworkSelect: ((ItemInfo, Int) -> Unit)?,
    private val callback: (() -> Unit)?,
) :
    Dialog(act, R.style.PXNFormDialogTheme) {

    /**
     * Handle for the live rate stream. onFinish ends it; it is called before a new subscription is
     * opened, from the close button and after back.
     */
    private var priceSubscription: SimpleCallback? = null
    private val wSClient = MarketSocketClient.getInstance(AppHolder.app)
    /**
     * Holds only symbol, so the first quote received is read as that asset's price.
     */
    private val assetSymbols = mutableListOf<String>()
    /**
     * Main-looper handler that moves rate callbacks onto the UI thread before any view is touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    //仅获取下订阅到"提币上新"的资产是那些
    private val rechargeSubscription = arrayListOf<SubscriptionStatus.Subscription>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_transfet_network)
        setCanceledOnTouchOutside(false)
        window?.run {
            setGravity(Gravity.BOTTOM)
            val lp = attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            // Three quarters of the screen height, with integer division done first; e.g. 2340 px
            // gives 585 * 3 = 1755 px.
            lp.height = (screenHeight / 4) * 3
            attributes = lp
        }

        subscription.forEachIndexed { index, it ->
            //仅获取下订阅到"提币上新"的资产是那些
            if (it.subscribeType == SubscriptionStatus.SubscribeType.WITHDRAWAL_ON) {
                rechargeSubscription.add(it)
            }
        }

        assetSymbols.add(symbol)
        subscribePrice()
        findViewById<ImageView>(ViewIds.networkClose).setOnClickListener { onCloseClick(it) }
    }

    private fun onCloseClick(view: View) {
        priceSubscription?.onFinish()
        dismiss()
    }

    private fun subscribePrice() {
        // Ending any earlier stream first keeps at most one subscription redrawing the rows.
        priceSubscription?.onFinish()
        // Without a session token no stream opens. renderNetworks then never runs and the
        // container keeps what the layout gave it.
        if (AccountSessionManager.getInstance().hasToken()) {
            priceSubscription = wSClient.subscribeExchangeRates(
                assetSymbols,
                FiatPriceManager.requestKey,
                object : MarketSocketClient.SubscriptionCallback<List<PriceQuote>, List<PriceQuote>> {
                    override fun onSnapshot(data: List<PriceQuote>) {
                        handler.post {
                            // Only the first quote's price is used. An empty list renders with
                            // "0", which makes every converted fee 0.00000.
                            renderNetworks(if (data.isNotEmpty()) data[0].price else "0")
                        }
                    }

                    override fun onUpdate(data: List<PriceQuote>) {
                        handler.post {
                            renderNetworks(if (data.isNotEmpty()) data[0].price else "0")
                        }
                    }

                    override fun onError(e: JaltanoException) {
                    }
                }
            )
        }
    }

    private fun renderNetworks(price: String) {
        //移除所有子view
        if (findViewById<LinearLayout>(ViewIds.networkContainer).childCount != 0) {
            // Rows are rebuilt from scratch on every price tick; clearing first stops each network
            // from being listed again on each update.
            findViewById<LinearLayout>(ViewIds.networkContainer).removeAllViews()
        }

        addresses.forEachIndexed { index, networkBean ->
            findViewById<LinearLayout>(ViewIds.networkContainer).also { layout ->
                val itemView =
                    findViewById<LinearLayout>(ViewIds.networkContainer).inflateFromView(R.layout.item_transfer_network_dialog)
                // The withdrawal subscription whose binding asset's displayName equals this row's
                // title, or null if none. It sets the reminder button text and decides what the
                // button does.
                val priceQuote =
                    rechargeSubscription.firstOrNull { it.bindingAsset.displayName == networkBean.title }
                if (priceQuote == null) {
                    //设置提币时提醒的逻辑
                    itemView.findViewById<RelativeLayout>(ViewIds.reminderLayout).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.reminderTip).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.reminderStatus).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.reminderButton).text =
                        itemView.context.getString(R.string.str_set_reminders)
                } else {
                    itemView.findViewById<RelativeLayout>(ViewIds.reminderLayout).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.reminderTip).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.reminderStatus).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.reminderButton).text =
                        itemView.context.getString(R.string.str_cancel)
                }

                // networkBean.isSelected marks a network that can be picked: such rows are enabled
                // and show the fee. They also hide the reminder area even when a subscription
                // exists, so reminders appear only on rows that cannot be picked.
                if (networkBean.isSelected) {
                    itemView.findViewById<DittoLinearLayout>(ViewIds.networkItem).isEnabled = true
                    itemView.findViewById<TextView>(ViewIds.networkFee).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(ViewIds.reminderLayout).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.reminderTip).visibility = View.GONE
                } else {
                    itemView.findViewById<DittoLinearLayout>(ViewIds.networkItem).isEnabled = false
                    itemView.findViewById<TextView>(ViewIds.networkFee).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(ViewIds.reminderLayout).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.reminderTip).visibility = View.VISIBLE

                }
                itemView.findViewById<TextView>(ViewIds.reminderButton).setOnClickListener {
                    onNetworkButtonClick(priceQuote, networkBean, it)
                }
                itemView.findViewById<View>(ViewIds.dashedLine).run {
                    // A fresh dashed-line drawable is built for each row's divider in the theme's
                    // b1_blue colour.
                    val drawable = GradientDrawable()
                    drawable.shape = GradientDrawable.LINE
                    // The stroke is 1 dp wide, with dash and gap lengths of 2.dpToPxFloat.
                    drawable.setStroke(
                        1.dpToPx(),
                        act.resolveThemeColor(R.attr.b1_blue),
                        2.dpToPxFloat(),
                        2.dpToPxFloat()
                    )
                    background = drawable
                }

                // Highlights the row at currentIndex. This is separate from
                // networkBean.isSelected, which decides whether the row can be chosen at all.
                itemView.findViewById<DittoLinearLayout>(ViewIds.networkItem).isSelected = (index == currentIndex)

                // Both subtitle and price must be decimal strings; BigDecimal throws
                // NumberFormatException otherwise.
                val fee = BigDecimal(networkBean.subtitle).multiply(BigDecimal(price))

                // Amounts of 1 or more keep 2 decimals and smaller ones keep 5, both truncated.
                // E.g. 0.0005 * 30000 = 15.0000 becomes 15.00, and 0.0005 * 0.2468 = 0.0001234
                // becomes 0.00012.
                val realFee =
                    if (fee.compareTo(BigDecimal.ONE) >= 0) fee.setScale(2, RoundingMode.DOWN) else fee.setScale(
                        5,
                        RoundingMode.DOWN
                    )
                itemView.findViewById<DittoTextView>(ViewIds.networkName).text = networkBean.title
                // Three symbols, compared ignoring case, get a percentage note after the fee: 2%
                // for WCOM and HOGE, 3% for DYNMT. Every other symbol gets an empty string.
                val extraFeeStr = if (symbol.equals("WCOM", ignoreCase = true)
                    || symbol.equals("HOGE", ignoreCase = true)
                ) {
                    " + ${
                        itemView.context.getString(
                            R.string.str_transfer_withdraw_amount,
                            "2%"
                        )
                    }"
                } else if (symbol.equals("DYNMT", ignoreCase = true)) {
                    " + ${
                        itemView.context.getString(
                            R.string.str_transfer_withdraw_amount,
                            "3%"
                        )
                    }"
                } else {
                    ""
                }
                // Gives e.g. "(≈ 15.00 " plus FiatPriceManager.requestKey and ")", followed by any
                // percentage note. The whole part is dropped from the fee text when price is
                // blank.
                val priceStr = "(≈ $realFee ${FiatPriceManager.requestKey})$extraFeeStr"
                itemView.findViewById<TextView>(ViewIds.networkFee).text = "${
                    itemView.context.getString(
                        R.string.str_recharge_detail_fee
                    )
                } ${networkBean.subtitle} ${symbol} ${if (price.isNotBlank()) priceStr else ""}"


                // itemView is passed along so the click handler can mark this row's own views as
                // selected.
                itemView.setOnClickListener {
                    onNetworkItemClick(networkBean, index, itemView, it)
                }
                layout.addView(itemView)
            }

        }
    }

    private fun onNetworkButtonClick(priceQuote: SubscriptionStatus.Subscription?, network: ItemInfo, view: View) {
        // With no subscription yet, a reminder is created for the network's value under a
        // "symbol-title" label, e.g. "ETH-ERC20". When that dialog completes, this one closes and
        // callback runs. With a subscription, the button deletes it by id.
        if (priceQuote == null) {
            //  添加订阅这个币种的上新，设置提币的时候设置提醒
            SetReminderDialog(act, network.value, "$symbol-${network.title}", SubscriptionStatus.SubscribeType.WITHDRAWAL_ON) {
                dismiss()
                callback?.invoke()
            }.show()
        } else {
            cancelSubscription(priceQuote.id)
        }
    }

    private fun onNetworkItemClick(itemInfo: ItemInfo, index: Int, itemView: View, view: View) {
        // Taps on rows not marked isSelected do nothing, so a click can only move currentIndex to
        // a pickable network.
        if (itemInfo.isSelected) {
            currentIndex = index
            itemView.findViewById<DittoTextView>(ViewIds.networkName).isSelected = true
            itemView.findViewById<DittoLinearLayout>(ViewIds.networkItem).isSelected = true
            onNetworkSelect?.invoke(itemInfo, index)
            dismiss()
        }
    }

    private fun cancelSubscription(integer: Int?) {
        // The loading dialog stays up for the whole delete request, and touching outside it does
        // not close it.
        val loading = LoadingDialog(act)
        loading.setCanceledOnTouchOutside(false)
        // The subscription is registered with the activity through addDisposable. Showing the
        // loading dialog on subscribe and disposing from its cancel listener lets the user abort.
        // doFinally hides it on success, error or dispose.
        act.addDisposable(
            Observable.create<Any> {
                JaltanoApi.getInstance().deleteSubscription(integer!!)
                if (!it.isDisposed()) it.onNext("success")
            }.firstOrError().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { s -> loading.show().also { loading.setOnCancelListener { if (!s.isDisposed()) s.dispose() } } }
                .doFinally { loading.dismiss() }
                .subscribe({
                    // On success this dialog closes, callback lets the caller refresh, and a
                    // success message is shown.
                    dismiss()
                    callback?.invoke()
                    act.showSuccessMessage(act.getString(R.string.str_cancel_success), 0)
                }, { e ->
                    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
                        // Reached only when TokenExpiryHandler.handleTokenExpiry returns false for
                        // the error.
                        e.showError(act, null)
                    }
                })
        )
    }

    override fun onBackPressed() {
        // The base call cancels the dialog; the rate stream is then ended so updates stop
        // redrawing the rows.
        super.onBackPressed()
        priceSubscription?.onFinish()
    }
}
