/*
 * Holds two global mutable logging switches, both false until assigned.
 */
package app.diagnostics

object LoggerFlags {
    var debugEnabled = false;
    var methodCallLogsEnabled = false;
}
