/*
 * Connects WithdrawActivity's view fields to the views of its layout through ButterKnife. The
 * constructor stores the activity, looks up each id under the given root view and assigns the
 * result to the matching field, casting it to the listed class. unbind drops the activity
 * reference and sets each of those fields back to null. Construction must come after the layout is
 * in place, and unbind may run only once.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.danielstudio.lib.ditto.DittoLinearLayout;
import com.danielstudio.lib.ditto.DittoRelativeLayout;
import com.danielstudio.lib.ditto.DittoTextView;
import com.jaltano.view.EditTextPlushView;
import com.jaltano.view.RTextView;

import one.big.R;

public class WithdrawActivity_ViewBinding implements Unbinder {
  private WithdrawActivity target;

  /**
   * source is the root to search, and every id below must exist under it, since each required
   * lookup throws with a message naming the field when the view is absent.
   */
  public WithdrawActivity_ViewBinding(WithdrawActivity target, View source) {
    this.target = target;

    // Typed lookups also throw when the found view is not of the given class, so changing a
    // widget's type in the layout means changing the class here and the field's declared type.
    target.ivBackButton = Utils.findRequiredViewAsType(source, R.id.iv_back_button, "field 'ivBackButton'", ImageView.class);
    target.tvHeaderCurrencyName = Utils.findRequiredViewAsType(source, R.id.tv_header_currency_name, "field 'tvHeaderCurrencyName'", TextView.class);
    // tvHistoryButton is bound as an ImageView, whatever its prefix suggests.
    target.tvHistoryButton = Utils.findRequiredViewAsType(source, R.id.tv_history_button, "field 'tvHistoryButton'", ImageView.class);
    target.ivCurrencyIcon = Utils.findRequiredViewAsType(source, R.id.iv_currency_icon, "field 'ivCurrencyIcon'", ImageView.class);
    target.tvCurrencyFullName = Utils.findRequiredViewAsType(source, R.id.tv_currency_full_name, "field 'tvCurrencyFullName'", TextView.class);
    // The header and currency fields above the inputs are all plain TextView or ImageView lookups.
    target.tvActiveValue = Utils.findRequiredViewAsType(source, R.id.tv_active_value, "field 'tvActiveValue'", TextView.class);
    target.tvAddressTip = Utils.findRequiredViewAsType(source, R.id.tv_address_tip, "field 'tvAddressTip'", TextView.class);
    // The address, memo (et_marking_value), amount and note inputs all use EditTextPlushView.
    target.etAddressValue = Utils.findRequiredViewAsType(source, R.id.et_address_value, "field 'etAddressValue'", EditTextPlushView.class);
    target.ivAddressRightView = Utils.findRequiredViewAsType(source, R.id.iv_address_right_view, "field 'ivAddressRightView'", ImageView.class);
    target.etMarkingValue = Utils.findRequiredViewAsType(source, R.id.et_marking_value, "field 'etMarkingValue'", EditTextPlushView.class);
    target.memoTv = Utils.findRequiredViewAsType(source, R.id.memoTv, "field 'memoTv'", RTextView.class);
    target.tvAmountTip = Utils.findRequiredViewAsType(source, R.id.tv_amount_tip, "field 'tvAmountTip'", TextView.class);
    target.etAmountValue = Utils.findRequiredViewAsType(source, R.id.et_amount_value, "field 'etAmountValue'", EditTextPlushView.class);
    // ivAmountRightView is bound as a TextView, not an ImageView.
    target.ivAmountRightView = Utils.findRequiredViewAsType(source, R.id.iv_amount_right_view, "field 'ivAmountRightView'", TextView.class);
    target.etNoteValue = Utils.findRequiredViewAsType(source, R.id.et_note_value, "field 'etNoteValue'", EditTextPlushView.class);
    target.tvServiceChargeTip = Utils.findRequiredViewAsType(source, R.id.tv_service_charge_tip, "field 'tvServiceChargeTip'", TextView.class);
    target.tvRequestWithdrawal = Utils.findRequiredViewAsType(source, R.id.tv_request_withdrawal, "field 'tvRequestWithdrawal'", TextView.class);
    // whitelistIma is read from the iv_address_right id, which is a different id from
    // iv_address_right_view above, and it is bound untyped as a plain View; transferIv and
    // withdrawAccountSpace below are untyped too.
    target.whitelistIma = Utils.findRequiredView(source, R.id.iv_address_right, "field 'whitelistIma'");
    target.limitTipTextView = Utils.findRequiredViewAsType(source, R.id.limit_tip_text, "field 'limitTipTextView'", TextView.class);
    target.yasWithdrawTipTvLl = Utils.findRequiredViewAsType(source, R.id.yasWithdrawTipTvLl, "field 'yasWithdrawTipTvLl'", LinearLayout.class);
    // mAccountSelectRl is bound as a LinearLayout despite its Rl suffix, while etAddressValueRl
    // below is a RelativeLayout.
    target.mAccountSelectRl = Utils.findRequiredViewAsType(source, R.id.accountSelectRl, "field 'mAccountSelectRl'", LinearLayout.class);
    target.mAccountSelect = Utils.findRequiredViewAsType(source, R.id.accountSelect, "field 'mAccountSelect'", TextView.class);
    target.etAddressValueRl = Utils.findRequiredViewAsType(source, R.id.et_address_value_rl, "field 'etAddressValueRl'", RelativeLayout.class);
    // The Ditto classes here and below are library widgets, and the fields that receive them must
    // accept those types.
    target.etAmountValueRl = Utils.findRequiredViewAsType(source, R.id.et_amount_value_rl, "field 'etAmountValueRl'", DittoLinearLayout.class);
    target.expectedToAccountAmount = Utils.findRequiredViewAsType(source, R.id.expected_to_account_amount, "field 'expectedToAccountAmount'", TextView.class);
    target.poundageAmount = Utils.findRequiredViewAsType(source, R.id.poundage_amount, "field 'poundageAmount'", TextView.class);
    target.transferIv = Utils.findRequiredView(source, R.id.transfer_ima, "field 'transferIv'");
    target.accountPromptLl = Utils.findRequiredViewAsType(source, R.id.accountPromptLl, "field 'accountPromptLl'", LinearLayout.class);
    target.accountPromptTv = Utils.findRequiredViewAsType(source, R.id.accountPromptTv, "field 'accountPromptTv'", TextView.class);
    target.withdrawalAmountTv = Utils.findRequiredViewAsType(source, R.id.withdrawal_amount_Tv, "field 'withdrawalAmountTv'", TextView.class);
    target.tvServiceChargeLl = Utils.findRequiredViewAsType(source, R.id.tv_service_charge_ll, "field 'tvServiceChargeLl'", LinearLayout.class);
    target.networkValue = Utils.findRequiredViewAsType(source, R.id.networkValue, "field 'networkValue'", DittoTextView.class);
    target.withdrawAccountRl = Utils.findRequiredViewAsType(source, R.id.withdrawAccountRl, "field 'withdrawAccountRl'", DittoRelativeLayout.class);
    target.accountTv = Utils.findRequiredViewAsType(source, R.id.accountTv, "field 'accountTv'", TextView.class);
    target.withdrawAccountIcon = Utils.findRequiredViewAsType(source, R.id.withdrawAccountIcon, "field 'withdrawAccountIcon'", ImageView.class);
    target.withdrawAccountSpace = Utils.findRequiredView(source, R.id.withdrawAccountSpace, "field 'withdrawAccountSpace'");
    // The constructor does nothing besides these assignments, and no listeners are attached here.
    target.tipsContainer = Utils.findRequiredViewAsType(source, R.id.tipsContainer, "field 'tipsContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    WithdrawActivity target = this.target;
    // Clearing target before the field resets makes a repeated unbind throw IllegalStateException
    // instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so the activity holds no view references
    // afterwards; a field added to one list must be added to the other.
    target.ivBackButton = null;
    target.tvHeaderCurrencyName = null;
    target.tvHistoryButton = null;
    target.ivCurrencyIcon = null;
    target.tvCurrencyFullName = null;
    target.tvActiveValue = null;
    target.tvAddressTip = null;
    target.etAddressValue = null;
    target.ivAddressRightView = null;
    target.etMarkingValue = null;
    target.memoTv = null;
    target.tvAmountTip = null;
    target.etAmountValue = null;
    target.ivAmountRightView = null;
    target.etNoteValue = null;
    target.tvServiceChargeTip = null;
    target.tvRequestWithdrawal = null;
    target.whitelistIma = null;
    target.limitTipTextView = null;
    target.yasWithdrawTipTvLl = null;
    target.mAccountSelectRl = null;
    target.mAccountSelect = null;
    target.etAddressValueRl = null;
    target.etAmountValueRl = null;
    target.expectedToAccountAmount = null;
    target.poundageAmount = null;
    target.transferIv = null;
    target.accountPromptLl = null;
    target.accountPromptTv = null;
    target.withdrawalAmountTv = null;
    target.tvServiceChargeLl = null;
    target.networkValue = null;
    target.withdrawAccountRl = null;
    target.accountTv = null;
    target.withdrawAccountIcon = null;
    target.withdrawAccountSpace = null;
    target.tipsContainer = null;
  }
}
