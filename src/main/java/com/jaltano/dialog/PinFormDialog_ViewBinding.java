/*
 * Connects PinFormDialog's seven view fields to views found by id under a source view, and clears
 * them all in unbind. Every lookup is required, so a layout that lacks one of these ids, or holds
 * a view of another type, fails at binding time with the field name in the error.
 */
package com.jaltano.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class PinFormDialog_ViewBinding implements Unbinder {
  private PinFormDialog target;

  public PinFormDialog_ViewBinding(PinFormDialog target, View source) {
    this.target = target;

    target.ghostEt = Utils.findRequiredViewAsType(source, R.id.ghost_edit_text, "field 'ghostEt'", EditText.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // close and paste are fetched without a type check because their fields are declared as plain
    // View.
    target.close = Utils.findRequiredView(source, R.id.close, "field 'close'");
    target.pinTextContainer = Utils.findRequiredViewAsType(source, R.id.pin_text_container, "field 'pinTextContainer'", LinearLayout.class);
    target.bottomTv = Utils.findRequiredViewAsType(source, R.id.bottom_text, "field 'bottomTv'", TextView.class);
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'loadingProgress'", ProgressBar.class);
    target.paste = Utils.findRequiredView(source, R.id.paste, "field 'paste'");
  }

  @Override
  public void unbind() {
    PinFormDialog target = this.target;
    // The target reference is cleared on the first call, so unbind may run only once and a repeat
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ghostEt = null;
    target.title = null;
    target.close = null;
    target.pinTextContainer = null;
    target.bottomTv = null;
    target.loadingProgress = null;
    target.paste = null;
  }
}
