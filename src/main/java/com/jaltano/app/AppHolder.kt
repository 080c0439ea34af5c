/*
 * Keeps the App instance; setApp must run before getApp or app is read.
 */
package com.jaltano.app

object AppHolder {
    @get:JvmName("getAppInstance")
    @set:JvmName("setAppInstance")
    lateinit var app: App

    @JvmStatic
    fun getApp(): App = app

    @JvmStatic
    fun setApp(app: App) {
        this.app = app
    }
}
