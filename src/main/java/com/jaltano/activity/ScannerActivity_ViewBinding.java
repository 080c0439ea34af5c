/*
 * Connects the scanner activity's three annotated fields to the views in its layout and releases
 * them. The constructor looks up each id in the source view with a type check. unbind nulls the
 * fields and the target, so a second call throws IllegalStateException.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mylhyl.zxing.scanner.ScannerView;

import one.big.R;

public class ScannerActivity_ViewBinding implements Unbinder {
  private ScannerActivity target;

  public ScannerActivity_ViewBinding(ScannerActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not of the given class, so
    // a layout change shows up as an error here instead of as a null field.
    target.scannerView = Utils.findRequiredViewAsType(source, R.id.scanner_view, "field 'scannerView'", ScannerView.class);
    target.ivCloseButton = Utils.findRequiredViewAsType(source, R.id.iv_close_button, "field 'ivCloseButton'", ImageView.class);
    target.tvGoPhotoAlbumButton = Utils.findRequiredViewAsType(source, R.id.tv_go_photo_album_button, "field 'tvGoPhotoAlbumButton'", TextView.class);
  }

  @Override
  public void unbind() {
    ScannerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerView = null;
    target.ivCloseButton = null;
    target.tvGoPhotoAlbumButton = null;
  }
}
