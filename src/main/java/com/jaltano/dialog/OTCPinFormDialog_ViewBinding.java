/*
 * Assigns OTCPinFormDialog's three view fields from views found by id under a source view, and
 * nulls them again on unbind.
 */
package com.jaltano.dialog;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class OTCPinFormDialog_ViewBinding implements Unbinder {
  private OTCPinFormDialog target;

  public OTCPinFormDialog_ViewBinding(OTCPinFormDialog target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view has another type, naming the
    // field in the message.
    target.ghostEt = Utils.findRequiredViewAsType(source, R.id.ghost_edit_text, "field 'ghostEt'", PwdEditText.class);
    target.close = Utils.findRequiredView(source, R.id.close, "field 'close'");
    target.pinTextContainer = Utils.findRequiredViewAsType(source, R.id.pin_text_container, "field 'pinTextContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OTCPinFormDialog target = this.target;
    // The target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ghostEt = null;
    target.close = null;
    target.pinTextContainer = null;
  }
}
