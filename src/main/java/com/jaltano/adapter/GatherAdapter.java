/*
 * Binds one saved payment-method row. The payment method id picks the label, the name line and the
 * icon, while the account number, switch state and two click targets are set for every row. Taps
 * on the edit icon and on the switch container are reported through the quick adapter's
 * child-click listener, not handled here.
 */
package com.jaltano.adapter;

import android.widget.Switch;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.otc.Constants;
import com.jaltano.otc.IOTCGather;
import com.jaltano.util.CommonExtKt;

import one.big.R;

public class GatherAdapter extends BaseAdapter<IOTCGather, BaseViewHolder> {

  public GatherAdapter() {
    super(R.layout.row_gathering_list_item);
  }

  @Override
  protected void convert(BaseViewHolder helper, IOTCGather item) {
    bindGatherItem(helper, item);
  }

  protected void bindGatherItem(BaseViewHolder helper, IOTCGather gather) {
    TextView gather_kind = helper.itemView.findViewById(R.id.gather_kind);
    TextView card_kind = helper.itemView.findViewById(R.id.card_kind);
    TextView card_number = helper.itemView.findViewById(R.id.card_number);
    Switch onOffSwitch = helper.itemView.findViewById(R.id.fingerprint_login_switch);
    int paymentType = gather.getPaymentMethodId();
    // The raw account id is shown unless the bank branch replaces it with the regrouped form.
    String number = gather.getAccountId();
    // Only bank rows show the bank name and a regrouped number; Alipay, WeChat and PIX show the
    // account name. An id matching none of the four sets no label, name or icon.
    if (paymentType == Constants.OTCPaymentType.BANK.getValue()) {
      gather_kind.setText(R.string.otc_trade_pay_bank);
      card_kind.setText(gather.getBank());
      helper.setImageResource(R.id.gather_Icon, R.drawable.ic_payment_bank);
      number = CommonExtKt.groupByFour(gather.getAccountId());
    } else if (paymentType == Constants.OTCPaymentType.ALIPAY.getValue()) {
      gather_kind.setText(R.string.otc_trade_pay_alipay);
      card_kind.setText(gather.getAccountName());
      helper.setImageResource(R.id.gather_Icon, R.drawable.ic_payment_alipay);
    } else if (paymentType == Constants.OTCPaymentType.WECHAT.getValue()) {
      gather_kind.setText(R.string.wechat);
      card_kind.setText(gather.getAccountName());
      helper.setImageResource(R.id.gather_Icon, R.drawable.ic_payment_wechat);
    } else if (paymentType == Constants.OTCPaymentType.PIX.getValue()) {
      gather_kind.setText(R.string.otc_gather_payment_pix);
      card_kind.setText(gather.getAccountName());
      helper.setImageResource(R.id.gather_Icon, R.drawable.ic_gather_pix);
    }
    card_number.setText(number);
    // Only the checked state comes from the item; taps go to the container's click target below.
    onOffSwitch.setChecked(gather.isOn());
    helper.addOnClickListener(R.id.edit_icon);
    helper.addOnClickListener(R.id.fingerprint_login_switch_container);
  }

}
