/*
 * Fills WithdrawAndDepositFormDialog's title and list fields by id from a source view, failing
 * with the field name if either is missing or of another type, and nulls both on unbind.
 */
package com.jaltano.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class WithdrawAndDepositFormDialog_ViewBinding implements Unbinder {
  private WithdrawAndDepositFormDialog target;

  public WithdrawAndDepositFormDialog_ViewBinding(WithdrawAndDepositFormDialog target, View source) {
    this.target = target;

    target.withdrawAndDepositViewTitle = Utils.findRequiredViewAsType(source, R.id.withdraw_and_deposit_view_title, "field 'withdrawAndDepositViewTitle'", TextView.class);
    target.rvOperation = Utils.findRequiredViewAsType(source, R.id.rv_operation, "field 'rvOperation'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    WithdrawAndDepositFormDialog target = this.target;
    // The target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.withdrawAndDepositViewTitle = null;
    target.rvOperation = null;
  }
}
