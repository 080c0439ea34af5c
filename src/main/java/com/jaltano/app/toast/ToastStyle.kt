/*
 * Builds a toast view that appears at the top of the screen. The view is inflated from a shared
 * layout and gets the icon and background colour set at construction. Its top padding equals the
 * system status bar height, so its content sits below the status bar.
 */
package com.jaltano.app.toast

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.hjq.toast.config.IToastStyle
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.topPadding

class ToastStyle(private val iconResId: Int, private val backgroundColor: Int) : IToastStyle<View> {
    /**
     * Top gravity is why the status-bar padding below is needed.
     */
    override fun getGravity(): Int {
        return Gravity.TOP
    }

    override fun createView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_toast_layout, null)
        val icon: ImageView = view.findViewById(R.id.icon)
        icon.setImageResource(iconResId)

        // Looks up the platform status_bar_height dimen by name. The lookup returns 0 when the
        // dimen is absent, and the padding then falls back to 0.
        val statusBarHeightId = context.resources.getIdentifier(
            "status_bar_height", "dimen", "android"
        )
        val statusBarHeight =
            if (statusBarHeightId > 0) context.resources.getDimensionPixelSize(statusBarHeightId) else 0
        // Offset the toast below the status bar and tint it
        view.topPadding = statusBarHeight
        view.backgroundColor = backgroundColor

        return view
    }
}
