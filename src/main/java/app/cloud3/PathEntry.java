/*
 * Supplies the path segment that buildUrl appends to a server URL.
 */
package app.cloud3;

public interface PathEntry {
    String getName();
}
