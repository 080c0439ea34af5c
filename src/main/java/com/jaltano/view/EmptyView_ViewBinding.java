/*
 * Binds the views inside an EmptyView: the constructor looks up each required child in the source
 * view by id and stores it, cast to its widget type, in the target's fields, and unbind clears
 * them again.
 */
package com.jaltano.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import one.big.R;

public class EmptyView_ViewBinding implements Unbinder {
  private EmptyView target;

  /**
   * Each lookup throws an exception naming the field if the id is absent or the view has another
   * type, so the layout must hold all five ids.
   */
  public EmptyView_ViewBinding(EmptyView target, View source) {
    this.target = target;

    target.icon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
      target.desc = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
      target.resetLoading = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.reset_loading, "field 'resetLoading'",TextView.class);
      target.loadingProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'loadingProgress'",ProgressBar.class);
      target.buttonLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.button_layout, "field 'buttonLayout'", FrameLayout.class);
    }

  @Override
  public void unbind() {
    EmptyView target = this.target;
    // Clearing the target first makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.desc = null;
    target.resetLoading = null;
    target.loadingProgress = null;
    target.buttonLayout = null;
  }
}
