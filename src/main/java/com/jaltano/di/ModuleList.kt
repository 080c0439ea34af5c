package com.jaltano.di

import com.jaltano.base.ui.BaseViewModel
import org.koin.dsl.module.module

/**
 * factory gives a fresh BaseViewModel on every injection.
 */
private val factoryModule = module {
    factory { BaseViewModel() }

}

/**
 * Single-instance modules come first, spread out of their array.
 */
val modules = listOf(
    *singleModules,
    factoryModule
)

/**
 * The modules in the form App passes them to startKoin.
 */
object ModuleList {
    fun getModules() = modules
}
