/*
 * Tests an input string against a rule that an implementation defines.
 */
package app.core;

public interface StringMatcher {
    boolean matches(final String input);
}
