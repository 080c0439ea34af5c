/*
 * Binds each Loan to one row, showing its creation time formatted by getDateTimeFormat, its asset
 * symbol and its amount string. convert passes the work to a private view-holder extension.
 */
package com.jaltano.ui.loan

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaltano.model.Loan
import com.jaltano.util.getDateTimeFormat
import one.big.R

class LoadAccountDetailAdapter : BaseQuickAdapter<Loan, BaseViewHolder>(R.layout.row_loan_account_detail_item) {

    override fun convert(helper: BaseViewHolder, item: Loan) {
        helper.bindLoanOrder(item)
    }

    private fun BaseViewHolder.bindLoanOrder(item: Loan) {
        setText(R.id.timeTv, getDateTimeFormat().format(item.createdAt))
        setText(R.id.assetTv, item.assetSymbol)
        setText(R.id.amountTv, item.amount)
    }
}
