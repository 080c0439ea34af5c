/*
 * Connects a full-screen chart activity to the views of its layout. The constructor looks up each
 * view by resource id under the given root and stores it in one of the activity's fields. unbind
 * later drops those references. The two calls must run in that order, and unbind can run only
 * once, because it clears the stored target before it clears any views.
 */
package com.jaltano.kline;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.fujianlian.klinechart.KLineChartView;
import com.jaltano.view.DiyFontTextView;

import one.big.R;

/**
 * Binds one KLineChartFullScreenActivity instance: create it once the activity's layout exists,
 * and call unbind when the views should be released.
 */
public class KLineChartFullScreenActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled at the start of unbind, so a null value means unbind has
   * already run.
   */
  private KLineChartFullScreenActivity target;

  /**
   * Requires source to be a root that holds every listed id. A missing id, or a view that is not
   * of the requested class, stops construction with an IllegalStateException; the quoted field
   * text in each call only feeds that error message.
   */
  public KLineChartFullScreenActivity_ViewBinding(KLineChartFullScreenActivity target,
      View source) {
    // The target is stored before any lookup, so if a lookup fails partway, the fields assigned so
    // far stay set on the activity.
    this.target = target;

    // The market name is a plain TextView, but the other ticker values must be DiyFontTextView;
    // the layout has to keep those exact classes or the typed lookup throws.
    target.marketNameTv = Utils.findRequiredViewAsType(source, R.id.market_name, "field 'marketNameTv'", TextView.class);
    target.currentPriceTv = Utils.findRequiredViewAsType(source, R.id.current_price, "field 'currentPriceTv'", DiyFontTextView.class);
    target.changePercentTv = Utils.findRequiredViewAsType(source, R.id.change_percent, "field 'changePercentTv'", DiyFontTextView.class);
    target.legal = Utils.findRequiredViewAsType(source, R.id.legal, "field 'legal'", DiyFontTextView.class);
    target.highTv = Utils.findRequiredViewAsType(source, R.id.high, "field 'highTv'", DiyFontTextView.class);
    target.lowTv = Utils.findRequiredViewAsType(source, R.id.low, "field 'lowTv'", DiyFontTextView.class);
    target.vol24hTv = Utils.findRequiredViewAsType(source, R.id.vol, "field 'vol24hTv'", DiyFontTextView.class);

    target.ivCloseBtn = Utils.findRequiredViewAsType(source, R.id.iv_close_btn, "field 'ivCloseBtn'", ImageView.class);

    // The chart is looked up under fullkLineChartView, an id distinct from the kLineChartView id
    // used by the trade detail screen, and it is followed by the indicator label text views.
    target.kLineChartView = Utils.findRequiredViewAsType(source, R.id.fullkLineChartView, "field 'kLineChartView'", KLineChartView.class);
    target.maText = Utils.findRequiredViewAsType(source, R.id.maText, "field 'maText'", TextView.class);
    target.emaText = Utils.findRequiredViewAsType(source, R.id.emaText, "field 'emaText'", TextView.class);
    target.bollText = Utils.findRequiredViewAsType(source, R.id.bollText, "field 'bollText'", TextView.class);
    target.macdText = Utils.findRequiredViewAsType(source, R.id.macdText, "field 'macdText'", TextView.class);
    target.kdjText = Utils.findRequiredViewAsType(source, R.id.kdjText, "field 'kdjText'", TextView.class);
    target.rsiText = Utils.findRequiredViewAsType(source, R.id.rsiText, "field 'rsiText'", TextView.class);
    target.fenText = Utils.findRequiredViewAsType(source, R.id.fenText, "field 'fenText'", TextView.class);

    // Ten interval selectors, 1m through 1Mon, are bound one by one, so adding an interval means
    // adding its lookup here and its null assignment in unbind.
    target.candleTime1m = Utils.findRequiredViewAsType(source, R.id.candle_time_1m, "field 'candleTime1m'", TextView.class);
    target.candleTime5m = Utils.findRequiredViewAsType(source, R.id.candle_time_5m, "field 'candleTime5m'", TextView.class);
    target.candleTime15m = Utils.findRequiredViewAsType(source, R.id.candle_time_15m, "field 'candleTime15m'", TextView.class);
    target.candleTime30m = Utils.findRequiredViewAsType(source, R.id.candle_time_30m, "field 'candleTime30m'", TextView.class);
    target.candleTime1h = Utils.findRequiredViewAsType(source, R.id.candle_time_1h, "field 'candleTime1h'", TextView.class);
    target.candleTime4h = Utils.findRequiredViewAsType(source, R.id.candle_time_4h, "field 'candleTime4h'", TextView.class);
    target.candleTime12h = Utils.findRequiredViewAsType(source, R.id.candle_time_12h, "field 'candleTime12h'", TextView.class);
    target.candleTime1d = Utils.findRequiredViewAsType(source, R.id.candle_time_1d, "field 'candleTime1d'", TextView.class);
    target.candleTime1w = Utils.findRequiredViewAsType(source, R.id.candle_time_1w, "field 'candleTime1w'", TextView.class);

    target.candleTime1Mon = Utils.findRequiredViewAsType(source, R.id.candle_time_1mon, "field 'candleTime1Mon'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'progressBar'", ProgressBar.class);

    target.mainLogo = Utils.findRequiredViewAsType(source, R.id.mainLogo, "field 'mainLogo'", ImageView.class);
    target.subLogo = Utils.findRequiredViewAsType(source, R.id.subLogo, "field 'subLogo'", ImageView.class);

    // findRequiredView returns a plain View with no cast, so any widget class under this id is
    // accepted.
    target.indexText = Utils.findRequiredView(source, R.id.indexText, "field 'indexText'");
  }

  /**
   * Reads target into a local, nulls the member and then clears the fields through the local; a
   * second call finds null and throws instead of clearing twice.
   */
  @Override public void unbind() {
    KLineChartFullScreenActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Clears the same 30 fields the constructor assigned, so the activity no longer holds any of
    // these views.
    target.marketNameTv = null;
    target.currentPriceTv = null;
    target.changePercentTv = null;
    target.legal = null;
    target.highTv = null;
    target.lowTv = null;
    target.vol24hTv = null;
    target.ivCloseBtn = null;
    target.kLineChartView = null;
    target.maText = null;
    target.emaText = null;
    target.bollText = null;
    target.macdText = null;
    target.kdjText = null;
    target.rsiText = null;
    target.fenText = null;
    target.candleTime1m = null;
    target.candleTime5m = null;
    target.candleTime15m = null;
    target.candleTime30m = null;
    target.candleTime1h = null;
    target.candleTime4h = null;
    target.candleTime12h = null;
    target.candleTime1d = null;
    target.candleTime1w = null;
    target.candleTime1Mon = null;
    target.progressBar = null;
    target.mainLogo = null;
    target.subLogo = null;
    target.indexText = null;
  }
}
