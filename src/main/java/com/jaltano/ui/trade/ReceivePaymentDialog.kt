/*
 * Builds a bottom-anchored dialog where the user picks which of their receiving accounts to use
 * for a trade. It pairs each ad in `adList` with every switched-on account in `paymentList` that
 * has the same payment method id. Each pair becomes one clickable row, which hands the ad and the
 * account id to `onSelect`. When the shown ads do not all share one price, the highest-priced ad's
 * rows get a best-price badge. A header has a close icon, and a footer link opens the editor for
 * adding an account; every click path dismisses the dialog.
 */
package com.jaltano.ui.trade

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.jaltano.activity.BaseActivity
import com.jaltano.otc.IOTCExchange
import com.jaltano.otc.IOTCGather
import com.jaltano.ui.ONETradeBestPriceView
import com.jaltano.ui.gather.GatheringActivity
import com.jaltano.util.dpToPx
import com.jaltano.util.getAttrColor
import java.math.BigDecimal
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

/**
 * `onSelect` may be null; a row tap then only dismisses the dialog.
 */
class ReceivePaymentDialog(
        private val activity: BaseActivity,
        private val adList: List<com.jaltano.otc.IOTCExchange>,
        private val paymentList: List<com.jaltano.otc.IOTCGather>,
        private val onSelect: ((com.jaltano.otc.IOTCExchange, String) -> Unit)?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * The whole view tree is built in code on every create, so the rows always reflect the lists
     * passed to the constructor.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only ads with a matching account that is switched on are kept, so the price
        // comparison below counts only ads that are shown as rows.
        val enabledTypes = adList.filter { t -> paymentList.any { p -> p.isOn && t.paymentId == p.paymentMethodId } }

        // 是否都是重复的价格
        val isUniquePrice = if (enabledTypes.isEmpty()) {
            true
        } else {
            // Prices are compared as strings here, so the flag is true only when every kept ad
            // carries the identical price text; an empty list also counts as unique, which means
            // no badge is shown.
            val prices = enabledTypes.distinctBy { it.price }
            prices.size == 1
        }
        // The maximum is chosen by numeric value, but the string of the winning ad is what later
        // rows are compared against, e.g. prices "7.10" and "7.25" give maxPrice "7.25".
        val possibleMaxPriceExchange = enabledTypes.maxByOrNull { BigDecimal(it.price) }
        // The "-1" fallback only applies when no ads remain, and in that case isUniquePrice is
        // true, so no row ever compares against it.
        val maxPrice = possibleMaxPriceExchange?.price ?: "-1"

        val root = LinearLayoutCompat(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            backgroundColor = getAttrColor(context, R.attr.b1_background)
            orientation = LinearLayoutCompat.VERTICAL
        }

        // The unused View parameter lets `::dismissOnClick` be passed straight to
        // setOnClickListener, which expects a (View) -> Unit.
        fun dismissOnClick(v: View) {
            dismiss()
        }

        // The account's `id`, not the whole account, is handed to the callback, and the dialog
        // closes afterwards.
        fun selectPayment(exchange: com.jaltano.otc.IOTCExchange, payment: com.jaltano.otc.IOTCGather, v: View) {
            onSelect?.invoke(exchange, payment.id)
            dismiss()
        }

        fun openAddPayment(v: View) {
            GatheringActivity.openEditor(activity, "", true)
            dismiss()
        }

        // Inside this extension, `context` is the receiver view's context; the optional start
        // margin in dp insets the line.
        fun View.divider(startX: Int = 0) = View(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
                leftMargin = dpToPx(startX)
            }
            backgroundColor = getAttrColor(context, R.attr.b1_ve_auxiliary_line)
        }

        // Header, 58dp tall: the title on the left and the close icon on the right, both
        // vertically centred by FrameLayout gravity.
        root.addView(FrameLayout(root.context).apply {
            LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(58)).also {
                layoutParams = it
            }
            setPadding(dpToPx(20), 0, dpToPx(20), 0)

            addView(AppCompatTextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL }
                textColor = getAttrColor(context, R.attr.b1_text_white_or_black)
                textSize = 18f
                includeFontPadding = false
                setTypeface(null, Typeface.BOLD)
                textResource = R.string.str_one_trade_exchange_select_receive
            })

            addView(AppCompatImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }
                setImageResource(R.drawable.ic_close_normal)
                setOnClickListener(::dismissOnClick)
            })
        })

        // A full-width line separates the header from the rows; the lines between rows are inset
        // instead.
        root.addView(root.divider())

        // Nested loop yields one row per matching (ad, account) pair, ordered first by ad order
        // and then by account order, so an ad with two enabled accounts of its method gets two
        // rows.
        enabledTypes.forEach { exchange ->
            paymentList.forEach { gather ->
                if (!gather.isOn) return@forEach
                if (exchange.paymentId != gather.paymentMethodId) return@forEach
                root.addView(RelativeLayout(root.context).apply {
                    layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64))
                    setPadding(dpToPx(20), 0, dpToPx(20), 0)
                    val icon = AppCompatImageView(context).apply {
                        id = View.generateViewId()
                        layoutParams = RelativeLayout.LayoutParams(dpToPx(18), dpToPx(18)).apply {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                        // The icon, the label and the account text below all branch on the same
                        // method id, so they stay in step for ids 1 to 4.
                        setImageResource(
                                when (exchange.paymentId) {
                                    1 -> R.drawable.ic_payment_bank
                                    2 -> R.drawable.ic_payment_alipay
                                    3 -> R.drawable.ic_payment_wechat
                                    4 -> R.drawable.ic_gather_pix
                                    else -> throw RuntimeException()
                                }
                        )
                    }
                    addView(icon)

                    addView(AppCompatTextView(context).apply {
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            rightOf(icon)
                            leftMargin = dpToPx(8)
                        }
                        textColor = getAttrColor(context, R.attr.b1_text_white_or_black)
                        textSize = 13f
                        includeFontPadding = false
                        textResource = when (exchange.paymentId) {
                            1 -> R.string.otc_trade_pay_bank
                            2 -> R.string.otc_trade_pay_alipay
                            3 -> R.string.otc_trade_pay_wechat
                            4 -> R.string.otc_gather_payment_pix
                            else -> throw RuntimeException()
                        }
                    })

                    addView(AppCompatTextView(context).apply {
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // The account text is centred in the whole row rather than placed
                            // after the label.
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                        textColor = getAttrColor(context, R.attr.b1_text_light_dark_gray)
                        textSize = 13f
                        includeFontPadding = false
                        text = when (exchange.paymentId) {
                            // Bank accounts show only a star and the last four characters, e.g.
                            // "ABCD1234" becomes "*1234"; method 4 shows `taxNum` instead of
                            // `accountId`.
                            1 -> "*${gather.accountId.substring(gather.accountId.length - 4, gather.accountId.length)}"
                            2 -> gather.accountId
                            3 -> gather.accountId
                            4 -> gather.taxNum
                            else -> throw RuntimeException()
                        }
                    })

                    // Example: ads priced "7.10" and "7.25" give isUniquePrice false and maxPrice
                    // "7.25", so only the rows of the 7.25 ad get the badge.
                    if (!isUniquePrice && exchange.price == maxPrice) {
                        addView(ONETradeBestPriceView(context).apply {
                            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                addRule(RelativeLayout.CENTER_VERTICAL)
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        })
                    }

                    // The lambda captures this row's own exchange and gather, so each row reports
                    // its own pair.
                    setOnClickListener { v ->
                        selectPayment(exchange, gather, v)
                    }
                })
                // The 20dp inset matches the row's left padding, so the line starts under the
                // icon.
                root.addView(root.divider(startX = 20))
            }
        }
        // The footer is added after all rows, so it stays last even when no rows matched.
        root.addView(AppCompatTextView(root.context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64))
            gravity = Gravity.CENTER
            textSize = 13f
            textColorResource = R.color.blue_press_4192FA
            includeFontPadding = false
            text = "+ ${context.getString(R.string.otc_payment_add_title)}"
            setOnClickListener(::openAddPayment)
        })
        setContentView(root)


        // The window settings are applied after setContentView: the dialog sits at the bottom,
        // spans the full width and is as tall as its content.
        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val wlp = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // The attributes object is assigned back so that the window picks up the changed width
            // and height.
            attributes = wlp
        }

    }
}
