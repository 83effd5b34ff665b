package dimodule

import org.koin.core.definition.indexKey
import org.koin.core.instance.InstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools
import org.koin.mp.generateId

/**
 * Module : gather a bunch of definitions
 */
class Module(private val _createdAtStart: Boolean = false) {

    /**
     * Qualifier for this module
     */
    private val qualifier: String = KoinPlatformTools.generateId()

    /**
     * Instance Factory Definitions
     */
    var definitions = HashSet<SingleInstanceFactory<*>>()

    /**
     * Instance Factories
     */
    val factories = HashMap<String, InstanceFactory<*>>()

    /**
     * Scopes in this module
     */
    val scopes = HashSet<Qualifier>()

    val includedModules = mutableListOf<Module>()

    /**
     * Does Module provide definitions at start or lazily
     */
    fun isCreatedAtStart(): Boolean {
        return _createdAtStart
    }

    /**
     * Hash and equality rest only on qualifier, so modules with the same qualifier count as one in
     * sets such as the one flattenModules builds.
     */
    override fun hashCode(): Int {
        return qualifier.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Module
        if (qualifier != other.qualifier) return false
        return true
    }

    fun registerFactory(instanceFactory: InstanceFactory<*>) {
        val def = instanceFactory.beanDefinition
        // The key is built from three values of the factory's definition.
        putFactory(indexKey(def.primaryType, def.qualifier, def.scopeQualifier), instanceFactory)
    }

    /**
     * Save given factory
     * @param mapping
     * @param factory
     */
    fun putFactory(mapping: String, factory: InstanceFactory<*>) {

        // A factory with an existing mapping replaces the old one without any override check.
        factories[mapping] = factory
    }

    /**
     * Add a definition
     * @param instanceFactory
     */
    fun addDefinition(instanceFactory: SingleInstanceFactory<*>) {
        definitions.add(instanceFactory)
    }
}
