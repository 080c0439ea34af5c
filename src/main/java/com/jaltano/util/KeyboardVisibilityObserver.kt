/*
 * Reports keyboard open and close changes for an activity by comparing its content view's height
 * with the window's visible frame on each global layout. observe installs one listener, replacing
 * any earlier one, and stopObserving removes it.
 */
package com.jaltano.util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver

class KeyboardVisibilityObserver(private val activity: Activity) {

    /**
     * Resolved at construction, so the activity's content view must already be set.
     */
    private val contentView = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    fun observe(listener: (Boolean) -> Unit) {
        stopObserving()

        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var keyboardOpen = false
            private val visibleFrame = Rect()

            override fun onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(visibleFrame)
                // Keyboard counts as open when more than 15% of the view height is covered
                val open = contentView.height - visibleFrame.height() > contentView.height * 0.15
                // Example: height 2000 with a visible frame of 1400 leaves 600 covered, above 300,
                // so open; only a change of state reaches the listener.
                if (open == keyboardOpen) {
                    return
                }
                keyboardOpen = open
                listener(keyboardOpen)
            }
        }

        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener!!)
    }

    fun stopObserving() {
        layoutListener?.run {
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
