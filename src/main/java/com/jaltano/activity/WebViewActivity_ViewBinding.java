/*
 * Connects WebViewActivity's view fields to the views in its layout through ButterKnife: the
 * constructor looks up each id under source and assigns it, and unbind later nulls the same
 * fields.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.view.LollipopFixedWebView;

import one.big.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or, for the typed calls, if the view is
    // of another class; the message names the field.
    target.wbContainerMain = Utils.findRequiredViewAsType(source, R.id.wb_container_main, "field 'wbContainerMain'", LollipopFixedWebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'progressBar'", ProgressBar.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.titleText, "field 'titleText'", TextView.class);
    target.close = Utils.findRequiredViewAsType(source, R.id.close, "field 'close'", ImageView.class);
    target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
    // These three are assigned as plain Views with no cast; wbLayoutContainer comes from the
    // webView_box id.
    target.shareLayout = Utils.findRequiredView(source, R.id.shareLayout, "field 'shareLayout'");
    target.topBackgroundView = Utils.findRequiredView(source, R.id.topBackgroundView, "field 'topBackgroundView'");
    target.wbLayoutContainer = Utils.findRequiredView(source, R.id.webView_box, "field 'wbLayoutContainer'");
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // A second unbind throws, because target is cleared first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wbContainerMain = null;
    target.progressBar = null;
    target.titleText = null;
    target.close = null;
    target.back = null;
    target.shareLayout = null;
    target.topBackgroundView = null;
    target.wbLayoutContainer = null;
  }
}
