/*
 * Shows the details of one contract trade passed in through the launching intent. onCreate reads
 * the Trade, looks up its symbol's precisions and currencies in SymbolCache, and fills every field
 * once. Side, fee and PnL take their text and trend colour from the side string or from the sign
 * of the amount. Amounts are rendered as HTML with the figure and its currency in separate theme
 * colours. After setup, the only interactions are the back button and copying the trade id.
 */
package com.jaltano.ui.order

import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.basefex.Trade
import com.jaltano.dialog.LoadingDialog
import com.jaltano.symbol.SymbolCache
import com.jaltano.util.AppUtils
import com.jaltano.util.formatAwayFromZero
import com.jaltano.util.formatContractAmount
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatTruncated
import com.jaltano.util.isColorReversed
import com.jaltano.util.pickTrendColor
import com.jaltano.util.toPlainStripped
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.anko.textColor

class TransactionTreatyOrderDetailActivity : BaseActivity() {
    private var loadingDialog: LoadingDialog? = null
    /**
     * Formats the trade timestamp as local wall-clock time. Date(long) treats ts as epoch
     * milliseconds.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_treaty_order_detail)
        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        findViewById<ImageView>(ViewIds.ivBack).setImageDrawable(
            AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white)
        )
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { finish() }

        // The launching intent must put a Trade under "tradeData". A missing extra makes this
        // non-null cast throw.
        val trade = intent.getSerializableExtra("tradeData") as Trade
        // Each branch sets the side label and returns whether the trade counts as a buy for
        // colouring. An unrecognised side keeps the layout's default label and is coloured as a
        // buy.
        val isBuyTrendColor = when (trade.side) {
            "BUY" -> {
                findViewById<DittoTextView>(ViewIds.tvSide).text = getString(R.string.str_buy)
                true
            }
            "SELL" -> {
                findViewById<DittoTextView>(ViewIds.tvSide).text = getString(R.string.str_sell)
                false
            }
            "ADL_BUY" -> {
                findViewById<DittoTextView>(ViewIds.tvSide).text = getString(R.string.order_automatic_short_position_buy)
                true
            }
            "ADL_SELL" -> {
                findViewById<DittoTextView>(ViewIds.tvSide).text = getString(R.string.order_sell_at_autopilot)
                false
            }

            "FUNDING" -> {
                findViewById<DittoTextView>(ViewIds.tvSide).text = getString(R.string.order_capital_cost)
                // Funding entries hide the copy icon and order id. The id text and copy listener
                // are still set further down, but they stay invisible.
                findViewById<ImageView>(ViewIds.copy).visibility = View.GONE
                findViewById<TextView>(ViewIds.tvOrderId).visibility = View.GONE
                false
            }

            else -> true
        }
        // The selected state follows the trade direction and is inverted when colours are reversed.
        findViewById<DittoTextView>(ViewIds.tvSide).isSelected = isBuyTrendColor != isColorReversed()
        findViewById<TextView>(ViewIds.tvSymbol).text = trade.symbol
        findViewById<TextView>(ViewIds.tvOrderId).text =
            getString(R.string.order_entrust_id, trade.id)
        // Every later format call reads its precision and currency units from this model.
        val symbolModel = SymbolCache.getSymbolOrDefault(trade.symbol)
        findViewById<TextView>(ViewIds.tvPrice).text = buildValueSpanned(
            trade.price.formatTruncated(symbolModel.pricePrecision),
            symbolModel.quoteCurrency
        )
        findViewById<TextView>(ViewIds.tvValue).text = buildValueSpanned(
            trade.notional!!.formatAwayFromZero(symbolModel.valuePrecision),
            symbolModel.settleCurrency
        )

        // Both the sign and the colour come from the fee's sign. A fee of 0.5 shows as "-0.5", and
        // a fee of -0.2 shows as "+0.2" in the colour for true. The magnitude is formatted from
        // the absolute value, so the sign is never doubled.
        findViewById<TextView>(ViewIds.tvFee).text = Html.fromHtml(
            "<font color='${pickTrendColor(BigDecimal(trade.fee!!).signum() < 0)}'>" +
                    "${if (BigDecimal(trade.fee!!).signum() >= 0) "-" else "+"}" +
                    "${BigDecimal(trade.fee!!).abs().toPlainString().formatTruncated(symbolModel.feePrecision)}" +
                    "</font>" +
                    "<font color=${AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)}>" +
                    "&nbsp;" +
                    "${symbolModel.settleCurrency}" +
                    "</font>"
        )
        // The price is passed along with the size so the amount can be formatted against the
        // symbol model.
        findViewById<TextView>(ViewIds.tvAmount).text = trade.size.formatContractAmount(
            symbolModel,
            price = trade.price
        )

        // The rate is scaled to a percentage. For example, "0.0005" times 100 gives 0.0500, which
        // toPlainStripped renders before "%" is appended.
        findViewById<TextView>(ViewIds.tvFeeRate).text =
            "${BigDecimal(trade.feeRate!!).multiply(BigDecimal.valueOf(100)).toPlainStripped()}%"
        // A missing PnL shows a grey placeholder instead of a number.
        if (trade.pnl == null) {
            findViewById<TextView>(ViewIds.tvPnl).apply {
                text = "- -"
                this.textColor = AppUtils.resolveThemeColor(this@TransactionTreatyOrderDetailActivity, R.attr.b1_text_light_dark_gray)
            }
        } else {
            // Only the magnitude is formatted here; the sign prefix is chosen separately below.
            val price = BigDecimal(trade.pnl!!).abs().toPlainString()
                .formatPriceByCurrency(symbolModel.settleCurrency)
            // A positive PnL gets "+", a negative one "-", and zero gets no sign at all.
            val symbol = when {
                BigDecimal(trade.pnl!!).signum() > 0 -> "+"
                BigDecimal(trade.pnl!!).signum() >= 0 -> ""
                else -> "-"
            }
            // Zero PnL uses the neutral text colour rather than either trend colour.
            val color = when {
                BigDecimal(trade.pnl!!).signum() > 0 -> pickTrendColor(true)
                BigDecimal(trade.pnl!!).signum() < 0 -> pickTrendColor(false)
                else -> AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)
            }
            findViewById<TextView>(ViewIds.tvPnl).text = Html.fromHtml(
                "<font color='$color'>$symbol$price</font>" +
                        "<font color=${AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)}>" +
                        "&nbsp;" +
                        "${symbolModel.settleCurrency}" +
                        "</font>"
            )
        }

        // ts must be present; a null throws at the !!.
        findViewById<TextView>(ViewIds.tvTime).text = dateFormat.format(Date(trade.ts!!))
        bindCopyOnClick(findViewById(ViewIds.copy), trade.id);
    }

    /**
     * Wraps a figure in the primary text colour and its unit in grey, joined by a non-breaking
     * space so the unit stays on the figure's line. Price and value both use it.
     */
    private fun buildValueSpanned(value: String, unit: String): Spanned {
        return Html.fromHtml(
            "<font color=${AppUtils.resolveThemeColor(this, R.attr.b1_text_white_or_black)}>" +
                    value +
                    "</font>" +
                    "<font color=${AppUtils.resolveThemeColor(this, R.attr.b1_text_light_dark_gray)}>" +
                    "&nbsp;" +
                    unit +
                    "</font>"
        )
    }

    /**
     * Each click copies the given text to the clipboard and then shows a confirmation message.
     */
    private fun bindCopyOnClick(mText: View, text: String) {
        mText.setOnClickListener {
            AppUtils.copyToClipboard(this, text)
            showSuccessMessageRes(R.string.str_deposit_address_copy_to_clipboard, 0)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
