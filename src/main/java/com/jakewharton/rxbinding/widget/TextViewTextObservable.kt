/*
 * Turns a TextView's text edits into an observable stream of the text, emitted first with the
 * current text. Each subscription gets its own Listener, which is both the TextWatcher and the
 * observer's Disposable. Disposing it detaches the watcher from the view.
 */
package com.jakewharton.rxbinding.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding.InitialValueObservable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

internal class TextViewTextObservable constructor(private val view: TextView) : InitialValueObservable<CharSequence>() {

    override fun initialValue(): CharSequence {
        return currentText()
    }

    /**
     * The Listener goes to onSubscribe before it is attached, so disposing it always removes a
     * watcher that was added. The base class then emits the current text.
     */
    override fun subscribeListener(observer: Observer<in CharSequence>) {
        val listener = Listener(view, observer)
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    protected fun currentText(): CharSequence {
        return view.text
    }

    private class Listener(private val view: TextView,
                           private val observer: Observer<in CharSequence>) : MainThreadDisposable(), TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Changes can still fire after disposal until the main-thread removal runs, so this
            // check keeps them from reaching the observer.
            if (!isDisposed) {
                observer.onNext(s)
            }
        }

        override fun afterTextChanged(s: Editable) {}

        /**
         * MainThreadDisposable runs this on the main thread, where the view's watcher list may be
         * changed.
         */
        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}
