package app.module2

import applock.engine.EngineEvent

/**
 * A state processor of the app-lock engine: it receives the engine's events and shows or hides the
 * lock screen. type() tells the engine which kind of processor is current.
 */
interface Task2 {
    fun run(event: EngineEvent)
    fun register(event: EngineEvent)
    fun unregister(event: EngineEvent)
    fun reset()
    fun complete()
    fun type(): Int
}
