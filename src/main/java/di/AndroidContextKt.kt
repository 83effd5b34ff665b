/*
 * Registers the given Context in Koin as a singleton and returns the same KoinApplication. An
 * Application is bound under both Context and Application so either type can be injected. Any
 * other Context is registered under Context only.
 */
package di

import android.app.Application
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.logger.Level
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Register Android Context
 */
fun KoinApplication.declareAndroidContext(androidContext: Context) = apply {
    // The log call is skipped unless the logger accepts INFO.
    if (koin.logger.isAt(Level.INFO)) {
        koin.logger.info("[init] declare Android Context")
    }
    if (androidContext is Application) {
        koin.loadModules(
            listOf(
                module {
                    // Application as single instance, also bound to Context
                    single { androidContext as Application } binds arrayOf(Context::class, Application::class)
                }
            )
        )
    } else {
        koin.loadModules(
            listOf(
                module {
                    // Context as single instance
                    single { androidContext }
                }
            )
        )
    }
}
