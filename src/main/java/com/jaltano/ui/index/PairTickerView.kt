/*
 * Shows one trading pair's live daily change in three text views: a pair-name label, a rounded
 * percentage badge, and a placeholder that stays visible until the first ticker arrives. show()
 * opens a ticker subscription for the pair's name and ends any earlier one. Snapshot and update
 * callbacks both go through updateTicker, which posts to the main looper so applyTicker only
 * touches views on the UI thread. applyTicker colors and formats the badge from the sign of the
 * change and passes sign, close and change to priceCallback. cancelSubscription needs show() to
 * have run first, because tickerSub is lateinit.
 */
package com.jaltano.ui.index

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.jaltano.MarketSocketClient
import com.jaltano.JaltanoException
import com.jaltano.SimpleCallback
import com.jaltano.app.AppHolder
import com.jaltano.model.TickerPatch
import com.jaltano.model.TradingPair
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.isColorReversed
import com.jaltano.util.makeInvisible
import com.jaltano.util.pickTrendColor
import com.jaltano.util.show
import java.math.BigDecimal
import one.big.R

class PairTickerView(
    private val context: Context?,
    var assetPair: TradingPair,
    private val nameView: TextView,
    private val changePercentView: TextView,
    private val placeHolderView: TextView
) {

    private val tickerRepository: MarketSocketClient = MarketSocketClient.getInstance(AppHolder.app)
    private lateinit var tickerSub: SimpleCallback
    private val mainHandler = Handler(Looper.getMainLooper())
    var priceCallback: ((Boolean, String, String) -> Unit)? = null

    init {
        // The badge starts transparent and must stay a GradientDrawable, because applyTicker casts
        // it back to that type to recolor it.
        changePercentView.background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            setColor(ColorStateList.valueOf(Color.TRANSPARENT))
        }
        placeHolderView.background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dpToPx(3).toFloat()
            setColor(
                ColorStateList.valueOf(
                    AppUtils.resolveThemeColor(
                        context,
                        R.attr.b1_edittext_bg
                    )
                )
            )
        }
    }

    fun show() {
        nameView.text = assetPair.baseName + "/" + assetPair.quoteName
        // Hide the badge and show the placeholder until data for the current assetPair arrives, so
        // stale text from an earlier pair is not shown.
        changePercentView.makeInvisible()
        placeHolderView.show()
        // Ending the previous subscription first means calling show() again after changing
        // assetPair does not leave two feeds writing into the same views.
        if (::tickerSub.isInitialized) {
            tickerSub.onFinish()
        }
        tickerSub = tickerRepository.subscribeTickers(
            listOf(assetPair.name),
            object : MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch> {
                // Only one name is subscribed, so only the first snapshot element is used; an
                // empty list would throw here.
                override fun onSnapshot(data: List<TickerPatch>) {
                    updateTicker(this@PairTickerView, data[0])
                }

                override fun onUpdate(data: TickerPatch) {
                    updateTicker(this@PairTickerView, data)
                }

                // Errors are ignored, so the placeholder stays visible if no data ever arrives.
                override fun onError(e: JaltanoException) {
                }
            })
    }

    /**
     * Throws UninitializedPropertyAccessException if show() has never been called, since tickerSub
     * is lateinit.
     */
    fun cancelSubscription() {
        tickerSub.onFinish()
    }

    private fun postTicker(ticker: TickerPatch) {
        mainHandler.post { applyTicker(this@PairTickerView, ticker) }
    }

    companion object {

        private fun updateTicker(view: PairTickerView, ticker: TickerPatch) {
            view.postTicker(ticker)
        }

        private fun applyTicker(view: PairTickerView, ticker: TickerPatch) {
            view.changePercentView.show()
            view.placeHolderView.makeInvisible()
            // A zero change counts as positive because signum() >= 0 includes 0.
            val isPositive = BigDecimal(ticker.dailyChangePercent).signum() >= 0
            val drawable = view.changePercentView.background as GradientDrawable
            drawable.setColor(
                AppUtils.resolveThemeColor(
                    view.changePercentView.context,
                    if (isPositive != isColorReversed()) R.attr.b1_green_bg else R.attr.b1_red_bg
                )
            )
            view.changePercentView.background = drawable
            view.changePercentView.setTextColor(pickTrendColor(isPositive))
            // ROUND_DOWN truncates toward zero before abs(), so "-1.239" becomes "- 1.23%" and "0"
            // becomes "+ 0.00%".
            view.changePercentView.text = (if (isPositive) "+ " else "- ") + BigDecimal(ticker.dailyChangePercent).setScale(
                2,
                BigDecimal.ROUND_DOWN
            ).abs().toPlainString() + '%'
            // The raw change string is passed on unrounded, together with the close price.
            view.priceCallback?.let { it(BigDecimal(ticker.dailyChangePercent).signum() >= 0, ticker.close, ticker.dailyChangePercent) }
        }
    }
}
