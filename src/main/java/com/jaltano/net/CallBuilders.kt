/*
 * Builds a Call by layering a BlockCall, then an ExecutorCallAdapter given a MainThreadExecutor,
 * then the BaseCallback wrapper on the outside.
 */
package com.jaltano.net

fun <T> createCall(block: (Callback<T>) -> Unit): Call<T> =
    BaseCallback.CallFactory<T>().wrap(ExecutorCallAdapter<T>(MainThreadExecutor()).adapt(BlockCall(block)))
