// Stand-in for Koin 1.0.x (org.koin:koin-core 1.0.2), which no registry serves: module { } and
// the Module type (in Koin 1.0 a function that builds the definitions).
package org.koin.dsl.module

import org.koin.dsl.context.ModuleDefinition

typealias Module = () -> ModuleDefinition

fun module(body: ModuleDefinition.() -> Unit): Module = { ModuleDefinition().apply(body) }
