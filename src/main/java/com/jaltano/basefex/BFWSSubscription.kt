package com.jaltano.basefex

import io.reactivex.disposables.Disposable

/**
 * unsubscribe only forwards to disposable.dispose() and adds no state of its own.
 */
class BFWSSubscription(private val disposable: Disposable) {

    fun unsubscribe() {
        disposable.dispose()
    }
}
