/*
 * Binds one past-order row: side, market, time, and three amounts each followed by its asset
 * symbol. The side sets the status colour and text, and the pair name is split into base and
 * quote. Price is rounded to the quote scale, and the amount and filled amount to the base scale.
 */
package com.jaltano.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.model.OrderSide;
import com.jaltano.model.Order;
import com.jaltano.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import one.big.R;

public class OrderHistoryAdapter extends BaseAdapter<Order, BaseViewHolder> {
  /**
   * Built lazily from the first bound row's context and reused for every later row.
   */
  private SimpleDateFormat timeFormat;

  public OrderHistoryAdapter() {
    super(R.layout.row_trade_history);
  }

  @Override
  protected void convert(BaseViewHolder holder, Order item) {
    bindOrderItem(holder, item);
  }


  protected void bindOrderItem(BaseViewHolder helper, Order order) {
    Context context = helper.itemView.getContext();
    if (timeFormat == null) {
      timeFormat = new SimpleDateFormat(context.getString(R.string.str_recharge_history_time_format),
          Locale.getDefault());
    }

    // Only ASK reads as a sell; every other side is shown as a buy.
    if (order.getSide() == OrderSide.ASK) {
      helper.setTextColor(R.id.status, ContextCompat.getColor(context, R.color.pxn_price_falling_color));
      helper.setText(R.id.status, R.string.str_sell);
    } else {
      helper.setTextColor(R.id.status, ContextCompat.getColor(context, R.color.pxn_price_rise_color));
      helper.setText(R.id.status, R.string.str_buy);
    }

    // Needs a hyphen in the name: "BTC-USDT" gives base BTC, quote USDT and the label "BTC/USDT",
    // while a name without one fails on asset[1].
    String[] asset = order.getAssetPair().getName().split("-");
    String base = asset[0];
    String quote = asset[1];
    helper.setText(R.id.market, base + "/" + quote);
    helper.setText(R.id.time, timeFormat.format(order.getInsertedAt()));
    helper.setText(R.id.price, buildColoredValue(AppUtils.formatDecimalPlaces(order.getPrice(), order.getAssetPair().getQuoteScale().intValue()), quote));
    helper.setText(R.id.amount, buildColoredValue(AppUtils.formatDecimalPlaces(order.getAmount(), order.getAssetPair().getBaseScale().intValue()), base));
    helper.setText(R.id.executed, buildColoredValue(AppUtils.formatDecimalPlaces(order.getFilledAmount(), order.getAssetPair().getBaseScale().intValue()), base));
  }

  /**
   * The value is drawn light and the asset grey, separated by a non-breaking space so the two stay
   * on one line.
   */
  private Spanned buildColoredValue(String amount, String asset) {
    return Html.fromHtml("<font color='#eef2f6'>" + amount + "</font><font color='#8c99a6'>&nbsp;" + asset + "</font>");
  }
}
