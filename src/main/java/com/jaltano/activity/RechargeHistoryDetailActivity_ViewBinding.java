/*
 * Connects the detail activity's annotated fields to the views in its inflated layout and releases
 * them again. The constructor looks up every id in the source view and assigns it to the matching
 * field on the target. unbind clears the same fields and forgets the target, so the binding object
 * can be used for only one bind and unbind cycle.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class RechargeHistoryDetailActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind. Setting it to null there is what marks the binding as
   * spent.
   */
  private RechargeHistoryDetailActivity target;

  /**
   * Each findRequiredView call fails with an exception naming the field if the id is absent from
   * source. A layout missing any of these ids therefore stops binding at that field instead of
   * leaving it null. Plain View fields use findRequiredView, and typed fields also cast to the
   * given class.
   */
  public RechargeHistoryDetailActivity_ViewBinding(RechargeHistoryDetailActivity target, View source) {
    this.target = target;

    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time, "field 'timeTv'", TextView.class);
    target.typeTv = Utils.findRequiredViewAsType(source, R.id.type, "field 'typeTv'", TextView.class);
    target.amountTv = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amountTv'", TextView.class);
    target.feeContainer = Utils.findRequiredView(source, R.id.fee_container, "field 'feeContainer'");
    target.feeTv = Utils.findRequiredViewAsType(source, R.id.fee, "field 'feeTv'", TextView.class);
    target.statusTv = Utils.findRequiredViewAsType(source, R.id.status, "field 'statusTv'", TextView.class);
    target.targetAddressContainer = Utils.findRequiredView(source, R.id.target_address_container, "field 'targetAddressContainer'");
    target.targetAddressTv = Utils.findRequiredViewAsType(source, R.id.target_address, "field 'targetAddressTv'", TextView.class);
    target.txidTv = Utils.findRequiredViewAsType(source, R.id.txid, "field 'txidTv'", TextView.class);
    target.noteTv = Utils.findRequiredViewAsType(source, R.id.note, "field 'noteTv'", TextView.class);
    target.copy = Utils.findRequiredView(source, R.id.copy, "field 'copy'");
    target.amountUnit = Utils.findRequiredViewAsType(source, R.id.amount_unit, "field 'amountUnit'", TextView.class);
    target.noteContainer = Utils.findRequiredView(source, R.id.note_container, "field 'noteContainer'");
    target.bottomContainer = Utils.findRequiredView(source, R.id.bottom_container, "field 'bottomContainer'");
    target.copyTxid = Utils.findRequiredViewAsType(source, R.id.copy_txid, "field 'copyTxid'", TextView.class);
    target.checkSchedule = Utils.findRequiredViewAsType(source, R.id.check_schedule, "field 'checkSchedule'", TextView.class);
    target.accountTv = Utils.findRequiredViewAsType(source, R.id.accountTv, "field 'accountTv'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and cleared before the fields are nulled. A second call to
    // unbind finds it null and throws IllegalStateException instead of running twice.
    RechargeHistoryDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so the views are no longer reachable from
    // the activity after unbinding. Fields added to the constructor need a matching line here.
    target.back = null;
    target.titleTv = null;
    target.timeTv = null;
    target.typeTv = null;
    target.amountTv = null;
    target.feeContainer = null;
    target.feeTv = null;
    target.statusTv = null;
    target.targetAddressContainer = null;
    target.targetAddressTv = null;
    target.txidTv = null;
    target.noteTv = null;
    target.copy = null;
    target.amountUnit = null;
    target.noteContainer = null;
    target.bottomContainer = null;
    target.copyTxid = null;
    target.checkSchedule = null;
    target.accountTv = null;
  }
}
