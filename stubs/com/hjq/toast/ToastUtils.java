/*
 * Stand-in for hjq ToastUtils (com.hjq.toast, JitPack only), which no registry serves:
 * shows a platform Toast built from the current IToastStyle, on the main thread.
 */
package com.hjq.toast;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.config.IToastStyle;

public final class ToastUtils {

    private static Application sApplication;
    private static IToastStyle<?> sStyle;
    private static Toast sToast;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void init(Application application) {
        init(application, null);
    }

    public static void init(Application application, IToastStyle<?> style) {
        sApplication = application;
        sStyle = style != null ? style : new BlackToastStyle();
    }

    public static boolean isInit() {
        return sApplication != null;
    }

    public static void setStyle(IToastStyle<?> style) {
        sStyle = style != null ? style : new BlackToastStyle();
    }

    public static IToastStyle<?> getStyle() {
        return sStyle;
    }

    public static void show(int id) {
        checkInit();
        CharSequence text;
        try {
            text = sApplication.getResources().getText(id);
        } catch (Exception e) {
            text = String.valueOf(id);
        }
        show(text);
    }

    public static void show(Object object) {
        show(object != null ? object.toString() : "null");
    }

    public static void show(final CharSequence text) {
        checkInit();
        if (text == null || text.length() == 0) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text);
        } else {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    showNow(text);
                }
            });
        }
    }

    public static void cancel() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    private static void showNow(CharSequence text) {
        cancel();
        IToastStyle<?> style = sStyle != null ? sStyle : new BlackToastStyle();
        View view = style.createView(sApplication);
        TextView messageView = findMessageView(view);
        if (messageView != null) {
            messageView.setText(text);
        }
        Toast toast = new Toast(sApplication);
        toast.setView(view);
        toast.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(style.getGravity(), style.getXOffset(), style.getYOffset());
        toast.setMargin(style.getHorizontalMargin(), style.getVerticalMargin());
        sToast = toast;
        toast.show();
    }

    /**
     * The view itself when it is a TextView, else the view with id android:id/message, else the
     * first TextView inside it.
     */
    private static TextView findMessageView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        View found = view.findViewById(android.R.id.message);
        if (found instanceof TextView) {
            return (TextView) found;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = findMessageView(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private static void checkInit() {
        if (sApplication == null) {
            throw new IllegalStateException("ToastUtils has not been initialized");
        }
    }

    /** The library's default look: white text on a dark rounded box. */
    static final class BlackToastStyle implements IToastStyle<TextView> {
        @Override
        public TextView createView(Context context) {
            TextView textView = new TextView(context);
            textView.setId(android.R.id.message);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            textView.setPadding(pad * 2, pad, pad * 2, pad);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xB3000000);
            background.setCornerRadius(pad);
            textView.setBackground(background);
            return textView;
        }
    }
}
