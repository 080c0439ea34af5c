/*
 * Binds the five views of the record screen by id into the activity's fields and clears them on
 * unbind. Four lookups check the view type, while view_all is taken as a plain View, and every
 * lookup fails when its id is missing. Only one unbind is allowed, because the target reference is
 * cleared first and a second call then throws.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import one.big.R;

public class RechargeHistoryActivity_ViewBinding implements Unbinder {
    private RechargeHistoryActivity target;

    public RechargeHistoryActivity_ViewBinding(RechargeHistoryActivity target, View source) {
        this.target = target;

        target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'", TextView.class);
        target.viewAll = Utils.findRequiredView(source, R.id.view_all, "field 'viewAll'");
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'tabLayout'", TabLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        RechargeHistoryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.back = null;
        target.titleTv = null;
        target.viewAll = null;
        target.tabLayout = null;
        target.viewPager = null;
    }
}
