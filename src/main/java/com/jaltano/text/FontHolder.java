/*
 * Loads the regular and medium font weights once, at class initialization, which needs
 * AppHolder.app to be set already.
 */
package com.jaltano.text;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.jaltano.app.AppHolder;

import one.big.R;

public final class FontHolder {
  public static final Typeface dinRegular = ResourcesCompat.getFont(AppHolder.app, R.font.din_regular);
  public static final Typeface dinMedium = ResourcesCompat.getFont(AppHolder.app, R.font.din_medium);
}
