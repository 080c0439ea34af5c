/*
 * Turns Call callbacks into an ordered lifecycle of start, then success or error, then finish.
 * CallFactory wraps a Call in DelegatingCall. When a DelegatingCall is enqueued with a
 * BaseCallback, it first runs execute, which subscribes to the scope and calls onStart. It then
 * enqueues the real call through DelegatingCallback, which forwards the result and afterwards
 * calls cancel to dispose the subscription and call onFinish. Callbacks that are not BaseCallbacks
 * go straight to the wrapped call.
 */
package com.jaltano.net

import com.uber.autodispose.AutoDisposePlugins
import com.uber.autodispose.OutsideScopeException
import com.uber.autodispose.ScopeProvider
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableCompletableObserver

abstract class BaseCallback<T> : Callback<T> {
    /**
     * UNBOUND supplies a scope that never ends on its own, so the subscription lasts until cancel
     * disposes it.
     */
    private val lifecycleScope: ScopeProvider = ScopeProvider.UNBOUND
    /**
     * Holds the subscription from the latest execute; cancel disposes it.
     */
    private var disposable: Disposable? = null


    /**
     * Forwards only the body. onFinish follows later, when DelegatingCallback calls cancel.
     */
    override fun onResponse(response: Response<T>) {
        onSuccess(response.body)
    }

    override fun onFailure(t: Throwable) {
        onError(t)
    }

    /**
     * Must run before the real call is enqueued, so that onStart comes before any response.
     */
    fun execute(call: Call<T>) {
        Completable.defer {
            try {
                lifecycleScope.requestScope()
            } catch (e: OutsideScopeException) {
                val handler = AutoDisposePlugins.getOutsideScopeHandler()
                if (handler != null) {
                    handler.accept(e)
                    Completable.complete()
                } else {
                    Completable.error(e)
                }
            }
        }
            .subscribeWith(object : DisposableCompletableObserver() {
                // When the scope completes, the callback finishes and the underlying call is
                // cancelled.
                override fun onComplete() {
                    onFinish()
                    call.cancel()
                }

                override fun onError(e: Throwable) {
                    this@BaseCallback.onError(e)
                }
            }).also {
                disposable = it
            }

        // Runs after the subscription is stored, and before DelegatingCall enqueues the real call.
        onStart()
    }

    /**
     * Runs after every response or failure, so onFinish always follows onSuccess or onError.
     */
    fun cancel(call: Call<T>) {
        disposable?.dispose()
        onFinish()
    }

    open fun onStart() {}

    /**
     * The body may be null (an empty response), so overrides take a nullable value.
     */
    open fun onSuccess(data: T?) {}

    open fun onFinish() {}

    open fun onError(t: Throwable) {}


    /**
     * Wraps calls so that [BaseCallback]s are started and finished without user interaction.
     */
    internal class CallFactory<T> {

        fun wrap(call: Call<T>): Call<T> {
            return DelegatingCall(call)
        }

        internal class DelegatingCall<T>(private val delegate: Call<T>) : Call<T> {

            /**
             * Returns a new wrapper around the same delegate rather than a clone of the delegate.
             */
            public override fun clone(): Call<T> {
                return copy()
            }

            override fun enqueue(callback: Callback<T>) {
                // Only BaseCallbacks get the lifecycle; any other callback is handed directly to
                // the delegate.
                if (callback is BaseCallback<T>) {
                    callback.execute(this)
                    // Passes the wrapper itself, so that cancel receives the wrapped call.
                    delegate.enqueue(DelegatingCallback(callback, this))

                } else {
                    delegate.enqueue(callback)
                }
            }

            override fun isExecuted(): Boolean {
                return delegate.isExecuted()
            }

            override fun cancel() {
                delegate.cancel()
            }

            /**
             * The copy shares the delegate, so isExecuted and cancel on the copy act on the same
             * underlying call.
             */
            fun copy(): Call<T> {
                return DelegatingCall(delegate)
            }

            private class DelegatingCallback<T>(private val callback: Callback<T>,
                                                private val call: Call<T>) : Callback<T> {

                /**
                 * The result is forwarded before cancel, so onSuccess comes before onFinish. The
                 * cast holds because enqueue only builds this class for a BaseCallback.
                 */
                override fun onResponse(response: Response<T>) {
                    callback.onResponse(response)
                    (callback as BaseCallback<T>).cancel(call)
                }

                /**
                 * Same order on failure: onError first, then onFinish.
                 */
                override fun onFailure(t: Throwable) {
                    callback.onFailure(t)
                    (callback as BaseCallback<T>).cancel(call)
                }
            }
        }
    }
}
