// Stand-in for Koin 1.0.x (org.koin:koin-android 1.0.2), which no registry serves: startKoin for
// an Application and inject() for Android components.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.core.KoinContainer
import org.koin.dsl.module.Module

/** Loads the modules into the container; a second call replaces the definitions. */
fun startKoin(application: Application, modules: List<Module>) {
    KoinContainer.clear()
    modules.forEach { module -> module().definitions.forEach { KoinContainer.register(it) } }
}

/** Lazily resolves T from the container. */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { KoinContainer.get(T::class) }

inline fun <reified T : Any> ComponentCallbacks.get(): T = KoinContainer.get(T::class)
