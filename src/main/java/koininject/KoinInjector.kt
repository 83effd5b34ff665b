/*
 * Gives Java code static access to the default global Koin container: resolve looks up an instance
 * by Java class, qualifier and parameters at call time, while inject defers that lookup to the
 * first read of a synchronized Lazy.
 */
package koininject

import org.koin.core.Koin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.mp.KoinPlatformTools

public object KoinInjector {
    @JvmStatic
    public fun getKoin(): Koin {
        return KoinPlatformTools.defaultContext().get()
    }

    @JvmStatic
    public fun <T> inject(
        clazz: Class<*>,
        qualifier: Qualifier? = null,
        parameters: (() -> ParametersHolder)? = null
    ): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        resolve<T>(clazz, qualifier, parameters)
    }

    @JvmStatic
    public fun <T> resolve(
        clazz: Class<*>,
        qualifier: Qualifier? = null,
        parameters: (() -> ParametersHolder)? = null
    ): T = getKoin().get(clazz.kotlin, qualifier, parameters)
}
