/*
 * Assigns LoadingDialog's root and title fields from the inflated layout by id, and clears them on
 * unbind. A missing view throws during binding, and a second unbind throws because target is
 * already null.
 */
package com.jaltano.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class LoadingDialog_ViewBinding implements Unbinder {
  private LoadingDialog target;
  
  public LoadingDialog_ViewBinding(LoadingDialog target, View source) {
    this.target = target;
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }
  
  @Override
  public void unbind() {
    LoadingDialog loadingDialog = this.target;
    if (loadingDialog != null) {
      this.target = null;
      loadingDialog.root = null;
      loadingDialog.title = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
