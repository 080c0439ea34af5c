/*
 * Copies eight views from a fragment's inflated layout into MarketsFragment's fields, and clears
 * them again later. The constructor looks up each id in the source view, and checks the class
 * where one is given. unbind sets all eight fields back to null, so the fragment no longer holds
 * those views.
 */
package com.jaltano.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import one.big.R;

public class MarketsFragment_ViewBinding implements Unbinder {
  private MarketsFragment target;

  public MarketsFragment_ViewBinding(MarketsFragment target, View source) {
    this.target = target;

    // findRequiredView fails with the quoted field description when the id is missing from the
    // source layout. Note that the market_split id fills the topDivider field.
    target.topDivider = Utils.findRequiredView(source, R.id.market_split, "field 'topDivider'");
    target.favEditIv = Utils.findRequiredViewAsType(source, R.id.favEditIv, "field 'favEditIv'", ImageView.class);
    target.searchIv = Utils.findRequiredViewAsType(source, R.id.iv_search_button, "field 'searchIv'", ImageView.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.dataLayout = Utils.findRequiredViewAsType(source, R.id.dataLayout, "field 'dataLayout'", ViewGroup.class);
    target.progressView = Utils.findRequiredView(source, R.id.progress, "field 'progressView'");
    target.topBar = Utils.findRequiredView(source, R.id.topBar, "field 'topBar'");
  }

  @Override
  public void unbind() {
    MarketsFragment target = this.target;
    // Because target is nulled on the first call, a second unbind throws here instead of clearing
    // the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topDivider = null;
    target.favEditIv = null;
    target.searchIv = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.dataLayout = null;
    target.progressView = null;
    target.topBar = null;
  }
}
