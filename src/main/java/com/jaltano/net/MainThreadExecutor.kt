/*
 * An executor that posts each command to a Handler on the main looper. Commands therefore run
 * later on the main thread, in the order they were posted.
 */
package com.jaltano.net

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
