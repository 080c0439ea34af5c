/*
 * Exposes loading events only as read-only LiveData, while the mutable source stays private to the
 * view model.
 */
package com.jaltano.base.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jaltano.base.ui.event.Event

class BaseViewModel: ViewModel() {
    private val loadingEventsData = MutableLiveData<Event<Boolean>>()
    val loadingEvents
        get() = loadingEventsData as LiveData<Event<Boolean>>
}
