package valravel

import org.koin.core.Koin

/**
 * Current Koin instance
 * @see Koin
 */
interface KoinContextProvider {
    /**
     * ValraVelContext throws here before start and after stop.
     */
    fun get(): Koin

}
