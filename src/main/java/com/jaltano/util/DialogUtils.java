/*
 * Builds and shows CommonDialog popups from layout resources. Each method configures a
 * CommonDialog.Builder and calls build(), then looks up TextViews inside the dialog's custom view
 * and fills them before show(). The three tips variants share the view_tips layout and call
 * setCancelVisible(false). showCustomDialog uses a layout with a container into which the caller's
 * view is inserted.
 */
package com.jaltano.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltano.activity.BaseActivity;
import com.jaltano.dialog.CommonDialog;

import one.big.R;

public class DialogUtils {

    /**
     * Shows a single-button tips dialog whose confirm label is the str_i_know string resource; cl
     * runs on confirm.
     */
    public static void showTipsDialog(Activity context, String title, String message, View.OnClickListener cl) {
        CommonDialog commonDialog = new CommonDialog.Builder(context).setCustomViewRes(R.layout.view_tips).setConfirmButton(context
                .getString(R.string.str_i_know), cl).build();
        commonDialog.setCancelVisible(false);
        TextView titleView = (TextView) commonDialog.getCustomView().findViewById(R.id.title);
        TextView messageView = (TextView) commonDialog.getCustomView().findViewById(R.id.message);
        messageView.setText(message);
        titleView.setText(title);
        commonDialog.show();
    }

    /**
     * Same as showTipsDialog but with a caller-supplied confirm label.
     */
    public static void showTipsDialogWithButton(Activity context, String title, String message, String btnText, View.OnClickListener cl) {
        CommonDialog commonDialog = new CommonDialog.Builder(context).setCustomViewRes(R.layout
                .view_tips).setConfirmButton(btnText, cl).build();
        commonDialog.setCancelVisible(false);
        TextView titleView = (TextView) commonDialog.getCustomView().findViewById(R.id.title);
        TextView messageView = (TextView) commonDialog.getCustomView().findViewById(R
                .id.message);
        messageView.setText(message);
        titleView.setText(title);
        commonDialog.show();
    }


    /**
     * Registers both confirm and cancel handlers on the builder, then sets the title and message
     * the same way as the other tips dialogs.
     */
    public static void showTipsDialogWithCancel(BaseActivity context, String title, String
            message, String btnText, View.OnClickListener cl, String cancelBtnText,
                                                View.OnClickListener cancelCl) {
        CommonDialog commonDialog = new CommonDialog.Builder(context).setCustomViewRes(R.layout
                .view_tips).setConfirmButton(btnText, cl).setCancelButton(cancelBtnText, cancelCl)
                .build();
        commonDialog.setCancelVisible(false);
        TextView titleView = (TextView) commonDialog.getCustomView().findViewById(R.id.title);
        TextView messageView = (TextView) commonDialog.getCustomView().findViewById(R.id.message);
        messageView.setText(message);
        titleView.setText(title);
        commonDialog.show();
    }

    public static void showCustomDialog(BaseActivity context, String title, View customView, String btnText, View.OnClickListener cl, String cancelBtnText, View.OnClickListener cancelCl) {

        CommonDialog commonDialog = new CommonDialog.Builder(context)
                .setCustomViewRes(R.layout.view_tips_custom_content)
                .setConfirmButton(btnText, cl)
                .setCancelButton(cancelBtnText, cancelCl)
                .build();

        TextView tv = commonDialog.getCustomView().findViewById(R.id.title);
        tv.setText(title);

        // The title view is hidden when the title is null or empty.
        if (TextUtils.isEmpty(title)){
            tv.setVisibility(View.GONE);
        }

        ViewGroup llContainer = commonDialog.getCustomView().findViewById(R.id.customContainer);
        // customView must not already have a parent, since ViewGroup.addView throws
        // IllegalStateException for a view attached elsewhere.
        llContainer.addView(customView);

        commonDialog.show();

        // The cancel button is shown only when cancelBtnText is non-empty; this is applied after
        // show().
        commonDialog.setCancelVisible(!TextUtils.isEmpty(cancelBtnText));
    }

}
