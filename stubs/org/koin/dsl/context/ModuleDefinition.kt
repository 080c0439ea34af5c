// Stand-in for Koin 1.0.x (org.koin:koin-core 1.0.2), which no registry serves: the receiver of
// module { }, with single { }, factory { } and get().
package org.koin.dsl.context

import org.koin.core.BeanDefinition
import org.koin.core.KoinContainer
import kotlin.reflect.KClass

class ModuleDefinition {
    val definitions = ArrayList<BeanDefinition<*>>()

    inline fun <reified T : Any> single(noinline definition: ModuleDefinition.() -> T) {
        definitions.add(BeanDefinition(T::class, true) { definition(this) })
    }

    inline fun <reified T : Any> factory(noinline definition: ModuleDefinition.() -> T) {
        definitions.add(BeanDefinition(T::class, false) { definition(this) })
    }

    /** Resolves a dependency from the started container. */
    inline fun <reified T : Any> get(): T = KoinContainer.get(T::class)

    fun <T : Any> get(type: KClass<T>): T = KoinContainer.get(type)
}
