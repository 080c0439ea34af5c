/*
 * Finds the refresh layout and the list view of RechargeHistoryListFragment in its layout by id
 * and assigns them to its fields. On unbind it sets both to null, and a second unbind throws
 * IllegalStateException.
 */
package com.jaltano.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.util.SuperSwipeRefreshLayout;

import one.big.R;

public class RechargeHistoryListFragment_ViewBinding implements Unbinder {
    private RechargeHistoryListFragment target;

    public RechargeHistoryListFragment_ViewBinding(RechargeHistoryListFragment target, View source) {
        this.target = target;
        // Both lookups throw if the id is missing or the view is not of the requested class.
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SuperSwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        RechargeHistoryListFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.swipeRefreshLayout = null;
            target.recyclerView = null;
        }
    }
}
