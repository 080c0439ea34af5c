/*
 * Connects the market trade detail activity to the views of its layout. The constructor finds each
 * view by resource id under the given root and writes it into an activity field. The views cover
 * the ticker header, the depth chart and order book, the latest trades, the asset detail, the buy
 * and sell actions, and the candle chart with its interval and indicator controls. unbind drops
 * those references again. Construction must come before unbind, and unbind can run only once.
 */
package com.jaltano.kline;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.fujianlian.klinechart.KLineChartView;
import com.jaltano.ui.UnderLineTextLayout;
import com.jaltano.ui.market.MarketAssetDetailView;
import com.jaltano.view.DrawableTextView;
import com.jaltano.view.VpSwipeRefreshLayout;
import com.wk.chart.ChartView;

import one.big.R;

/**
 * Keeps the bound activity until unbind runs; while target is non-null, the bindings are still
 * live.
 */
public class MarketTradeDetailActivity_ViewBinding implements Unbinder {
  private MarketTradeDetailActivity target;

  /**
   * Each lookup requires its id to exist under source. A missing id, or a view that is not of the
   * class passed in, throws IllegalStateException, and the quoted field text is used only in that
   * message. Lookups run in the order listed, so fields set before a failing lookup stay assigned
   * on the activity.
   */
  public MarketTradeDetailActivity_ViewBinding(MarketTradeDetailActivity target, View source) {
    this.target = target;

    // The refresh container must be a VpSwipeRefreshLayout; a stock swipe layout under this id
    // would fail the typed lookup.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", VpSwipeRefreshLayout.class);
    // findRequiredView calls like this one skip the cast and return a plain View, so the layout
    // may use any widget class under these ids.
    target.titleBar = Utils.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
    target.titleBarShadow = Utils.findRequiredView(source, R.id.title_bar_shadow, "field 'titleBarShadow'");
    target.backIv = Utils.findRequiredViewAsType(source, R.id.back, "field 'backIv'", ImageView.class);
    target.selectorIv = Utils.findRequiredViewAsType(source, R.id.selectorIv, "field 'selectorIv'", ImageView.class);
    target.marketTicker = Utils.findRequiredViewAsType(source, R.id.market_ticker, "field 'marketTicker'", RelativeLayout.class);
    target.marketNameTv = Utils.findRequiredViewAsType(source, R.id.market_name, "field 'marketNameTv'", TextView.class);
    // The collection state uses a CheckBox plus a separate untyped view under its own id, and both
    // ids must exist in the layout.
    target.marketCollection = Utils.findRequiredViewAsType(source, R.id.market_collection, "field 'marketCollection'", CheckBox.class);
    target.marketCollectionButton = Utils.findRequiredView(source, R.id.market_collection_button, "field 'marketCollectionButton'");
    target.orderHistoryIv = Utils.findRequiredViewAsType(source, R.id.order_history, "field 'orderHistoryIv'", ImageView.class);
    target.currentPriceTv = Utils.findRequiredViewAsType(source, R.id.current_price, "field 'currentPriceTv'", TextView.class);
    target.changePercentTv = Utils.findRequiredViewAsType(source, R.id.change_percent, "field 'changePercentTv'", TextView.class);
    target.upDownArrow = Utils.findRequiredViewAsType(source, R.id.detail_up_down, "field 'upDownArrow'", ImageView.class);
    target.legal = Utils.findRequiredViewAsType(source, R.id.legal, "field 'legal'", TextView.class);
    target.highTv = Utils.findRequiredViewAsType(source, R.id.high, "field 'highTv'", TextView.class);
    target.lowTv = Utils.findRequiredViewAsType(source, R.id.low, "field 'lowTv'", TextView.class);
    target.vol24hTv = Utils.findRequiredViewAsType(source, R.id.vol, "field 'vol24hTv'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.scrollContentContainer = Utils.findRequiredViewAsType(source, R.id.scroll_content_container, "field 'scrollContentContainer'", LinearLayout.class);
    target.orderAndTradeContainer = Utils.findRequiredView(source, R.id.order_and_trade_container, "field 'orderAndTradeContainer'");
    // The depth chart is a ChartView from com.wk.chart, a different chart class from the
    // KLineChartView used for candles.
    target.depthChart = Utils.findRequiredViewAsType(source, R.id.depth_chart_view, "field 'depthChart'", ChartView.class);
    target.switchOrderBookTv = Utils.findRequiredViewAsType(source, R.id.switch_order_book, "field 'switchOrderBookTv'", TextView.class);
    target.switchLatestTradeTv = Utils.findRequiredViewAsType(source, R.id.switch_latest_trade, "field 'switchLatestTradeTv'", TextView.class);
    target.switchAssetDetailTv = Utils.findRequiredViewAsType(source, R.id.switch_asset_detail, "field 'switchAssetDetailTv'", TextView.class);
    // Each of the three switch tabs pairs its TextView above with an untyped line view bound under
    // the matching _line id.
    target.switchOrderBookLine = Utils.findRequiredView(source, R.id.switch_order_book_line, "field 'switchOrderBookLine'");
    target.switchLatestTradeLine = Utils.findRequiredView(source, R.id.switch_latest_trade_line, "field 'switchLatestTradeLine'");
    target.switchAssetDetailLine = Utils.findRequiredView(source, R.id.switch_asset_detail_line, "field 'switchAssetDetailLine'");
    target.combineDepthContainer = Utils.findRequiredView(source, R.id.combine_depth_container, "field 'combineDepthContainer'");
    target.depthMinusIv = Utils.findRequiredViewAsType(source, R.id.depth_minus, "field 'depthMinusIv'", ImageView.class);
    target.depthPlusIv = Utils.findRequiredViewAsType(source, R.id.depth_add, "field 'depthPlusIv'", ImageView.class);
    target.depthNumberTv = Utils.findRequiredViewAsType(source, R.id.depth_number, "field 'depthNumberTv'", TextView.class);
    target.orderBookArea = Utils.findRequiredView(source, R.id.order_book_area, "field 'orderBookArea'");
    target.latestTradeArea = Utils.findRequiredView(source, R.id.latest_trade_area, "field 'latestTradeArea'");
    // Typed as MarketAssetDetailView, so asset_detail_area must resolve to that custom class and
    // not just any layout.
    target.assetDetailArea = Utils.findRequiredViewAsType(source, R.id.asset_detail_area, "field 'assetDetailArea'", MarketAssetDetailView.class);
    target.buyContainer = Utils.findRequiredViewAsType(source, R.id.buy_container, "field 'buyContainer'", LinearLayout.class);
    target.sellContainer = Utils.findRequiredViewAsType(source, R.id.sell_container, "field 'sellContainer'", LinearLayout.class);
    target.latestTradeContainer = Utils.findRequiredViewAsType(source, R.id.latest_trade_container, "field 'latestTradeContainer'", LinearLayout.class);
    target.latestTradeAmountTitleTv = Utils.findRequiredViewAsType(source, R.id.latest_trade_amount_title, "field 'latestTradeAmountTitleTv'", TextView.class);
    target.latestTradePriceTitleTv = Utils.findRequiredViewAsType(source, R.id.latest_trade_price_title, "field 'latestTradePriceTitleTv'", TextView.class);
    target.tradeActionArea = Utils.findRequiredView(source, R.id.trade_action_area, "field 'tradeActionArea'");
    target.actionBuy = Utils.findRequiredViewAsType(source, R.id.buy, "field 'actionBuy'", TextView.class);
    target.actionSell = Utils.findRequiredViewAsType(source, R.id.sell, "field 'actionSell'", TextView.class);
    // The warning action is a DrawableTextView, while buy and sell above are plain TextViews.
    target.actionWarning = Utils.findRequiredViewAsType(source, R.id.warning, "field 'actionWarning'", DrawableTextView.class);

    //kline
    target.kLineChartView=Utils.findRequiredViewAsType(source, R.id.kLineChartView, "field 'kLineChartView'", KLineChartView.class);
    // Only four interval selectors are bound directly, in the order 1d, 15m, 1h, 4h, each as
    // UnderLineTextLayout; the more selector below uses the same class.
    target.candleTime1d= Utils.findRequiredViewAsType(source, R.id.candle_time_1d, "field 'candleTime1d'", UnderLineTextLayout.class);
    target.candleTime15m= Utils.findRequiredViewAsType(source, R.id.candle_time_15m, "field 'candleTime15m'", UnderLineTextLayout.class);
    target.candleTime1h= Utils.findRequiredViewAsType(source, R.id.candle_time_1h, "field 'candleTime1h'", UnderLineTextLayout.class);
    target.candleTime4h= Utils.findRequiredViewAsType(source, R.id.candle_time_4h, "field 'candleTime4h'", UnderLineTextLayout.class);
    // The more selector has two untyped wrapper views in addition to the typed candle_time_more
    // view.
    target.candleTimeMoreLayout= Utils.findRequiredView(source, R.id.candle_time_more_layout, "field 'candleTimeMoreLayout'");
    target.candleTimeMoreTextLayout= Utils.findRequiredView(source, R.id.candle_time_more_text_layout, "field 'candleTimeMoreTextLayout'");
    target.candleTimeMore= Utils.findRequiredViewAsType(source, R.id.candle_time_more, "field 'candleTimeMore'", UnderLineTextLayout.class);
    target.candleTimeIndex= Utils.findRequiredView(source, R.id.candle_time_index, "field 'candleTimeIndex'");
    target.candleChartTime= Utils.findRequiredViewAsType(source, R.id.candle_chart_time, "field 'candleChartTime'", LinearLayout.class);
    target.candleChart= Utils.findRequiredViewAsType(source, R.id.candle_chart, "field 'candleChart'", RelativeLayout.class);
    // The field name fullScreen differs from its id, candle_time_full_screen, so search by id when
    // changing the layout.
    target.fullScreen= Utils.findRequiredViewAsType(source, R.id.candle_time_full_screen, "field 'fullScreen'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'progressBar'", ProgressBar.class);
    // viewPop, rootView, candleLayout, kLineChartLayout and depthTitleView are untyped lookups
    // that only require their ids to exist.
    target.viewPop= Utils.findRequiredView(source, R.id.viewPop, "field 'viewPop'");
    target.mainLogo = Utils.findRequiredViewAsType(source, R.id.mainLogo, "field 'mainLogo'", ImageView.class);
    target.subLogo = Utils.findRequiredViewAsType(source, R.id.subLogo, "field 'subLogo'", ImageView.class);

    target.shareIv = Utils.findRequiredViewAsType(source, R.id.shareIv, "field 'shareIv'", ImageView.class);
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.candleLayout = Utils.findRequiredView(source, R.id.candleLayout, "field 'candleLayout'");
    // candle_depth_tv is typed as UnderLineTextLayout, the same class as the interval selectors.
    target.candleDepthTv = Utils.findRequiredViewAsType(source, R.id.candle_depth_tv, "field 'candleDepthTv'",UnderLineTextLayout.class);
    target.candleThemeIv = Utils.findRequiredViewAsType(source, R.id.candleThemeIv, "field 'candleThemeIv'", ImageView.class);


    target.kLineChartLayout = Utils.findRequiredView(source, R.id.kLineChartLayout, "field 'kLineChartLayout'");
    // The six indicator labels, MA, EMA, BOLL, MACD, KDJ and RSI, are plain TextViews.
    target.indexMATv = Utils.findRequiredViewAsType(source, R.id.indexMATv, "field 'indexMATv'", TextView.class);
    target.indexEMATv = Utils.findRequiredViewAsType(source, R.id.indexEMATv, "field 'indexEMATv'", TextView.class);
    target.indexBOLLTv = Utils.findRequiredViewAsType(source, R.id.indexBOLLTv, "field 'indexBOLLTv'", TextView.class);
    target.indexMACDTv = Utils.findRequiredViewAsType(source, R.id.indexMACDTv, "field 'indexMACDTv'", TextView.class);
    target.indexKDJTv = Utils.findRequiredViewAsType(source, R.id.indexKDJTv, "field 'indexKDJTv'", TextView.class);
    target.indexRSITv = Utils.findRequiredViewAsType(source, R.id.indexRSITv, "field 'indexRSITv'", TextView.class);

    target.depthTitleView=Utils.findRequiredView(source, R.id.depth_title_view, "field 'depthTitleView'");

    // This is the last lookup: the RelativeLayout around the asset-detail switch is bound
    // separately from that switch's text and line views above.
    target.switchAssetDetailRl = Utils.findRequiredViewAsType(source, R.id.switch_asset_detail_rl, "field 'switchAssetDetailRl'",
            RelativeLayout.class);


  }

  /**
   * Reads target into a local, nulls the member first and then clears the fields through the
   * local; a second call sees null and throws IllegalStateException.
   */
  @Override public void unbind() {
    MarketTradeDetailActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Fields are nulled in the same order they were bound above, which makes it easy to check that
    // a newly bound field is also cleared here.
    target.swipeRefreshLayout = null;
    target.titleBar = null;
    target.titleBarShadow = null;
    target.backIv = null;
    target.selectorIv = null;
    target.marketTicker = null;
    target.marketNameTv = null;
    target.marketCollection = null;
    target.marketCollectionButton = null;
    target.orderHistoryIv = null;
    target.currentPriceTv = null;
    target.changePercentTv = null;
    target.upDownArrow = null;
    target.legal = null;
    target.highTv = null;
    target.lowTv = null;
    target.vol24hTv = null;
    target.scrollView = null;
    target.scrollContentContainer = null;
    target.orderAndTradeContainer = null;
    target.depthChart = null;
    target.switchOrderBookTv = null;
    target.switchLatestTradeTv = null;
    target.switchAssetDetailTv = null;
    target.switchOrderBookLine = null;
    target.switchLatestTradeLine = null;
    target.switchAssetDetailLine = null;
    target.combineDepthContainer = null;
    target.depthMinusIv = null;
    target.depthPlusIv = null;
    target.depthNumberTv = null;
    target.orderBookArea = null;
    target.latestTradeArea = null;
    target.assetDetailArea = null;
    target.buyContainer = null;
    target.sellContainer = null;
    target.latestTradeContainer = null;
    target.latestTradeAmountTitleTv = null;
    target.latestTradePriceTitleTv = null;
    target.tradeActionArea = null;
    target.actionBuy = null;
    target.actionSell = null;
    target.actionWarning = null;
    // From here the candle chart section is cleared: the chart view, the interval and more
    // selectors, and the chart containers.
    target.kLineChartView=null;
    target.candleTime1d=null;
    target.candleTime15m=null;
    target.candleTime1h=null;
    target.candleTime4h=null;
    target.candleTimeMoreLayout=null;
    target.candleTimeMoreTextLayout=null;
    target.candleTimeMore = null;
    target.candleTimeIndex = null;
    target.candleChartTime = null;
    target.candleChart = null;
    target.fullScreen = null;
    target.progressBar = null;
    target.viewPop = null;

      target.mainLogo = null;
      target.subLogo = null;

    target.shareIv = null;
    target.rootView =null;
    target.candleLayout=null;
    target.candleDepthTv=null;
    target.candleThemeIv=null;

    target.kLineChartLayout=null;
    target.indexMATv = null;
    target.indexEMATv = null;
    target.indexBOLLTv = null;
    target.indexMACDTv = null;
    target.indexKDJTv = null;
    target.indexRSITv = null;

    target.depthTitleView=null;

    // The container is cleared last, just as it is the last lookup in the constructor.
    target.switchAssetDetailRl = null;


  }
}
