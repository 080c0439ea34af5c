/*
 * Gives the adapter library's load-more footer the order list layout and the ids of the views
 * shown while loading, after a failure and at the end.
 */
package com.jaltano.view;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import one.big.R;

public class OrderLoadMoreView extends LoadMoreView {
    @Override
    public int getLayoutId() {
        return R.layout.view_order_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.end;
    }
}
