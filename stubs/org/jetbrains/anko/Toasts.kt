/*
 * Stand-in for Anko 0.10.8 (org.jetbrains.anko, anko-commons), which no registry serves:
 * the toast helpers (Java sees them as ToastsKt, as in Anko).
 */
@file:JvmName("ToastsKt")
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.toast(@StringRes message: Int): Toast = Toast
    .makeText(this, message, Toast.LENGTH_SHORT)
    .apply { show() }

fun Context.toast(message: CharSequence): Toast = Toast
    .makeText(this, message, Toast.LENGTH_SHORT)
    .apply { show() }

fun Context.longToast(@StringRes message: Int): Toast = Toast
    .makeText(this, message, Toast.LENGTH_LONG)
    .apply { show() }

fun Context.longToast(message: CharSequence): Toast = Toast
    .makeText(this, message, Toast.LENGTH_LONG)
    .apply { show() }

