/*
 * Binds the warning list activity's title, list and refresh views to its fields, and hooks the
 * back arrow to target.onClick through a debouncing listener. unbind nulls those fields and
 * detaches the listener, and it throws if called again after target was cleared.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.util.SuperSwipeRefreshLayout;

import one.big.R;

public class MarketTradeWarningActivity_ViewBinding implements Unbinder {
  private MarketTradeWarningActivity target;

  /**
   * Held only so unbind can remove the back arrow's listener.
   */
  private View viewIvBack;

  public MarketTradeWarningActivity_ViewBinding(final MarketTradeWarningActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the quoted field, if the id is missing or the view has another
    // type, so binding fails at once on a mismatched layout.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mRlTitle = Utils.findRequiredViewAsType(source, R.id.rl_title, "field 'mRlTitle'", RelativeLayout.class);
    target.mRlWarning = Utils.findRequiredViewAsType(source, R.id.rl_warning, "field 'mRlWarning'", RelativeLayout.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SuperSwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'mIvBack' and method 'onClick'");
    target.mIvBack = Utils.castView(view, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    viewIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  @Override
  public void unbind() {
    MarketTradeWarningActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mRlTitle = null;
    target.mRlWarning = null;
    target.mSwipeRefresh = null;
    target.mRecyclerView = null;
    target.mIvBack = null;

    // Removing the listener drops the back arrow's reference to the anonymous listener, which
    // holds target.
    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
  }
}
