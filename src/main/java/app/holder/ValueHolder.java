/*
 * Mutable holder for one object; the no-argument constructor leaves value null until a caller
 * assigns the public field.
 */
package app.holder;

public class ValueHolder {
    public Object value;

    public ValueHolder() {
    }

    public ValueHolder(Object obj) {
        this.value = obj;
    }

    public Object getValue() {
        return this.value;
    }

    @Override // java.lang.Object
    public String toString() {
        // Throws NullPointerException while value is still null, for example right after the
        // no-argument constructor.
        return this.value.toString();
    }
}
