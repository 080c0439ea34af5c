/*
 * A bottom-anchored dialog that collects an OTC PIN through a PwdEditText and hands it to a
 * listener once the entered length equals a count read from resources. onCreate gives the content
 * a theme-colored background with rounded top corners, binds the views, stretches the window to
 * full width at the bottom and hooks the field's text callback. onStart clears the field and
 * raises the keyboard after the view is attached. A full PIN, when a listener is set, is reported
 * and the dialog then hides the keyboard and dismisses itself. The close view also dismisses, and
 * tapping the digit container refocuses the field and reopens the keyboard.
 */
package com.jaltano.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.megvii.demo.utils.CommonUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.util.AppUtils;

import one.big.R;

public class OTCPinFormDialog extends Dialog implements View.OnClickListener{

    @BindView(R.id.ghost_edit_text)
    PwdEditText ghostEt;
    @BindView(R.id.close)
    View close;
    @BindView(R.id.pin_text_container)
    LinearLayout pinTextContainer;


    /**
     * May be null; then a full PIN is neither reported nor closes the dialog.
     */
    private PinCodeFilledListener listener;
    private int pinLength;
    /**
     * Created in the constructor; its queue is emptied on every text change and again in onStop.
     */
    private Handler handler;

    public OTCPinFormDialog(Context context, PinCodeFilledListener listener) {
        super(context, R.style.PXNFormDialogTheme);
        this.listener = listener;
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent so the root can get its own background before becoming the
        // content view.
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.view_otc_pin_dialog, null, false);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The fill color comes from the b1_background theme attribute, so it follows the current
        // theme.
        gradientDrawable.setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(getContext(), R.attr.b1_background)));
        // Sixteen dp in pixels; the radii array takes x,y pairs in top-left, top-right,
        // bottom-right, bottom-left order, so its first four values cover the two top corners.
        int cornerRadius = CommonUtils.dip2px(getContext(), 16.0F);
        // Only the top corners are rounded
        gradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        viewGroup.setBackground(gradientDrawable);
        setContentView(viewGroup);
        // Binding must follow setContentView because the views are found in the content just set;
        // before this, ghostEt, close and pinTextContainer are null.
        ButterKnife.bind(this);

        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        // Read only here, so the length check in the text callback is meaningful only after
        // onCreate has run.
        pinLength = getContext().getResources().getInteger(R.integer.otc_pin_text_count);

        close.setOnClickListener(this);
        pinTextContainer.setOnClickListener(this);

        // PwdEditText calls this on each change with its capped text, including the empty text set
        // in onStart.
        ghostEt.setOnTextChangeListener(new PwdEditText.TextChangeListener() {
            @Override
            public void onTextChange(String content) {
                handler.removeCallbacksAndMessages(null);
                // For example, with a count of 6 the sixth digit reports the code, and only after
                // the listener returns are the keyboard hidden and the dialog dismissed.
                if (content.length() == pinLength && listener != null) {
                    listener.onPinCodeFilled(content.toString());
                    hideAndDismiss();
                }
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Clearing on every start makes a reshown dialog begin empty; the resulting callback gets
        // an empty string.
        ghostEt.setText(null);
        // Posted so focus and the keyboard request run once the view's queue reaches them, after
        // the window is attached.
        ghostEt.post(() -> OTCPinFormDialog.this.showKeyboard());
    }

    private void showKeyboard() {
        ghostEt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(ghostEt, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    protected void onStop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The enter and exit calls bracket the switch for click instrumentation, so each click
        // must reach the exit call below; an early return would skip it.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.close: {
                hideAndDismiss();
                break;
            }
            case R.id.pin_text_container: {
                ghostEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(ghostEt, InputMethodManager.SHOW_FORCED);
                }
                break;
            }
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    public void hideAndDismiss() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // ghostEt is null if onCreate never ran; the keyboard is hidden by the field's window
        // token before the window goes away.
        if (imm != null && ghostEt != null) {
            imm.hideSoftInputFromWindow(ghostEt.getWindowToken(), 0);
        }
        dismiss();
    }

    public interface PinCodeFilledListener {
        void onPinCodeFilled(String otcPinCode);
    }
}
