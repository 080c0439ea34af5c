/*
 * Binds ThemeScreenActivity's screenshot image and animation view from their ids in source, and
 * nulls both again in unbind(), which throws if the binding was already cleared.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class ThemeScreenActivity_ViewBinding implements Unbinder {
    private ThemeScreenActivity target;

    public ThemeScreenActivity_ViewBinding(ThemeScreenActivity target, View source) {
        this.target = target;

        target.mThemeScreenIma = Utils.findRequiredViewAsType(source, R.id.theme_screen_ima, "field 'mThemeScreenIma'", ImageView.class);
        target.mShowAnimation = Utils.findRequiredView(source, R.id.show_animation, "field 'mShowAnimation'");
    }

    @Override
    public void unbind() {
        ThemeScreenActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mThemeScreenIma = null;
        target.mShowAnimation = null;
    }
}
