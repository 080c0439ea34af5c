/*
 * Builds the text-change observable for the receiver TextView and returns it.
 */
package com.jakewharton.rxbinding.widget

import android.widget.TextView
import com.jakewharton.rxbinding.InitialValueObservable

internal fun TextView.textChanges(): InitialValueObservable<CharSequence> {
    return TextViewTextObservable(this)
}
