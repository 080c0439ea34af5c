package com.jaltano.base.ui.event

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern of checking if the [Event]'s content has
 * already been handled.
 *
 * [onEventUnhandledContent] is *only* called if the [Event]'s contents has not been handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        // Null events and consumed ones are skipped; consuming marks the event handled for every
        // other observer too.
        event?.consumeContent()?.also { onEventUnhandledContent(it) }
    }
}
