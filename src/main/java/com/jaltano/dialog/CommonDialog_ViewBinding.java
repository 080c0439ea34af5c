/*
 * Connects CommonDialog's annotated fields to the views of its inflated layout and later clears
 * them. The constructor looks each view up by id inside source and assigns it to the dialog's
 * matching field. unbind drops all of those references.
 */
package com.jaltano.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.view.MaxHeightScrollView;

import one.big.R;

public class CommonDialog_ViewBinding implements Unbinder {
  private CommonDialog target;
  
  public CommonDialog_ViewBinding(CommonDialog target, View source) {
    this.target = target;
    // The findRequired lookups throw when the id is missing or the view has the wrong type, and
    // they name the field in the message.
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", MaxHeightScrollView.class);
    target.actionContainer = Utils.findRequiredView(source, R.id.action_container, "field 'actionContainer'");
    target.cancelTv = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancelTv'", TextView.class);
    target.okTv = Utils.findRequiredViewAsType(source, R.id.ok, "field 'okTv'", TextView.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
  }
  
  @Override
  public void unbind() {
    CommonDialog commonDialog = this.target;
    if (commonDialog != null) {
      this.target = null;
      commonDialog.root = null;
      commonDialog.container = null;
      commonDialog.actionContainer = null;
      commonDialog.cancelTv = null;
      commonDialog.okTv = null;
      commonDialog.divider = null;
      return;
    } 
    // Reached on a second unbind, because the first one already cleared target.
    throw new IllegalStateException("Bindings already cleared.");
  }
}
