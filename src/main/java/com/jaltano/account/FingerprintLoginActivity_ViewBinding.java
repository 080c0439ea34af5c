/*
 * Connects FingerprintLoginActivity to its layout. The constructor fills the username and
 * gesture-button fields and sends clicks on cancel, the fingerprint area and the other-account
 * button to their handlers. The three clicked views are kept only so unbind can remove their
 * listeners. Once unbound, the binding cannot be reused.
 */
package com.jaltano.account;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public class FingerprintLoginActivity_ViewBinding implements Unbinder {
  private FingerprintLoginActivity target;

  private View cancelButton;

  private View fingerprintButton;

  private View anotherAccountButton;

  public FingerprintLoginActivity_ViewBinding(final FingerprintLoginActivity target,
      View source) {
    this.target = target;

    // Fields are bound before listeners. A missing or wrongly typed view throws right here, and
    // the exception names the field or method from the description string.
    target.vUsername = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'vUsername'", TextView.class);
    target.mBtnGesturePwd = Utils.findRequiredViewAsType(source, R.id.btn_gesture_pwd, "field 'mBtnGesturePwd'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClickCancel'");
    cancelButton = view;
    // Each click is debounced and wrapped in the click-tracing enter and exit calls around the
    // activity's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        NBSActionInstrumentation.onClickEventEnter(p0,this);
        target.onClickCancel();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_fingerprint_login, "method 'onClickFingerprintLogin'");
    fingerprintButton = view;
    // Tapping the fingerprint area reopens the prompt. Debouncing drops a quick second tap that
    // arrives before the first is processed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        NBSActionInstrumentation.onClickEventEnter(p0,this);
        target.onClickFingerprintLogin();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_another_account, "method 'onClickAnotherAccount'");
    anotherAccountButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        NBSActionInstrumentation.onClickEventEnter(p0,this);
        target.onClickAnotherAccount();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  @Override
  public void unbind() {
    FingerprintLoginActivity target = this.target;
    // Unbinding twice throws, because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vUsername = null;
    target.mBtnGesturePwd = null;

    cancelButton.setOnClickListener(null);
    cancelButton = null;
    fingerprintButton.setOnClickListener(null);
    fingerprintButton = null;
    anotherAccountButton.setOnClickListener(null);
    anotherAccountButton = null;
  }
}
