/*
 * Drives a Scarlet connection lifecycle by hand: connect() and disconnect() push states into a
 * registry that this class exposes as its Lifecycle.
 */
package com.jaltano.basefex

import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.lifecycle.LifecycleRegistry

class WebSocketLifecycle(
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry()
) : Lifecycle by lifecycleRegistry {

    fun connect() {
        lifecycleRegistry.onNext(Lifecycle.State.Started)
    }

    fun disconnect() {
        // Stopped.AndAborted asks Scarlet to close the connection; a later connect() emits Started
        // again.
        lifecycleRegistry.onNext(Lifecycle.State.Stopped.AndAborted)
    }

}
