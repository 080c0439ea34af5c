/*
 * Minimal call contract: enqueue delivers an outcome to a Callback, and clone returns a new Call.
 */
package com.jaltano.net

interface Call<T> : Cloneable {
    public override fun clone(): Call<T>
    fun enqueue(callback: Callback<T>)
    fun isExecuted(): Boolean
    fun cancel()
}
