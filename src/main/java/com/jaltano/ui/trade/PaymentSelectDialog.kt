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
import com.jaltano.ui.ONETradeBestPriceView
import com.jaltano.util.dpToPx
import com.jaltano.util.getAttrColor
import java.math.BigDecimal
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

/**
 * Bottom sheet of the one-click buy: one row for each ad in adList, showing the ad's payment
 * method (bank, Alipay, WeChat, Pix) and its price. Tapping a row passes that ad to onSelect and
 * closes the sheet. When the ads do not all have the same price, the highest-priced ones carry the
 * best-price badge, as in ReceivePaymentDialog.
 */
class PaymentSelectDialog(
        private val activity: BaseActivity,
        private val adList: List<IOTCExchange>,
        private val onSelect: ((IOTCExchange) -> Unit)?
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isUniquePrice = adList.isEmpty() || adList.distinctBy { it.price }.size == 1
        val maxPrice = adList.maxByOrNull { BigDecimal(it.price) }?.price ?: "-1"

        val root = LinearLayoutCompat(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            backgroundColor = getAttrColor(context, R.attr.b1_background)
            orientation = LinearLayoutCompat.VERTICAL
        }

        fun View.divider(startX: Int = 0) = View(context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)).apply {
                leftMargin = dpToPx(startX)
            }
            backgroundColor = getAttrColor(context, R.attr.b1_ve_auxiliary_line)
        }

        root.addView(FrameLayout(root.context).apply {
            layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(58))
            setPadding(dpToPx(20), 0, dpToPx(20), 0)

            addView(AppCompatTextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL }
                textColor = getAttrColor(context, R.attr.b1_text_white_or_black)
                textSize = 18f
                includeFontPadding = false
                setTypeface(null, Typeface.BOLD)
                textResource = R.string.otc_trade_payment_method
            })

            addView(AppCompatImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                }
                setImageResource(R.drawable.ic_close_normal)
                setOnClickListener { dismiss() }
            })
        })

        root.addView(root.divider())

        adList.forEach { exchange ->
            // Ads with a payment method other than the four known ones get no row.
            val iconRes = when (exchange.paymentId) {
                1 -> R.drawable.ic_payment_bank
                2 -> R.drawable.ic_payment_alipay
                3 -> R.drawable.ic_payment_wechat
                4 -> R.drawable.ic_gather_pix
                else -> return@forEach
            }
            val nameRes = when (exchange.paymentId) {
                1 -> R.string.otc_trade_pay_bank
                2 -> R.string.otc_trade_pay_alipay
                3 -> R.string.otc_trade_pay_wechat
                else -> R.string.otc_gather_payment_pix
            }
            root.addView(RelativeLayout(root.context).apply {
                layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(64))
                setPadding(dpToPx(20), 0, dpToPx(20), 0)
                val icon = AppCompatImageView(context).apply {
                    id = View.generateViewId()
                    layoutParams = RelativeLayout.LayoutParams(dpToPx(18), dpToPx(18)).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    setImageResource(iconRes)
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
                    textResource = nameRes
                })

                addView(AppCompatTextView(context).apply {
                    layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                    textColor = getAttrColor(context, R.attr.b1_text_light_dark_gray)
                    textSize = 13f
                    includeFontPadding = false
                    text = "${exchange.price} ${exchange.currency}"
                })

                if (!isUniquePrice && exchange.price == maxPrice) {
                    addView(ONETradeBestPriceView(context).apply {
                        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    })
                }

                setOnClickListener {
                    onSelect?.invoke(exchange)
                    dismiss()
                }
            })
            root.addView(root.divider(startX = 20))
        }
        setContentView(root)

        window!!.apply {
            setGravity(Gravity.BOTTOM)
            val wlp = attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            attributes = wlp
        }
    }
}
