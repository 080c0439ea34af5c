/*
 * Connects an IndexFragment to the views of its inflated layout. The constructor looks up each
 * view by id under source and stores it in the matching fragment field, and unbind clears those
 * same fields again. unbind depends on the target saved by the constructor and works only once per
 * binding. Every lookup is required, so a layout lacking any of these ids fails the whole binding
 * rather than leaving one field null.
 */
package com.jaltano.index;



import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.view.EmptyView;
import com.jaltano.view.RecyclerViewBanner;
import com.jaltano.view.ViewFlipperPlush;

import one.big.R;

public class IndexFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind; null afterwards marks this binding as
   * cleared.
   */
  private IndexFragment target;

  /**
   * The fragment's fields are written directly from this class, so they cannot be private and must
   * accept the looked-up view. A missing id or a wrong widget type makes ButterKnife throw
   * IllegalStateException naming the quoted field, and any fields after the failing one stay
   * unassigned.
   */
  public IndexFragment_ViewBinding(IndexFragment target, View source) {
    this.target = target;

    // The AsType lookups check the view against the given class, so changing drawerAction to
    // another widget type in the layout fails here, at bind time.
    target.drawerAction = Utils.findRequiredViewAsType(source, R.id.drawerAction, "field 'drawerAction'", ImageView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", EmptyView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.searchHintTv = Utils.findRequiredViewAsType(source, R.id.searchHintTv, "field 'searchHintTv'", TextView.class);
    target.scanIv = Utils.findRequiredViewAsType(source, R.id.scanIv, "field 'scanIv'", ImageView.class);
    target.msgIv = Utils.findRequiredViewAsType(source, R.id.msgIv, "field 'msgIv'", ImageView.class);
    // Lookups without a class return a plain View with no type check, so any widget in the layout
    // satisfies redDot and the other untyped fields below.
    target.redDot = Utils.findRequiredView(source, R.id.msgDot, "field 'redDot'");
    target.topShadowView = Utils.findRequiredView(source, R.id.topShadow, "field 'topShadowView'");
    // banner and mSmallBanner share the RecyclerViewBanner type but come from different ids, so
    // the layout needs two separate instances.
    target.banner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'banner'", RecyclerViewBanner.class);
    target.postInfoFlipper = Utils.findRequiredViewAsType(source, R.id.flipper, "field 'postInfoFlipper'", ViewFlipperPlush.class);
    target.moreNotice = Utils.findRequiredViewAsType(source, R.id.more_notice, "field 'moreNotice'", ImageView.class);
    target.announcementTip = Utils.findRequiredView(source, R.id.announcement_error_tip, "field 'announcementTip'");
    target.announcementProgress = Utils.findRequiredView(source, R.id.progress_notice, "field 'announcementProgress'");
    target.topAssetPairViewPager = Utils.findRequiredViewAsType(source, R.id.topAssetPairViewPager, "field 'topAssetPairViewPager'", ViewPager.class);
    // The three dots are bound one by one by fixed id, so another indicator needs a new id, a new
    // line here and a matching null in unbind.
    target.dotView1 = Utils.findRequiredView(source, R.id.dot1, "field 'dotView1'");
    target.dotView2 = Utils.findRequiredView(source, R.id.dot2, "field 'dotView2'");
    target.dotView3 = Utils.findRequiredView(source, R.id.dot3, "field 'dotView3'");
    // Each of the three switch titles has a matching layout and container bound below through the
    // ids top_hot_*, top_change_* and top_volume_*.
    target.switchTopHotView = Utils.findRequiredViewAsType(source, R.id.top_hot_title, "field 'switchTopHotView'", TextView.class);
    target.switchTopChangeView = Utils.findRequiredViewAsType(source, R.id.top_change_title, "field 'switchTopChangeView'", TextView.class);
    target.switchTopVolumeView = Utils.findRequiredViewAsType(source, R.id.top_volume_title, "field 'switchTopVolumeView'", TextView.class);
    target.topHotLayout = Utils.findRequiredView(source, R.id.top_hot_layout, "field 'topHotLayout'");
    target.topHotContainer = Utils.findRequiredViewAsType(source, R.id.top_hot_container, "field 'topHotContainer'", LinearLayout.class);
    target.topChangeLayout = Utils.findRequiredView(source, R.id.top_change_layout, "field 'topChangeLayout'");
    target.topChangeContainer = Utils.findRequiredViewAsType(source, R.id.top_change_container, "field 'topChangeContainer'", LinearLayout.class);
    target.topVolumeLayout = Utils.findRequiredView(source, R.id.top_volume_layout, "field 'topVolumeLayout'");
    target.topVolumeContainer = Utils.findRequiredViewAsType(source, R.id.top_volume_container, "field 'topVolumeContainer'", LinearLayout.class);
    target.topVolumePriceTitle = Utils.findRequiredViewAsType(source, R.id.top_volume_price_title, "field 'topVolumePriceTitle'", TextView.class);
    target.topVolumeChangeTitle = Utils.findRequiredViewAsType(source, R.id.top_volume_change_title, "field 'topVolumeChangeTitle'", TextView.class);
    target.mSmallBanner = Utils.findRequiredViewAsType(source, R.id.smallBanner, "field 'mSmallBanner'", RecyclerViewBanner.class);
    target.leftBoxLayout = Utils.findRequiredViewAsType(source, R.id.index_box_left_layout, "field 'leftBoxLayout'", RelativeLayout.class);
    target.contractLayout = Utils.findRequiredViewAsType(source, R.id.contract_layout, "field 'contractLayout'", RelativeLayout.class);
    target.quickEntryLayout = Utils.findRequiredView(source, R.id.quickEntryLayout, "field 'quickEntryLayout'");
    target.dotContainer = Utils.findRequiredViewAsType(source, R.id.dotContainer, "field 'dotContainer'", LinearLayout.class);
    target.emptyFa = Utils.findRequiredViewAsType(source, R.id.emptyFa, "field 'emptyFa'", ImageView.class);
    target.quickBtContainer = Utils.findRequiredViewAsType(source, R.id.quickBtContainer, "field 'quickBtContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared before the views are released.
    IndexFragment target = this.target;
    // Clearing this.target first makes a second unbind throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled here so the fragment keeps no views of a
    // destroyed layout; a new binding must be added to both lists.
    target.drawerAction = null;
    target.emptyView = null;
    target.progressBar = null;
    target.scrollView = null;
    target.searchHintTv = null;
    target.scanIv = null;
    target.msgIv = null;
    target.redDot = null;
    target.topShadowView = null;
    target.banner = null;
    target.postInfoFlipper = null;
    target.moreNotice = null;
    target.announcementTip = null;
    target.announcementProgress = null;
    target.topAssetPairViewPager = null;
    target.dotView1 = null;
    target.dotView2 = null;
    target.dotView3 = null;
    target.switchTopHotView = null;
    target.switchTopChangeView = null;
    target.switchTopVolumeView = null;
    target.topHotLayout = null;
    target.topHotContainer = null;
    target.topChangeLayout = null;
    target.topChangeContainer = null;
    target.topVolumeLayout = null;
    target.topVolumeContainer = null;
    target.topVolumePriceTitle = null;
    target.topVolumeChangeTitle = null;
    target.mSmallBanner = null;
    target.leftBoxLayout = null;
    target.contractLayout = null;
    target.quickEntryLayout = null;
    target.dotContainer = null;
    target.emptyFa = null;
    target.quickBtContainer = null;
  }
}
