/*
 * Declares an empty abstract base type without any members or behaviour.
 */
package app.ordering;

public abstract class BaseDescriptor {
}
