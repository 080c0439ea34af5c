/*
 * Looks up the OrdersFragment views in the given layout by id and assigns them to the fragment's
 * fields, then sets those fields to null again when unbind is called.
 */
package com.jaltano.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import one.big.R;

public class OrdersFragment_ViewBinding implements Unbinder {
    private OrdersFragment target;

    public OrdersFragment_ViewBinding(OrdersFragment target, View source) {
        this.target = target;
        // findRequiredView throws when the id is absent from the layout, and names the field in
        // its message.
        target.back = Utils.findRequiredView(source, R.id.back, "field 'back'");
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'", TextView.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        target.cancelAllTv = Utils.findRequiredView(source, R.id.cancel_all, "field 'cancelAllTv'");
        target.viewAll = Utils.findRequiredView(source, R.id.view_all, "field 'viewAll'");
    }

    @Override
    public void unbind() {
        OrdersFragment target = this.target;
        // A second unbind throws, because the first call has already dropped the target reference.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.back = null;
            target.titleTv = null;
            target.tabLayout = null;
            target.viewPager = null;
            target.cancelAllTv = null;
            target.viewAll = null;
        }
    }
}
