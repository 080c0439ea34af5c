package com.jaltano.base.ui.event

/**
 * Wraps a value meant to be acted on once, however often it is observed.
 */
open class Event<out T>(private val content: T
) {

    private var handled = false

    /**
     * Returns the content and prevents its use again.
     */
    fun consumeContent(): T? {
        return when {
            handled -> null
            else -> {
                handled = true
                content
            }
        }
    }
}
