/*
 * Connects LauncherActivity to its layout: the constructor finds the three views by ID in the
 * source view and assigns them to the activity's fields, and fails with an exception naming the
 * field if a required view is absent. unbind clears those fields and the stored target, so calling
 * it a second time throws IllegalStateException.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import one.big.R;

public class LauncherActivity_ViewBinding implements Unbinder {
  private LauncherActivity target;

  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    this.target = target;

    // Only mainImageView is cast to a specific type; the other two stay plain Views.
    target.mainImageView = Utils.findRequiredViewAsType(source, R.id.mainImageView, "field 'mainImageView'", ImageView.class);
    target.bottomLogoLayout = Utils.findRequiredView(source, R.id.bottomLogoLayout, "field 'bottomLogoLayout'");
    target.skipTv = Utils.findRequiredView(source, R.id.skipTv, "field 'skipTv'");
  }

  @Override
  public void unbind() {
    LauncherActivity target = this.target;
    // A null target means unbind already ran once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainImageView = null;
    target.bottomLogoLayout = null;
    target.skipTv = null;
  }
}
