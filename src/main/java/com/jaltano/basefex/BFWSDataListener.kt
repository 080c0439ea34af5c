/*
 * Callback pair: snapshot receives a T value and update receives an R value.
 */
package com.jaltano.basefex

interface BFWSDataListener<T, R> {
    fun snapshot(snapshot: T)
    fun update(update: R)
}
