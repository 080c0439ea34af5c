package com.jaltano.view.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A one-line message banner shown at the top of a window's content for a short or long time.
 * {@code make(view, text, duration, color)}: duration 0 is short, 1 long, -2 until dismissed;
 * color is the text colour on the dark banner, except 0, which gives the alert (red) banner.
 * Only one banner shows at a time; a new one replaces the old.
 */
public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    public static final int DISMISS_EVENT_SWIPE = 0;
    public static final int DISMISS_EVENT_ACTION = 1;
    public static final int DISMISS_EVENT_TIMEOUT = 2;
    public static final int DISMISS_EVENT_MANUAL = 3;
    public static final int DISMISS_EVENT_CONSECUTIVE = 4;

    private static final long SHORT_DURATION_MS = 2000L;
    private static final long LONG_DURATION_MS = 3500L;
    private static final int NORMAL_BACKGROUND = 0xE6263238;
    private static final int ALERT_BACKGROUND = 0xF0FF6262;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static WeakReference<Snackbar> current = new WeakReference<>(null);

    /** Told when the banner shows and when it goes (with the DISMISS_EVENT_* reason). */
    public abstract static class SnackbarCallback {
        public void onShown(Snackbar snackbar) {
        }

        public void onDismissed(Snackbar snackbar, int event) {
        }

        /** Called with onDismissed, for the same event. */
        public void onEvent(Snackbar snackbar, int event) {
        }
    }

    private final ViewGroup parent;
    private final TextView view;
    private final int duration;
    private final List<SnackbarCallback> callbacks = new ArrayList<>();
    private boolean shown;
    private boolean dismissed;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dispatchDismiss(DISMISS_EVENT_TIMEOUT);
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration, int color) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(color == 0 ? Color.WHITE : color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(context, 16);
        view.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color == 0 ? ALERT_BACKGROUND : NORMAL_BACKGROUND);
        background.setCornerRadius(dp(context, 4));
        view.setBackground(background);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchDismiss(DISMISS_EVENT_SWIPE);
            }
        });
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /** The content frame of the view's window (or the nearest FrameLayout above the view). */
    private static ViewGroup findSuitableParent(View view) {
        View content = view.getRootView().findViewById(android.R.id.content);
        if (content instanceof ViewGroup) {
            return (ViewGroup) content;
        }
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof FrameLayout) {
                fallback = (ViewGroup) v;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (fallback == null && view instanceof ViewGroup) {
            fallback = (ViewGroup) view;
        }
        return fallback;
    }

    public static Snackbar make(View view, CharSequence text, int duration, int color) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration, color);
    }

    public Snackbar setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public Snackbar setCallback(SnackbarCallback callback) {
        callbacks.clear();
        if (callback != null) {
            callbacks.add(callback);
        }
        return this;
    }

    public Snackbar addCallback(SnackbarCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        return this;
    }

    public View getView() {
        return view;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isShown() {
        return shown && !dismissed;
    }

    public void show() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    private void showNow() {
        if (shown || dismissed) {
            return;
        }
        Snackbar previous = current.get();
        if (previous != null && previous != this) {
            previous.dispatchDismiss(DISMISS_EVENT_CONSECUTIVE);
        }
        current = new WeakReference<>(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        int margin = dp(parent.getContext(), 8);
        params.setMargins(margin, margin, margin, margin);
        parent.addView(view, params);
        shown = true;
        for (SnackbarCallback callback : new ArrayList<>(callbacks)) {
            callback.onShown(this);
        }
        if (duration != LENGTH_INDEFINITE) {
            HANDLER.postDelayed(timeout, duration == LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS);
        }
    }

    public void dismiss() {
        dispatchDismiss(DISMISS_EVENT_MANUAL);
    }

    private void dispatchDismiss(int event) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        HANDLER.removeCallbacks(timeout);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (current.get() == this) {
            current = new WeakReference<>(null);
        }
        if (!shown) {
            return;
        }
        for (SnackbarCallback callback : new ArrayList<>(callbacks)) {
            callback.onDismissed(this, event);
            callback.onEvent(this, event);
        }
    }
}
