/*
 * Wires the price-warning activity's views to its fields and click handlers when constructed, and
 * undoes that wiring in unbind. The constructor looks up each view in source by id and stores it
 * in the matching target field. For clickable views it also keeps its own reference, so unbind can
 * later remove the listener. Every click listener forwards to the single target.onClick(View),
 * which tells the views apart by id. unbind may run only once: a second call throws because target
 * has already been cleared.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.danielstudio.lib.ditto.DittoFrameLayout;
import com.danielstudio.lib.ditto.DittoLinearLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public class MarketTradePriceWarningActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. It is null after unbind, which is how a repeated unbind
   * is detected.
   */
  private MarketTradePriceWarningActivity target;

  /**
   * Views kept only so unbind can detach their click listeners; each is set in the constructor
   * next to its listener.
   */
  private View viewPriceRise;

  private View viewPriceDown;

  private View viewSwitchButton;

  private View viewAddRl;

  private View viewIvBack;

  private View viewRlMark;

  private View viewTvMyWarning;

  public MarketTradePriceWarningActivity_ViewBinding(final MarketTradePriceWarningActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the quoted field if the id is missing from
    // source or the view has another type. A layout change therefore fails at bind time rather
    // than as a null later.
    target.mTvMarketName = Utils.findRequiredViewAsType(source, R.id.tv_market_name, "field 'mTvMarketName'", TextView.class);
    target.mTv24hvolPrice = Utils.findRequiredViewAsType(source, R.id.tv_24hvol_price, "field 'mTv24hvolPrice'", TextView.class);
    target.mTvMarketPrice = Utils.findRequiredViewAsType(source, R.id.tv_market_price, "field 'mTvMarketPrice'", TextView.class);
    target.mTvMarketCny = Utils.findRequiredViewAsType(source, R.id.tv_market_cny, "field 'mTvMarketCny'", TextView.class);
    target.mTvChangePercent = Utils.findRequiredViewAsType(source, R.id.tv_change_percent, "field 'mTvChangePercent'", TextView.class);
    // Clickable views are first found as plain Views so the same reference can both be cast into
    // the field and receive the listener. The quoted text names both the field and onClick for the
    // failure message.
    view = Utils.findRequiredView(source, R.id.price_rise, "field 'mPriceRise' and method 'onClick'");
    target.mPriceRise = Utils.castView(view, R.id.price_rise, "field 'mPriceRise'", TextView.class);
    viewPriceRise = view;
    // The debouncing listener drops a second click that arrives before the main thread has
    // re-enabled clicks, so a double tap calls onClick once. The instrumentation enter and exit
    // calls bracket the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    view = Utils.findRequiredView(source, R.id.price_down, "field 'mPriceDown' and method 'onClick'");
    target.mPriceDown = Utils.castView(view, R.id.price_down, "field 'mPriceDown'", TextView.class);
    viewPriceDown = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    target.mPriceInput = Utils.findRequiredViewAsType(source, R.id.price_input, "field 'mPriceInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.switchButton, "field 'mSwitchButton' and method 'onClick'");
    target.mSwitchButton = Utils.castView(view, R.id.switchButton, "field 'mSwitchButton'", Switch.class);
    viewSwitchButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    target.mRemindRl = Utils.findRequiredViewAsType(source, R.id.remind_rl, "field 'mRemindRl'", DittoLinearLayout.class);
    view = Utils.findRequiredView(source, R.id.add_rl, "field 'mAddRl' and method 'onClick'");
    target.mAddRl = Utils.castView(view, R.id.add_rl, "field 'mAddRl'", DittoFrameLayout.class);
    viewAddRl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    target.mLlContain = Utils.findRequiredViewAsType(source, R.id.ll_contain, "field 'mLlContain'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'mIvBack' and method 'onClick'");
    target.mIvBack = Utils.castView(view, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    viewIvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_mark, "field 'rlMark' and method 'onClick'");
    // rl_mark is cast to ImageView, so the layout must hold an ImageView under that id or binding
    // throws.
    target.rlMark = Utils.castView(view, R.id.rl_mark, "field 'rlMark'", ImageView.class);
    viewRlMark = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    // tv_my_warning gets a listener but no field, so the activity reaches it only through the View
    // passed to onClick.
    view = Utils.findRequiredView(source, R.id.tv_my_warning, "method 'onClick'");
    viewTvMyWarning = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        target.onClick(v);
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  @Override
  public void unbind() {
    MarketTradePriceWarningActivity target = this.target;
    // The check comes before anything is nulled, so a second unbind throws and leaves state
    // unchanged.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvMarketName = null;
    target.mTv24hvolPrice = null;
    target.mTvMarketPrice = null;
    target.mTvMarketCny = null;
    target.mTvChangePercent = null;
    target.mPriceRise = null;
    target.mPriceDown = null;
    target.mPriceInput = null;
    target.mSwitchButton = null;
    target.mRemindRl = null;
    target.mAddRl = null;
    target.mLlContain = null;
    target.mIvBack = null;
    target.rlMark = null;

    // Listeners are removed so the views no longer hold the anonymous listeners, which in turn
    // reference target.
    viewPriceRise.setOnClickListener(null);
    viewPriceRise = null;
    viewPriceDown.setOnClickListener(null);
    viewPriceDown = null;
    viewSwitchButton.setOnClickListener(null);
    viewSwitchButton = null;
    viewAddRl.setOnClickListener(null);
    viewAddRl = null;
    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
    viewRlMark.setOnClickListener(null);
    viewRlMark = null;
    viewTvMyWarning.setOnClickListener(null);
    viewTvMyWarning = null;
  }
}
