// Stand-in for Koin 1.0.x (org.koin:koin-core / koin-android 1.0.2), which no registry serves:
// the module DSL (module/single/factory/get), startKoin and inject, backed by a small container.
package org.koin.core

import kotlin.reflect.KClass

/** One registered definition: a singleton (created once, on first use) or a factory. */
class BeanDefinition<T : Any>(
    val type: KClass<T>,
    val isSingle: Boolean,
    val create: () -> T
) {
    @Volatile
    private var instance: T? = null

    fun resolve(): T {
        if (!isSingle) return create()
        instance?.let { return it }
        synchronized(this) {
            return instance ?: create().also { instance = it }
        }
    }
}

/** The global container that startKoin fills and get/inject read. */
object KoinContainer {
    private val definitions = LinkedHashMap<KClass<*>, BeanDefinition<*>>()

    @Synchronized
    fun register(definition: BeanDefinition<*>) {
        definitions[definition.type] = definition
    }

    @Synchronized
    fun clear() = definitions.clear()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(type: KClass<T>): T {
        val definition = synchronized(this) { definitions[type] }
            ?: throw IllegalStateException("No definition found for ${type.java.name}: is the module loaded with startKoin?")
        return (definition as BeanDefinition<T>).resolve()
    }
}
