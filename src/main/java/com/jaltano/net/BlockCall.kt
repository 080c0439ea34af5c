/*
 * A Call that runs a supplied block on a new thread and hands it the callback. It keeps no state,
 * so isExecuted always returns false and cancel does nothing.
 */
package com.jaltano.net

import kotlin.concurrent.thread

class BlockCall<T>(val block: (Callback<T>) -> Unit) : Call<T> {
    public override fun clone(): Call<T> {
        return copy()
    }

    override fun enqueue(callback: Callback<T>) {
        // Each enqueue starts a separate thread, and the block itself must call onResponse or
        // onFailure.
        thread { block(callback) }
    }

    override fun isExecuted(): Boolean {
        return false
    }

    override fun cancel() {
        // do nothing
    }

    fun copy(): Call<T> {
        return BlockCall(block)
    }
}
