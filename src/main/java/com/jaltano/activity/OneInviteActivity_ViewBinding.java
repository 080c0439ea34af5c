/*
 * Binds the five views of the invite screen by id into the activity's fields and clears them again
 * on unbind. Each lookup fails when the view is missing or is of another type, and the error names
 * the field. Only one unbind is allowed, because the target reference is cleared first and a
 * second call then throws.
 */
package com.jaltano.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class OneInviteActivity_ViewBinding implements Unbinder {
    private OneInviteActivity target;

    public OneInviteActivity_ViewBinding(OneInviteActivity target, View source) {
        this.target = target;

        target.wbContainerMain = Utils.findRequiredViewAsType(source, R.id.wb_container_main, "field 'wbContainerMain'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.myProgressBar, "field 'progressBar'", ProgressBar.class);
        target.close = Utils.findRequiredViewAsType(source, R.id.close, "field 'close'", ImageView.class);
        target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
        target.titleText = Utils.findRequiredViewAsType(source, R.id.titleText, "field 'titleText'", TextView.class);
    }

    @Override
    public void unbind() {
        OneInviteActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.wbContainerMain = null;
        target.progressBar = null;
        target.close = null;
        target.back = null;
        target.titleText = null;
    }
}
