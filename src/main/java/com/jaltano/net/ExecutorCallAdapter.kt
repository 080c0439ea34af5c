package com.jaltano.net

import java.util.concurrent.Executor

/**
 * Adapts a [Call] so that its callback runs on [callbackExecutor] (the main thread for
 * [MainThreadExecutor]) instead of the thread that finished the call.
 */
class ExecutorCallAdapter<T>(private val callbackExecutor: Executor) {

    fun adapt(call: Call<T>): Call<T> = ExecutorCall(callbackExecutor, call)

    private class ExecutorCall<T>(private val callbackExecutor: Executor,
                                  private val delegate: Call<T>) : Call<T> {

        public override fun clone(): Call<T> = ExecutorCall(callbackExecutor, delegate.clone())

        override fun enqueue(callback: Callback<T>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(response: Response<T>) {
                    callbackExecutor.execute { callback.onResponse(response) }
                }

                override fun onFailure(t: Throwable) {
                    callbackExecutor.execute { callback.onFailure(t) }
                }
            })
        }

        override fun isExecuted(): Boolean = delegate.isExecuted()

        override fun cancel() {
            delegate.cancel()
        }
    }
}
