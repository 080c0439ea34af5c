/*
 * A small loading dialog that shows an optional message on a themed, rounded background. The
 * message is fixed at construction and defaults to the localized loading text. onCreate applies it
 * when the dialog is first shown.
 */
package com.jaltano.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jaltano.util.AppUtils;

import one.big.R;

public class LoadingDialog extends Dialog {
  @BindView(R.id.root)
  View root;
  
  @BindView(R.id.title)
  TextView title;
  
  private String message = "";
  
  public LoadingDialog(Context context) { this(context, context.getString(R.string.str_loading)); }
  
  public LoadingDialog(Context context, String message) {
    super(context, R.style.LoadingDialogTheme);
    this.message = message;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_loading_dialog);
    ButterKnife.bind(this);
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    // The window shrinks to the content size in both directions.
    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);
    this.title.setText(this.message);
    // A null or empty message hides the title view, so only the rest of the layout is shown.
    if (!TextUtils.isEmpty(this.message)) {
      this.title.setVisibility(View.VISIBLE);
    } else {
      this.title.setVisibility(View.GONE);
    } 
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    // The background colour comes from the current theme's b1_loading_bg attribute, with 4dp
    // corners.
    gradientDrawable.setColor(AppUtils.resolveThemeColor(getContext(), R.attr.b1_loading_bg));
    gradientDrawable.setCornerRadius(AppUtils.dpToPx(getContext(), 4.0F));
    this.root.setBackground(gradientDrawable);
  }
}
