package com.jakewharton.rxbinding

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * An observable wrapper which emits a value immediately when subscribed to.
 */
abstract class InitialValueObservable<T> : Observable<T>() {

    protected abstract fun subscribeListener(observer: Observer<in T>)

    /** The initial value to emit to new observers. */
    protected abstract fun initialValue(): T

    /**
     * The listener is attached before the initial value is emitted, so a change made between the
     * two steps is not lost.
     */
    override fun subscribeActual(observer: Observer<in T>) {
        subscribeListener(observer)

        observer.onNext(initialValue())
    }
}
