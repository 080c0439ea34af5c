package com.jaltano.util

import android.os.Handler
import android.os.Looper

class Debouncer(private val delayMillis: Long, private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    // Cancels any pending run and runs the action once after the delay.
    fun schedule() {
        // A null token clears every pending post, and this handler is private, so only its own.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ action() }, delayMillis)
    }
}
