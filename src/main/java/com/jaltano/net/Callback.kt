/*
 * Receives a Call's outcome, either a Response on success or a Throwable on failure.
 */
package com.jaltano.net

interface Callback<T> {
    fun onResponse(response: Response<T>)
    fun onFailure(t: Throwable)
}
