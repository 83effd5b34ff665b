package dimodule

/**
 * Module : gather a bunch of definitions
 */
class Module(private val _createdAtStart: Boolean = false) {

    /**
     * Qualifier for this module
     */
    private val qualifier: String = r80.b_2.a.b()

    /**
     * Instance Factory Definitions
     */
    var definitions = HashSet<h80.d_2<*>>()

    /**
     * Instance Factories
     */
    val factories = HashMap<String, h80.b_2<*>>()

    /**
     * Scopes in this module
     */
    val scopes = HashSet<l80.a_2>()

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

    fun registerFactory(instanceFactory: h80.b_2<*>) {
        val def = instanceFactory.f()
        // The key is built from three values of the factory's definition.
        putFactory(f80.b_2.a(def.c(), def.d(), def.e()), instanceFactory)
    }

    /**
     * Save given factory
     * @param mapping
     * @param factory
     */
    fun putFactory(mapping: String, factory: h80.b_2<*>) {

        // A factory with an existing mapping replaces the old one without any override check.
        factories[mapping] = factory
    }

    /**
     * Add a definition
     * @param instanceFactory
     */
    fun addDefinition(instanceFactory: h80.d_2<*>) {
        definitions.add(instanceFactory)
    }
}
