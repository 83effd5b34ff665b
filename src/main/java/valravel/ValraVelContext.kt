/*
 * Holds one process-wide Koin instance, which get returns or throws for when none is started.
 * startWithDeclaration builds an application, registers it, applies the caller's declaration and
 * creates eager instances under the object lock; stopKoin closes and clears the instance so a
 * later start succeeds.
 */
package valravel

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.error.KoinApplicationAlreadyStartedException

object ValraVelContext : KoinContextProvider {
    private var koin: Koin? = null
    private var koinApplication: KoinApplication? = null

    /**
     * Start a Koin Application as StandAlone
     *
     * @param koinApplication
     */
    fun startKoin(koinApplication: KoinApplication) {
        if (koin != null) throw KoinApplicationAlreadyStartedException("A Koin Application has already been started")
        this.koinApplication = koinApplication
        this.koin = koinApplication.koin
    }

    /**
     * Start a Koin Application as StandAlone
     *
     * @param appDeclaration
     * @return KoinApplication
     */
    fun startWithDeclaration(appDeclaration: (KoinApplication) -> Unit): KoinApplication = synchronized(this) {
        val koinApplication = KoinApplication.init()
        // Registered before the declaration is applied, so a second start throws before its
        // modules load.
        startKoin(koinApplication)
        appDeclaration.invoke(koinApplication)
        koinApplication.createEagerInstances()
        return koinApplication
    }

    /**
     * Stop Koin instance & clean resources.
     */
    fun stopKoin() = synchronized(this) {
        koin?.close()
        koin = null
    }

    override fun get(): Koin {
        return koin ?: throw IllegalStateException("KoinApplication has not been started")
    }
}
