/*
 * Fills the price columns shared by market rows from a pair and its ticker: base and quote names,
 * 24h volume, last price, a fiat price, and the daily change with a rise or fall background. The
 * two-argument overload calls the three-argument one. The fiat line is shown only when
 * FiatPriceManager can convert the close price.
 */
package com.jaltano.adapter.ticker;

import android.content.Context;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.app.FiatPriceManager;
import com.jaltano.app.PriceTextFormatter;
import com.jaltano.model.Ticker;
import com.jaltano.model.TradingPair;
import com.jaltano.util.CommonExtKt;

import java.math.BigDecimal;

import one.big.R;

public class TickerRowBinder {
  public static void bindTicker(BaseViewHolder helper, TradingPair item) {
    // Callers that don't choose pass true for capturedSign.
    bindTicker(helper, item, true);
  }

  public static void bindTicker(BaseViewHolder helper, TradingPair item, boolean capturedSign) {
    FiatPriceManager fiatManager = FiatPriceManager.INSTANCE;
    Context context = helper.itemView.getContext();
    Ticker ticker = item.getTicker();
    helper.setText(R.id.tv_market_base_name, item.getBaseName());
    helper.setText(R.id.tv_market_quote_name, "/" + item.getQuoteName());
    // Volume is rounded to 2 decimals and placed in the localized 24h template; the last price
    // keeps the quote scale's digits.
    helper.setText(R.id.tv_volume, context.getString(R.string.str_vol_24h, CommonExtKt.formatRounded(ticker.getVolume(), 2)));
    helper.setText(R.id.tv_last_price, CommonExtKt.formatFixedDigits(ticker.getClose(), item.getQuoteScale().intValue()));
    BigDecimal amountPrice = fiatManager.convertAmount(
        item.getQuoteName(),
        ticker.getClose(),
        fiatManager.getRequestKey(),
        false,
        capturedSign);
    if (amountPrice != null) {
      TextView tvLastPriceCash = (TextView) helper.getView(R.id.tv_last_price_count);
      PriceTextFormatter.setPriceText(tvLastPriceCash, amountPrice);
      helper.setVisible(R.id.tv_last_price_count, true);
    } else {
      // setVisible hides with INVISIBLE, so a missing fiat price keeps its space in the row.
      helper.setVisible(R.id.tv_last_price_count, false);
    }
    helper.setText(R.id.tv_price_of_increase, CommonExtKt.formatSignedPercent(ticker.getDailyChangePerc(), 2, true));
    // The sign is read from the unrounded daily change. An unparseable result falls back to
    // 0, and zero counts as positive.
    float percentage = CommonExtKt.parseFloatOr(String.valueOf(ticker.getDailyChangePerc()), 0F);
    // A change of -0.004 yields false and the falling background; 0 yields true.
    boolean isPositive = percentage >= 0;
    CommonExtKt.setBackgroundByState(helper.getView(R.id.tv_price_of_increase), isPositive, 3);
  }

}
