/*
 * Connects FingerprintGuidanceActivity to its layout. The constructor fills the back-arrow field
 * and routes the enable and cancel buttons to their handlers, and unbind undoes all of it. The
 * button views are kept so their listeners can be removed later.
 */
package com.jaltano.account;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public class FingerprintGuidanceActivity_ViewBinding implements Unbinder {
  private FingerprintGuidanceActivity target;

  private View enableButton;

  private View cancelButton;

  public FingerprintGuidanceActivity_ViewBinding(final FingerprintGuidanceActivity target,
      View source) {
    this.target = target;

    // The description strings appear in the exception the lookup throws when the layout lacks a
    // view of that id or type.
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_enable, "method 'onClickEnable'");
    enableButton = view;
    // Debouncing drops a second click that arrives before the first has been processed, so one tap
    // cannot open two fingerprint prompts.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        NBSActionInstrumentation.onClickEventEnter(p0,this);
        target.onClickEnable();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        NBSActionInstrumentation.onClickEventEnter(p0,this);
        target.onClickCancel();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  @Override
  public void unbind() {
    FingerprintGuidanceActivity target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBack = null;

    enableButton.setOnClickListener(null);
    enableButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
  }
}
