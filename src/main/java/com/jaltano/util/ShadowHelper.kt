package com.jaltano.util

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View

/**
 * Gives a view a rounded background of one colour and a soft drop shadow (the view's elevation,
 * tinted with the shadow colour where the platform allows it).
 */
object ShadowHelper {

    @JvmStatic
    fun applyShadow(
        view: View,
        backgroundColor: Int,
        cornerRadius: Float,
        shadowColor: Int,
        shadowRadius: Float,
        offsetX: Float,
        offsetY: Float
    ) {
        view.background = GradientDrawable().apply {
            setColor(backgroundColor)
            this.cornerRadius = cornerRadius
        }
        // The platform shadow falls below the view; its size follows the radius and the vertical
        // offset. A horizontal offset has no platform equivalent and is not applied.
        view.elevation = shadowRadius
        view.translationZ = offsetY
        if (Build.VERSION.SDK_INT >= 28) {
            view.outlineAmbientShadowColor = shadowColor
            view.outlineSpotShadowColor = shadowColor
        }
    }
}
