/*
 * A WebView that, on API levels 21 and 22 only, is built from a configuration context made from an
 * empty Configuration, and that forwards each scroll change to an optional callback.
 */
package com.jaltano.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    private ScrollChangedCallback scrollCallback;
    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(fixConfigContext(context), attrs);
    }

    private static Context fixConfigContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        } else {
            return context;
        }
    }

    public void setScrollChangedCallback(ScrollChangedCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The field is read once into a local, so the null check and the call use the same
        // callback.
        ScrollChangedCallback scrollCallback = this.scrollCallback;
        if (scrollCallback != null) {
            scrollCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Receives the new and previous horizontal and vertical scroll positions, after the WebView
     * itself has handled the change.
     */
    public interface ScrollChangedCallback {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
