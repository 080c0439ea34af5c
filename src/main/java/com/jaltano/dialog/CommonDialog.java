/*
 * A configurable confirm/cancel dialog with an optional custom content view, built through
 * CommonDialog.Builder. The builder only stores text, listeners and flags in the dialog's fields.
 * onCreate runs when the dialog is first shown: it binds the views, applies the window size and
 * backgrounds, and decides from those fields which buttons, divider and action row are visible.
 * Settings changed after the dialog has been created are therefore not applied to its views.
 */
package com.jaltano.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.app.AppTheme;
import com.jaltano.util.AppUtils;
import com.jaltano.view.MaxHeightScrollView;

import one.big.R;

public class CommonDialog extends Dialog {
  @BindView(R.id.root)
  ViewGroup root;
  
  @BindView(R.id.container)
  MaxHeightScrollView container;
  
  @BindView(R.id.action_container)
  View actionContainer;
  
  @BindView(R.id.cancel)
  TextView cancelTv;
  
  @BindView(R.id.ok)
  TextView okTv;
  
  @BindView(R.id.divider)
  View divider;
  
  private View customView = null;
  
  private View.OnClickListener cancelListener = null;
  
  private View.OnClickListener confirmListener = null;
  
  private String cancelText = "";
  
  private String confirmText = "";
  
  private boolean cancelable = true;
  
  /**
   * When true, either button dismisses the dialog after its listener has run.
   */
  private boolean dismissOnClick = true;
  
  /**
   * Package-private, so code outside this package makes dialogs through Builder.
   */
  CommonDialog(Context context) { super(context, R.style.PXNFormDialogTheme); }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_common_dialog);
    ButterKnife.bind(this);
    // The single cancelable flag feeds only touch-outside cancelling; the dialog's back-key cancel
    // setting is not changed here.
    setCanceledOnTouchOutside(this.cancelable);
    // Full screen width, with the height fitted to the content.
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(layoutParams);
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    gradientDrawable.setColor(Color.WHITE);
    // A white card with 4dp corners is drawn behind the whole layout.
    gradientDrawable.setCornerRadius(AppUtils.dpToPx(getContext(), 4.0F));
    this.root.setBackground(gradientDrawable);
    if (this.customView != null)
      this.container.addView(this.customView); 
    RippleDrawable cancelBackground = (RippleDrawable)getContext().getDrawable(R.drawable.bg_common_cancel_btn);
    this.cancelTv.setBackground(cancelBackground);
    RippleDrawable confirmBackground;
    // The theme is read at creation time, so a later theme switch does not restyle a dialog that
    // is already created.
    if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
      confirmBackground = (RippleDrawable)getContext().getDrawable(R.drawable.bg_common_confirm_btn_light);
    } else {
      confirmBackground = (RippleDrawable)getContext().getDrawable(R.drawable.bg_common_confirm_btn);
    } 
    this.okTv.setBackground(confirmBackground);
    this.cancelTv.setText(this.cancelText);
    this.okTv.setText(this.confirmText);
    // The divider starts hidden and is shown further down only when both buttons end up visible.
    this.divider.setVisibility(View.GONE);
    // A button is hidden only when it has neither text nor listener. The builder setters replace
    // empty text with a default label, so any button set through them is shown even with a null
    // listener. With a null listener, a click only dismisses, and only when dismissOnClick is
    // true.
    if (TextUtils.isEmpty(this.cancelText) && this.cancelListener == null) {
      this.cancelTv.setVisibility(View.GONE);
    } else {
      this.cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The instrumentation enter and exit calls bracket both the listener and the
              // dismiss.
              NBSActionInstrumentation.onClickEventEnter(view, this);
              if (CommonDialog.this.cancelListener != null) {
                CommonDialog.this.cancelListener.onClick(view);
              }
              if (CommonDialog.this.dismissOnClick) {
                CommonDialog.this.dismiss();
              }
              NBSActionInstrumentation.onClickEventExit();
            }
          });
      this.cancelTv.setVisibility(View.VISIBLE);
    } 
    if (TextUtils.isEmpty(this.confirmText) && this.confirmListener == null) {
      this.okTv.setVisibility(View.GONE);
    } else {
      this.okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              NBSActionInstrumentation.onClickEventEnter(view, this);
              if (CommonDialog.this.confirmListener != null) {
                CommonDialog.this.confirmListener.onClick(view);
              }
              if (CommonDialog.this.dismissOnClick) {
                CommonDialog.this.dismiss();
              }
              NBSActionInstrumentation.onClickEventExit();
            }
          });
      this.okTv.setVisibility(View.VISIBLE);
    } 
    // Example: with only confirm set, one button shows and no divider; with neither set, the whole
    // action row is hidden.
    if (this.okTv.getVisibility() == View.VISIBLE && this.cancelTv.getVisibility() == View.VISIBLE) {
      this.divider.setVisibility(View.VISIBLE);
    } else if (this.okTv.getVisibility() == View.GONE && this.cancelTv.getVisibility() == View.GONE) {
      this.actionContainer.setVisibility(View.GONE);
    } 
  }
  
  public View getCustomView() { return this.customView; }
  
  /**
   * Does nothing before onCreate has bound the views. The divider copies the cancel button's
   * visibility, so hiding cancel also hides the divider.
   */
  public void setCancelVisible(boolean visible) {
    if (this.cancelTv != null) {
      this.cancelTv.setVisibility(visible ? View.VISIBLE : View.GONE);
      this.divider.setVisibility(this.cancelTv.getVisibility());
    } 
  }
  
  public static class Builder {
    private Activity activity = null;
    
    /**
     * Created up front; every setter writes straight into it, and build returns this same instance
     * on every call.
     */
    private CommonDialog dialog = null;
    
    public Builder(Activity activity) {
      this.activity = activity;
      this.dialog = new CommonDialog(activity);
    }
    
    public Builder setCustomView(View view) {
      this.dialog.customView = view;
      return this;
    }
    
    public Builder setCustomViewRes(int layoutRes) {
      // Inflated with no parent; it is attached only when onCreate adds it to the scrolling
      // container.
      View view = LayoutInflater.from(this.activity).inflate(layoutRes, null);
      return setCustomView(view);
    }
    
    public Builder setCancelButton(String text, View.OnClickListener listener) {
      // Null or empty text falls back to the localized default cancel label.
      if (TextUtils.isEmpty(text)) {
        text = this.activity.getString(R.string.str_cancel);
      }
      this.dialog.cancelText = text;
      this.dialog.cancelListener = listener;
      return this;
    }
    
    public Builder setCancelButtonRes(int textRes, View.OnClickListener listener) {
      String text = this.activity.getString(textRes);
      return setCancelButton(text, listener);
    }
    
    public Builder setConfirmButton(String text, View.OnClickListener listener) {
      if (TextUtils.isEmpty(text)) {
        text = this.activity.getString(R.string.str_confirm);
      }
      this.dialog.confirmText = text;
      this.dialog.confirmListener = listener;
      return this;
    }
    
    public Builder setConfirmButtonRes(int textRes, View.OnClickListener listener) {
      String text = this.activity.getString(textRes);
      return setConfirmButton(text, listener);
    }
    
    /**
     * Writes the same field as setCanceledOnTouchOutside, so the last call of either one wins.
     */
    public Builder setCancelable(boolean cancelable) {
      this.dialog.cancelable = cancelable;
      return this;
    }
    
    /** Same setting as setCancelable: whether a touch outside the dialog dismisses it. */
    public Builder setCanceledOnTouchOutside(boolean cancel) {
      this.dialog.cancelable = cancel;
      return this;
    }
    
    public Builder setDismissOnClick(boolean dismissOnClick) {
      this.dialog.dismissOnClick = dismissOnClick;
      return this;
    }
    
    public CommonDialog build() { return this.dialog; }
  }
}
