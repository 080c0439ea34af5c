/*
 * Runs a callback whenever a login event arrives on the default EventBus while the account session
 * reports the customer flag, for as long as the given activity lives.
 */
package com.jaltano.util

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.session.AccountSessionManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ActivitySubAccountLoginEventHelper(
        act: AppCompatActivity,
        private val onSubAccountLogin: () -> Unit
) : LifecycleObserver {
    init {
        // Observing the lifecycle is what lets onActivityDestroy undo the EventBus registration
        // made on the next line.
        act.lifecycle.addObserver(this)
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        if (AccountSessionManager.getInstance().hasCustomerFlag()) {
            onSubAccountLogin.invoke()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        EventBus.getDefault().unregister(this)
    }
}
