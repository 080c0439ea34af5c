/*
 * Stand-in for Anko 0.10.8 (org.jetbrains.anko, anko-commons), which no registry serves:
 * the system-service properties this project reads.
 */
@file:JvmName("ServicesKt")
package org.jetbrains.anko

import android.content.Context
import android.view.WindowManager

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
