/*
 * Fills MarketListFragment's five bound view fields from an inflated layout, and unbind sets them
 * back to null.
 */
package com.jaltano.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.util.SuperSwipeRefreshLayout;

import one.big.R;

/**
 * MarketListFragment view binding.
 */
public class MarketListFragment_ViewBinding implements Unbinder {
    private MarketListFragment target;

    public MarketListFragment_ViewBinding(MarketListFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has another type, so a layout missing
        // any of these views fails at bind time.
        target.sort_name = Utils.findRequiredViewAsType(source, R.id.sort_name, "field 'sort_name'", TextView.class);
        target.sort_price = Utils.findRequiredViewAsType(source, R.id.sort_price, "field 'sort_price'", TextView.class);
        target.sort_change = Utils.findRequiredViewAsType(source, R.id.sort_change, "field 'sort_change'", TextView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SuperSwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rc_market_list, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        MarketListFragment e = target;
        // A second unbind throws. target is cleared before the fields, which marks the binding as
        // used.
        if (e == null) throw new IllegalStateException("Bindings already cleared.");
        else {
            target = null;
            e.sort_name = null;
            e.sort_price = null;
            e.sort_change = null;
            e.swipeRefreshLayout = null;
            e.recyclerView = null;
        }
    }
}
