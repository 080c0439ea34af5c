package cn.welvarex.liveness.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title, message and two buttons: the positive one ("Exit") and the negative one ("Retry").
 * Built in code, so it needs no layout; it wraps a plain Dialog.
 */
public class ConfirmDialog {
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView positiveButton;
    private final TextView negativeButton;

    public ConfirmDialog(Context context) {
        dialog = new Dialog(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(Color.BLACK);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, pad / 2, 0, pad);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        negativeButton = new TextView(context);
        negativeButton.setText("Retry");
        negativeButton.setPadding(pad, pad / 2, pad, pad / 2);
        negativeButton.setTextColor(Color.rgb(0x3D, 0x7E, 0xFF));
        positiveButton = new TextView(context);
        positiveButton.setText("Exit");
        positiveButton.setPadding(pad, pad / 2, pad, pad / 2);
        positiveButton.setTextColor(Color.rgb(0x3D, 0x7E, 0xFF));
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.setCancelable(false);
    }

    /** Returns this dialog, ready for the listeners (builder style). */
    public ConfirmDialog create() {
        return this;
    }

    public ConfirmDialog setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
        return this;
    }

    public ConfirmDialog setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
