/*
 * Binds one price-alert row: market name, whether it fires once or repeatedly, rise or fall, and
 * the trigger price. A delete tap is reported through the child-click listener.
 */
package com.jaltano.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.model.PriceWarning;
import com.jaltano.model.TradingPair;
import com.jaltano.util.AppUtils;

import one.big.R;

public class PriceWarningAdapter extends BaseAdapter<PriceWarning, BaseViewHolder> {
  /**
   * Supplies the quote scale used to round every row's price, whatever pair the row names.
   */
  private TradingPair market;

  public PriceWarningAdapter(TradingPair market) {
    super(R.layout.row_market_trade_warning);
    this.market = market;
  }

  @Override
  protected void convert(BaseViewHolder helper, PriceWarning item) {
    bindPriceWarning(helper, item);
  }

  protected void bindPriceWarning(BaseViewHolder helper, PriceWarning item) {
    helper.setText(R.id.tv_market_name, item.getAssetPairName());
    // ONCE gets its own text and any other mode reads as repeating; likewise any direction other
    // than RISE reads as falling.
    if (item.getRemind() == PriceWarning.RemindMode.ONCE) {
      helper.setText(R.id.remind_tv, R.string.market_trade_price_remind_once);
    } else {
      helper.setText(R.id.remind_tv, R.string.market_trade_price_remind_repeat);
    }
    if (item.getType() == PriceWarning.WarningDirection.RISE) {
      helper.setText(R.id.tv_rise, R.string.market_trade_price_warning_rise_colon);
    } else {
      helper.setText(R.id.tv_rise, R.string.market_trade_price_warning_down_colon);
    }
    helper.setText(R.id.tv_rise_price, AppUtils.formatDecimalPlaces(item.getPrice(), market.getQuoteScale().intValue()));
    helper.addOnClickListener(R.id.tv_delete);
  }

}
