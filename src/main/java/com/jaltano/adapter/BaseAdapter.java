/*
 * Extends the quick adapter so an empty list can swap between a caller-supplied empty view and an
 * alternate one before the list is shown. getEmptyView returns the EmptyView inside the
 * superclass's empty-view frame, not the frame itself. setEmptyView records the caller's view so
 * it can be restored.
 */
package com.jaltano.adapter;

import android.view.View;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.util.AppUtils;
import com.jaltano.view.EmptyView;

import java.util.Collection;
import java.util.List;

public abstract class BaseAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
  protected boolean emptyEnabled = false;

  public BaseAdapter(int layoutResId) {
    super(layoutResId);
  }

  private View alternateEmptyView;
  private View userEmptyView;
  // 0 = user empty view shown, 1 = alternate empty view shown
  private int emptyViewMode;

  @Override
  public View getEmptyView() {
    // Returns null when no empty view is set or its frame has no children.
    return findEmptyView();
  }

  @Override
  public void setEmptyView(View emptyView) {
    userEmptyView = emptyView;
    super.setEmptyView(emptyView);
  }

  @Override
  public void setNewData(List<T> data) {
    replaceData(data, true);
  }

  public void replaceData(List<T> data, boolean updateEmptyState) {
    // Runs before the superclass takes the list, so an empty list already finds the right empty
    // view refreshed.
    if (updateEmptyState)
      updateEmptyState(data, false);
    super.setNewData(data);
  }

  private void updateEmptyState(Collection<? extends T> data, boolean useAlternateEmptyView) {
    if (findEmptyView() != null) {
      if (AppUtils.isEmptyCollection(data)) {
        switchEmptyView(useAlternateEmptyView);
        findEmptyView().refresh();
      }
    }
  }

  public EmptyView findEmptyView() {
    // Requires the superclass to hold its empty view in a FrameLayout whose first child is an
    // EmptyView, or the casts fail.
    FrameLayout defaultEmptyView = (FrameLayout) super.getEmptyView();
    if (defaultEmptyView == null || defaultEmptyView.getChildCount() <= 0)
      return null;
    return (EmptyView) defaultEmptyView.getChildAt(0);
  }

  private void switchEmptyView(boolean useAlternateEmptyView) {
    if (useAlternateEmptyView) {
      if (alternateEmptyView == null)
        return;
      emptyViewMode = 1;
      super.setEmptyView(alternateEmptyView);
    } else {
      // A missing view leaves the current empty view in place.
      if (userEmptyView == null)
        return;
      emptyViewMode = 0;
      super.setEmptyView(userEmptyView);
    }
  }
}
