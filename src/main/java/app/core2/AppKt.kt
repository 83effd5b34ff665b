package app.core2

/**
 * The App receiver is not used; this only delegates to Environment2.getInstance().
 */
fun App.getAppInstance(): app.core.Environment2 = app.core.Environment2.getInstance()
