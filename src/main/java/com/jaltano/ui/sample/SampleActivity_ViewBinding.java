/*
 * Binds two login buttons to their click handlers on the activity, and unbind detaches both
 * handlers.
 */
package com.jaltano.ui.sample;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public final class SampleActivity_ViewBinding implements Unbinder {
    private SampleActivity target;

    private View loginView;

    private View login2View;

    public SampleActivity_ViewBinding(final SampleActivity target, View source) {
        this.target = target;


        // Each lookup throws if the id is missing from the layout. The quoted text names the
        // handler in that error.
        View view = Utils.findRequiredView(source, R.id.btn_login, "method 'onClickLogin'");
        loginView = view;
        // The debouncing listener drops a click that arrives while an earlier one is still being
        // handled. The instrumentation calls bracket the handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p_ClickTarget) {
                NBSActionInstrumentation.onClickEventEnter(p_ClickTarget, this);
                target.onClickLogin();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The same local variable is reused for the second button; the field keeps each view for
        // unbind.
        view = Utils.findRequiredView(source, R.id.btn_login2, "method 'onClickLogin2'");
        login2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p_ClickTarget) {
                NBSActionInstrumentation.onClickEventEnter(p_ClickTarget, this);
                target.onClickLogin2();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public void unbind() {
        SampleActivity target = this.target;
        // Clearing the target first makes any later unbind throw, so bindings are cleared only
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // Both listeners capture the target, so each must be detached to release the activity.
        loginView.setOnClickListener(null);
        loginView = null;
        login2View.setOnClickListener(null);
        login2View = null;
    }
}
