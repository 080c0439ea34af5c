/*
 * Connects the activity's unsubscribe view to its click handler, and unbind removes that link
 * again.
 */
package com.jaltano.test;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public final class WebSocketTestActivity_ViewBinding implements Unbinder {
    private WebSocketTestActivity target;

    private View unsubscribe6View;

    public WebSocketTestActivity_ViewBinding(final WebSocketTestActivity target, View source) {
        this.target = target;


        // Throws if the layout has no view with this id. The quoted text names the bound method in
        // that error.
        View view = Utils.findRequiredView(source, R.id.vUnsubscribe6, "method 'onClickUnsubscribe6'");
        unsubscribe6View = view;
        // The debouncing listener drops a click that arrives while an earlier one is still being
        // handled. The instrumentation calls bracket the handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p_ClickTarget) {
                NBSActionInstrumentation.onClickEventEnter(p_ClickTarget, this);
                target.onClickUnsubscribe6();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public void unbind() {
        WebSocketTestActivity target = this.target;
        // A second unbind fails at once instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // Removing the listener drops the anonymous listener's hold on the target activity.
        unsubscribe6View.setOnClickListener(null);
        unsubscribe6View = null;
    }
}
