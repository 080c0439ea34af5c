/*
 * Binds one transfer record per list row. Each row shows the asset symbol, source and destination
 * labels taken from the transfer direction, the amount cut to the asset's scale, and the transfer
 * time. The adapter is typed on Any?, but convert casts each item to OtcTransfer, so the list must
 * hold only OtcTransfer items.
 */
package com.jaltano.ui.transfer

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.adapter.BaseAdapter
import com.jaltano.model.OtcTransfer
import com.jaltano.otc.CreateOTCTransferInput
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxF
import com.jaltano.util.resolveThemeColor
import one.big.R
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class TransferHistoryAdapter : BaseAdapter<Any?, BaseViewHolder>(R.layout.row_transfer_history) {
    /**
     * Month/day and 24-hour time in the device locale, e.g. 03/07 14:05:09.
     */
    private val dateFormat = SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault())

    /**
     * A single rounded 4dp drawable in the theme's b1_background color, shared by every row that
     * bindItem fills.
     */
    private val background: Drawable by lazy {
        // mContext is set only once the list creates its first row.
        GradientDrawable().apply {
            cornerRadius = 4.dpToPxF()
            setColor(
                ColorStateList.valueOf(
                    mContext.resolveThemeColor(R.attr.b1_background)
                )
            )
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any?) {
        bindItem(helper, item as OtcTransfer)
    }

    protected fun bindItem(helper: BaseViewHolder, item: OtcTransfer) {
        helper.itemView.background = background
        helper.setText(R.id.title, item.asset.symbol)
        // The left label shows where the funds came from, the right label where they went; only
        // these two directions set the labels.
        when (item.direction) {
            CreateOTCTransferInput.Direction.EXCHANGE_TO_OTC -> {
                helper.setText(R.id.left, R.string.exchange_str)
                helper.setText(R.id.right, R.string.otc_str)
            }
            CreateOTCTransferInput.Direction.OTC_TO_EXCHANGE -> {
                helper.setText(R.id.left, R.string.otc_str)
                helper.setText(R.id.right, R.string.exchange_str)
            }
            else -> {}
        }
        val min =
            BigDecimal(item.amount)
        // ROUND_DOWN truncates rather than rounds: an amount of "1.23456" with scale 4 shows
        // "1.2345".
        helper.setText(R.id.amount, min.setScale(item.asset.scale, BigDecimal.ROUND_DOWN).toPlainString())
        helper.setText(R.id.date, dateFormat.format(item.transferedAt))
    }

}
