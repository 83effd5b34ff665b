/*
 * Creates a Module and applies the declaration block to it before returning it.
 */
package app.module

import dimodule.Module

inline fun createModule(
    createdAtStart: Boolean = false, moduleDeclaration: Module.() -> Unit,
): Module {
    return Module(createdAtStart).apply(moduleDeclaration)
}
