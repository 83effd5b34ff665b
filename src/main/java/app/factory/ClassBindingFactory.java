/*
 * Declares one operation that maps a class object to a ClassBinding.
 */
package app.factory;

public interface ClassBindingFactory {
    ClassBinding bind(Class<?> clazz);
}
