package com.jaltano.app

import android.app.Activity

class ActivityCallback : ActivityTracker.ActivityLifecycleAdapter() {
    /**
     * Launch events are ignored; other callbacks keep the adapter's behaviour.
     */
    override fun onAppLaunch(activity: Activity, fromBackground: Boolean, timestamp: Long) {
    }
}
