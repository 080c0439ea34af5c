/*
 * Assigns TestActivity's four bound fields from their ids in source, each checked against its
 * expected view type, and sets them back to null in unbind().
 */
package com.jaltano.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltano.view.EditTextPlushView;
import com.jaltano.view.RecyclerViewBanner;
import com.jaltano.view.ViewFlipperPlush;

import one.big.R;

public class TestActivity_ViewBinding implements Unbinder {
    private TestActivity target;

    public TestActivity_ViewBinding(TestActivity target, View source) {
        this.target = target;

        target.test = Utils.findRequiredViewAsType(source, R.id.test, "field 'test'", EditTextPlushView.class);
        target.test2 = Utils.findRequiredViewAsType(source, R.id.test2, "field 'test2'", EditTextPlushView.class);
        target.vfpAnnouncement = Utils.findRequiredViewAsType(source, R.id.vfp_announcement, "field 'vfpAnnouncement'", ViewFlipperPlush.class);
        target.rvBanner = Utils.findRequiredViewAsType(source, R.id.rv_banner, "field 'rvBanner'", RecyclerViewBanner.class);
    }

    @Override
    public void unbind() {
        TestActivity target = this.target;
        // A second call finds target already null and throws, so each binding is cleared once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.test = null;
        target.test2 = null;
        target.vfpAnnouncement = null;
        target.rvBanner = null;
    }
}
