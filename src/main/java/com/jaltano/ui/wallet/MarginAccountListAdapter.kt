/*
 * Binds margin account rows, each showing a market pair, leverage, liquidation price, and the
 * available, frozen and borrowed amounts of its base and quote assets. bindAccount takes one of
 * two paths. While placeholder is true, which is its starting value, rows show default text.
 * Otherwise real values are written, a liquidation price of zero or less shows "-", and if
 * amountsHidden is set the amounts are then masked. setAmountsHidden redraws all rows itself, but
 * setPlaceholder only stores the flag, so the caller must refresh the list before the change
 * shows.
 */
package com.jaltano.ui.wallet

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.model.LoanOverview
import com.jaltano.model.MarginAccount
import com.jaltano.util.dpToPx
import com.jaltano.util.formatAmount
import com.jaltano.util.dpToPxFloat
import java.math.BigDecimal
import one.big.R

class MarginAccountListAdapter : BaseQuickAdapter<MarginAccount, BaseViewHolder>(R.layout.row_margin_account) {

    private var amountsHidden = false

    override fun convert(holder: BaseViewHolder, item: MarginAccount) {
        bindAccount(
            holder,
            item
        )

    }

    fun setAmountsHidden(hidden: Boolean) {
        amountsHidden = hidden
        notifyDataSetChanged()
    }


    private var placeholder = true
    fun getPlaceholder(): Boolean {
        return placeholder
    }

    fun setPlaceholder(b: Boolean) {
        this.placeholder = b
    }


    protected fun bindAccount(helper: BaseViewHolder, item: MarginAccount) {
        if (placeholder) {
            helper
                .setText(R.id.marketTv, R.string.str_default_text)
                .setText(R.id.leverageTv, "--")
                .setText(R.id.liquidationTv, R.string.str_default_text)
                .setText(R.id.baseNameTv, R.string.str_default_text)
                .setText(R.id.quoteNameTv, R.string.str_default_text)
                .setText(R.id.baseAvailableTv, R.string.str_default_text)
                .setText(R.id.quoteAvailableTv, R.string.str_default_text)
                .setText(R.id.baseBorrowedTv, R.string.str_default_text)
                .setText(R.id.quoteBorrowedTv, R.string.str_default_text)
        } else {
            helper.setText(R.id.marketTv, item.base.asset.symbol + "/" + item.quote.asset.symbol)
            // 设置杠杠倍数
            val leverageTv = helper.getView<TextView>(R.id.leverageTv)
            // Leverage is a string, so e.g. "5" shows as "5X".
            leverageTv.text = item.leverage + "X"

            // A new outlined background on every bind: colour 0 is fully transparent, so only the
            // 1 dp stroke and the 2 dp rounded corners show.
            val bgd = GradientDrawable().apply {
                setColor(ColorStateList.valueOf(0))
                setStroke(
                    1.dpToPx(),
                    leverageTv.resources.getColor(R.color.orange_FF9820)
                )
                cornerRadius = 2.dpToPxFloat()
            }
            leverageTv.background = bgd
            // 设置强平价格
            helper.setText(
                R.id.liquidationTv,
                if (BigDecimal(item.liquidationPrice) <= BigDecimal.ZERO)
                    "-"
                else item.liquidationPrice.formatAmount(
                    item.quote.asset.scale
                )
            )
            // 设置 账户状态标签
            val accountStateTv = helper.getView<TextView>(R.id.accountStateTv)
            // Only the base side's risk state picks the label; NORMAL gives empty text, and the
            // next statement hides the label.
            accountStateTv.text =
                when (item.base.riskState) {
                    LoanOverview.RiskState.NORMAL -> ""
                    LoanOverview.RiskState.LIQUIDATION -> mContext.getString(R.string.str_margin_liquidating)
                    LoanOverview.RiskState.PIERCING -> mContext.getString(R.string.str_margin_liquidated)
                }
            accountStateTv.visibility =
                if (item.base.riskState == LoanOverview.RiskState.NORMAL) View.GONE else View.VISIBLE
            // 设置币种
            helper.setText(R.id.baseNameTv, item.base.asset.symbol)
            helper.setText(R.id.quoteNameTv, item.quote.asset.symbol)
            // 可用
            helper.setText(
                R.id.baseAvailableTv,
                (BigDecimal(item.base.balance) - BigDecimal(item.base.lockedBalance)).formatAmount(
                    item.base.asset.scale
                )
            )
            // As on the base side, available is balance minus locked, e.g. balance 10 and locked
            // 2.5 give 7.5, formatted at the asset's scale.
            helper.setText(
                R.id.quoteAvailableTv,
                (BigDecimal(item.quote.balance) - BigDecimal(item.quote.lockedBalance)).formatAmount(
                    item.quote.asset.scale
                )
            )
            // 冻结
            helper.setText(
                R.id.baseFrozenTv,
                item.base.lockedBalance.formatAmount(
                    item.base.asset.scale
                )
            )
            helper.setText(
                R.id.quoteFrozenTv,
                item.quote.lockedBalance.formatAmount(
                    item.quote.asset.scale
                )
            )
            //已借
            helper.setText(
                R.id.baseBorrowedTv,
                item.base.loanBalance.formatAmount(
                    item.base.asset.scale
                )
            )
            helper.setText(
                R.id.quoteBorrowedTv,
                item.quote.loanBalance.formatAmount(
                    item.quote.asset.scale
                )
            )
            // Runs last so it overwrites the values just written. The market, leverage, asset
            // names and state label stay visible, while every amount, including the liquidation
            // price, shows the hide text.
            if (amountsHidden) {
                helper
                    .setText(R.id.liquidationTv, R.string.str_hide_text)
                    .setText(R.id.baseAvailableTv, R.string.str_hide_text)
                    .setText(R.id.quoteAvailableTv, R.string.str_hide_text)
                    .setText(R.id.baseFrozenTv, R.string.str_hide_text)
                    .setText(R.id.quoteFrozenTv, R.string.str_hide_text)
                    .setText(R.id.baseBorrowedTv, R.string.str_hide_text)
                    .setText(R.id.quoteBorrowedTv, R.string.str_hide_text)
            }
        }
    }

}
