/*
 * Connects the maintenance screen's three plain View fields to their layout ids and clears them on
 * unbind. A missing id throws during construction, and a second unbind throws
 * IllegalStateException because the target has already been cleared.
 */
package com.jaltano.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class ServerDownActivity_ViewBinding implements Unbinder {
  private ServerDownActivity target;

  public ServerDownActivity_ViewBinding(ServerDownActivity target, View source) {
    this.target = target;

    // The field names differ from the ids: retryTip is bound to reset_loading, and loadingBar to
    // loading_progress.
    target.retryTip = Utils.findRequiredView(source, R.id.reset_loading, "field 'retryTip'");
    target.loadingBar = Utils.findRequiredView(source, R.id.loading_progress, "field 'loadingBar'");
    target.buttonLayout = Utils.findRequiredView(source, R.id.button_layout, "field 'buttonLayout'");
  }

  @Override
  public void unbind() {
    ServerDownActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.retryTip = null;
    target.loadingBar = null;
    target.buttonLayout = null;
  }
}
