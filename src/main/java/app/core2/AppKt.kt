package app.core2

/**
 * The App receiver is not used; this only delegates to AppCore.getInstance().
 */
fun App.getAppInstance(): AppCore = AppCore.getInstance()
