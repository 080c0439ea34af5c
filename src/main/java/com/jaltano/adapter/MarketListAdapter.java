/*
 * Binds a market list row: two optional badges, then the shared ticker fields through
 * TickerRowBinder. The leverage badge appears only when MarketFavouriteManager returns a name for
 * the pair, and the mark badge only for the NEW, HOT and DEFI marks. Each badge is otherwise set
 * to GONE, so a recycled row never keeps a stale badge.
 */
package com.jaltano.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseViewHolder;
import com.jaltano.adapter.ticker.TickerRowBinder;
import com.jaltano.manager.MarketFavouriteManager;
import com.jaltano.model.TradingPair;
import com.jaltano.util.AppUtils;

import one.big.R;

public class MarketListAdapter extends BaseAdapter<TradingPair, BaseViewHolder> {

  public MarketListAdapter() {
    super(R.layout.row_market_list);
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, TradingPair tradingPair) {
    bindMarketItem(baseViewHolder, tradingPair);
  }

  protected void bindMarketItem(BaseViewHolder helper, TradingPair item) {
    String name = MarketFavouriteManager.getInstance().getMarketName(item.getAssetPair().getName());
    if (name != null) {
      // A returned name of "5" is shown as "5X", framed in theme blue on a light blue fill.
      helper.setText(R.id.leverageTv, name + "X");
      helper.getView(R.id.leverageTv).setBackground(createBadgeBackground(AppUtils.resolveThemeColor(mContext, R.attr.b1_blue), AppUtils.resolveThemeColor(mContext, R.attr.b1_10blue)));
      helper.setGone(R.id.leverageTv, true);
    } else {
      helper.setGone(R.id.leverageTv, false);
    }

    String markText = "";
    switch (item.getAssetPair().getMark()) {
      case NEW:
        markText = "New";
        break;
      case HOT:
        markText = "Hot";
        break;
      case DEFI:
        markText = "DeFi";
        break;
    }
    if (!TextUtils.isEmpty(markText)) {
      helper.setText(R.id.markTv, markText);
      // The border and the fill use the same orange, with the fill carrying a low alpha prefix.
      helper.getView(R.id.markTv).setBackground(createBadgeBackground(Color.parseColor("#FF9820"), Color.parseColor("#1AFF9820")));
      helper.setGone(R.id.markTv, true);
    } else {
      helper.setGone(R.id.markTv, false);
    }
    TickerRowBinder.bindTicker(helper, item);
  }

  /**
   * Builds a new drawable on every bind, with a 1dp stroke and a 1dp corner radius converted to
   * pixels for the current context.
   */
  private Drawable createBadgeBackground(int borderColor, int bgColor) {
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(bgColor);
    gd.setStroke(AppUtils.dpToPx(mContext, 1.0F), borderColor);
    gd.setCornerRadius(AppUtils.dpToPx(mContext, 1.0F));
    return gd;
  }

}
