/*
 * Gives the adapter's load-more footer its layout and the ids of its loading, end and failed
 * views.
 */
package com.jaltano.ui.transfer

import com.chad.library.adapter.base.loadmore.LoadMoreView
import one.big.R

class TransferLoadMoreView : LoadMoreView() {
    override fun getLayoutId() = R.layout.view_transfer_history_load_more

    override fun getLoadingViewId() = R.id.loading

    override fun getLoadEndViewId() = R.id.end

    override fun getLoadFailViewId() = R.id.fail
}
