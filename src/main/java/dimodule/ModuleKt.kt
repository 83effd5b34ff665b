package dimodule

import org.koin.core.error.DefinitionOverrideException
import org.koin.core.instance.InstanceFactory

/**
 * Flatten a list of module sub-modules
 * @param modules
 *
 * Flatten([Module A [[Module A.1],[Module A.2]], [Module B "definitions"]) -> [[Module A], [Module A.1], [Module A.2], [Module B]
 */
tailrec fun flattenModules(modules: List<Module>, newModules : Set<Module> = setOf()): Set<Module> {
    // Depth-first: a module's included modules are visited before the rest of the list.
    if (modules.isEmpty()) return newModules
    val head = modules.firstOrNull() ?: error("Flatten - No head element in list")
    val tail =
        modules.subList(1, modules.size)

    if (head.includedModules.isEmpty()) {
        return flattenModules(
            tail,
            newModules+ head
        )
    }
    // Prepending included modules keeps this a tail call, so nesting depth does not grow the
    // stack.
    return flattenModules(
        head.includedModules + tail,
        newModules + head
    )
}

/**
 * Throw a override exception
 * @param factory
 * @param mapping
 */
fun throwOverrideException(factory: InstanceFactory<*>, mapping: String): Nothing {
    throw DefinitionOverrideException("Already existing definition for ${factory.beanDefinition} at $mapping")
}
