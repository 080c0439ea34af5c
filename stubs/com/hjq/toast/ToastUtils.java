// Stand-in for hjq ToastUtils 9.x (com.hjq.toast), which no registry serves (JitPack only): shows
// a text toast with the current style's view, gravity and offsets, on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.config.IToastStyle;

public final class ToastUtils {
    private static Application application;
    private static IToastStyle<?> style;
    private static Toast current;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setStyle(IToastStyle<?> toastStyle) {
        style = toastStyle;
    }

    public static void show(CharSequence text) {
        if (application == null || text == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text);
        } else {
            MAIN.post(() -> showNow(text));
        }
    }

    private static void showNow(CharSequence text) {
        if (current != null) {
            current.cancel();
        }
        Toast toast;
        if (style != null) {
            View view = style.createView(application);
            TextView message = findTextView(view);
            if (message != null) {
                message.setText(text);
            }
            toast = new Toast(application);
            toast.setView(view);
            toast.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(style.getGravity(), style.getXOffset(), style.getYOffset());
            toast.setMargin(style.getHorizontalMargin(), style.getVerticalMargin());
        } else {
            toast = Toast.makeText(application, text, Toast.LENGTH_SHORT);
        }
        current = toast;
        toast.show();
    }

    /** The message view: the view itself, or the first TextView inside it. */
    private static TextView findTextView(View view) {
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
                TextView child = findTextView(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
