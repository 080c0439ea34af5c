/*
 * Placeholder for empty or failed screens. It inflates view_empty into itself, starts hidden, and
 * becomes visible with an icon, a message and an optional retry button when showError or refresh
 * runs. showError lets ErrorToaster report the error and maps the returned code to one of two
 * icons with the retry button shown; refresh shows the icon and message stored earlier. A retry
 * click swaps the button label for a progress bar and calls the ResetLoadingListener, and the next
 * showState restores the button.
 */
package com.jaltano.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.jaltano.util.ErrorToaster;
import com.jaltano.util.UiUtilsKt;

import one.big.R;

public class EmptyView extends FrameLayout implements View.OnClickListener {

    private int iconId;
    private String message;
    private ResetLoadingListener buttonClickListener;
    @BindView(R.id.button_layout)
    FrameLayout buttonLayout;
    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.desc)
    TextView desc;
    @BindView(R.id.reset_loading)
    TextView resetLoading;
    @BindView(R.id.loading_progress)
    ProgressBar loadingProgress;

    public EmptyView(Context context) {
        super(context);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addView(inflate(getContext(), R.layout.view_empty, null));
        // Binding must follow addView so the annotated views already exist in the inflated tree.
        ButterKnife.bind(this);
        setVisibility(GONE);
    }

    public synchronized void showError(Throwable t, Activity activity) {
        ErrorToaster.ErrorResult error = ErrorToaster.showError(t, activity, null);
        showErrorInfo(error);
    }

    private void showErrorInfo(ErrorToaster.ErrorResult error) {
        // Only codes 500 and 202 change the view; any other code leaves it as it was, hidden or
        // shown.
        switch (error.code) {
            case 500:
                showState(R.drawable.ic_loading_error, error.message, true);
                break;

            case 202:
                showState(R.drawable.ic_connected_internernet, error.message, true);
                break;

            default:
                break;
        }
    }

    public synchronized void refresh() {
        // Shows the stored icon and message without the retry button; a zero icon id or a null
        // message keeps what is already displayed.
        showState(iconId, message, false);
    }

    private void showState(int resId, String desc, boolean showButton) {
        setVisibility(VISIBLE);
        if (desc != null) {
            this.desc.setText(desc);
        }

        // Ids that are not positive leave the current image in place.
        if (resId > 0) {
            this.icon.setImageDrawable(UiUtilsKt.getDrawableRes(resId));
        }

        this.buttonLayout.setVisibility(showButton ? VISIBLE : GONE);
        // Re-enables the button and restores its label, undoing the loading state set in onClick.
        this.buttonLayout.setEnabled(true);
        this.resetLoading.setVisibility(VISIBLE);
        this.loadingProgress.setVisibility(GONE);

        // The click handler is attached only if a listener was set before this call.
        if (this.buttonClickListener != null) {
            buttonLayout.setOnClickListener(this);
        }
    }

    public void setIconId(int resId) {
        this.iconId = resId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonClickListener(ResetLoadingListener listener) {
        this.buttonClickListener = listener;
    }

    /**
     * 模拟点击Retry 按钮操作
     */
    public void performRetry() {
        // Runs the attached click handler directly. Nothing happens if showState has not yet
        // attached one.
        buttonLayout.callOnClick();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.button_layout:
                // The button stays disabled while loading, so repeated taps cannot call the
                // listener again before the next showState.
                buttonLayout.setEnabled(false);
                resetLoading.setVisibility(INVISIBLE);
                loadingProgress.setVisibility(VISIBLE);
                buttonClickListener.resetLoading();
                break;

            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public interface ResetLoadingListener {

        void resetLoading();
    }

    /**
     * Creates the view from an Activity and only forwards setters to it; the built view is not
     * added to any parent.
     */
    public static class Builder {

        private EmptyView emptyView;

        public Builder(Activity activity) {
            emptyView = new EmptyView(activity);
        }

        public Builder setButtonClickListener(ResetLoadingListener listener) {
            emptyView.setButtonClickListener(listener);
            return this;
        }

        public Builder setIconId(int resId) {
            emptyView.setIconId(resId);
            return this;
        }

        public Builder setMessage(String s) {
            emptyView.setMessage(s);
            return this;
        }

        public EmptyView build() {
            return emptyView;
        }
    }

}
