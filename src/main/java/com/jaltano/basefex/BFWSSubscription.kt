package com.jaltano.basefex

import io.c.b.b_2

/**
 * unsubscribe only forwards to d.b() and adds no state of its own.
 */
class BFWSSubscription(private val d: b_2) {

    fun unsubscribe() {
        d.b()
    }
}
