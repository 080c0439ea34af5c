package com.jaltano.app

object AppHolder {
    /**
     * Must be assigned before restartApp in DomainHolder reads it.
     */
    lateinit var app: App
}
