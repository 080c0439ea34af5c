/*
 * Binds one row of an action list: an icon and a subject, with the colour of both chosen by the
 * action type.
 */
package com.jaltano.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.model.ActionLog;
import com.jaltano.util.AppUtils;

import one.big.R;

public class WalletOperationItemAdapter extends BaseAdapter<ActionLog, BaseViewHolder> {

  public WalletOperationItemAdapter() {
    super(R.layout.row_wallet_dialog);
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, ActionLog actionLog) {
    bindOperationItem(baseViewHolder, actionLog);
  }

  protected void bindOperationItem(BaseViewHolder helper, ActionLog item) {
    // getIconRes is a drawable resource id. cancel is tinted in theme blue with matching
    // text; all other types use the plain drawable and a fixed dark colour.
    switch (item.getType()) {
      case cancel:
        helper.setImageDrawable(R.id.iv_operation_icon, AppUtils.tintDrawable(helper.itemView.getContext(), item.getIconRes(),
            AppUtils.resolveThemeColor(helper.itemView.getContext(), R.attr.b1_blue),
            true));
        helper.setTextColor(R.id.iv_operation_name,
            AppUtils.resolveThemeColor(helper.itemView.getContext(), R.attr.b1_blue));
        break;
      default:
        // The resource drawable and colour are loaded without a theme, so unlike the cancel
        // branch's blue they do not follow the current theme.
        helper.setImageDrawable(R.id.iv_operation_icon, helper.itemView.getContext().getResources().getDrawable(item.getIconRes()));
        helper.setTextColor(R.id.iv_operation_name,
            helper.itemView.getContext().getResources().getColor(R.color.black_191d21));
        break;
    }
    // Set after the switch, so every type gets its subject whichever branch ran.
    helper.setText(R.id.iv_operation_name, item.getSubject());
  }

}
