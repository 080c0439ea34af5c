/*
 * Wraps the toast library: init must run once with the Application before show is called. show
 * installs the given style each time and then displays the message.
 */
package com.jaltano.app.toast

import android.app.Application
import android.graphics.Color
import android.view.View
import com.hjq.toast.ToastUtils
import com.hjq.toast.config.IToastStyle
import one.big.R

object ToastHelper {
    private val successStyle = ToastStyle(R.drawable.ic_toast_ok_white, Color.parseColor("#2cc597"))
    private val errorStyle = ToastStyle(R.drawable.ic_toast_error_white, Color.parseColor("#ff6262"))

    val ErrorStyle: ToastStyle
        get() = errorStyle

    fun init(application: Application) {
        ToastUtils.init(application)
    }

    fun show(msg: String, style: IToastStyle<View>) {
        // The style is set again on every call, because the library keeps one shared style and the
        // previous call may have replaced it.
        style.let { ToastUtils.setStyle(it) }
        ToastUtils.show(msg)
    }
}
