package com.jaltano.basefex

import io.reactivex.disposables.Disposable

/**
 * unsubscribe only forwards to d.dispose() and adds no state of its own.
 */
class BFWSSubscription(private val d: Disposable) {

    fun unsubscribe() {
        d.dispose()
    }
}
