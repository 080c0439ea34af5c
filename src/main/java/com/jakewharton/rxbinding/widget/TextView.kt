/*
 * Public entry point that returns the observable built by the internal TextView extension.
 */
package com.jakewharton.rxbinding.widget

import android.widget.TextView
import com.jakewharton.rxbinding.InitialValueObservable

fun textChanges(view: TextView): InitialValueObservable<CharSequence> {
    return view.textChanges()
}
