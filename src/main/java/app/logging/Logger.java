/*
 * Minimal logging contract: a verbose call plus deriving a log tag from a class.
 */
package app.logging;

public interface Logger {
    void verbose(String tag, String message);
    String getTag(Class<?> cls);
}
