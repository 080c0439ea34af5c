package com.jaltano.util

import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Image helpers for Java callers; the work is done by the ImageView extensions in CommonExtKt.
 */
object ImageUtils {
    @JvmStatic
    fun setImageIfEnabledDefault(imageView: ImageView, @DrawableRes drawableRes: Int) =
        imageView.setImageIfEnabledDefault(drawableRes)
}
