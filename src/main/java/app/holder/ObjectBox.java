/*
 * Holds one mutable object reference and prints as that object's text.
 */
package app.holder;

public class ObjectBox {
    public Object value;

    public ObjectBox(Object obj) {
        this.value = obj;
    }

    public Object getValue() {
        return this.value;
    }

    @Override // java.lang.Object
    public String toString() {
        // Throws NullPointerException when value is null.
        return this.value.toString();
    }
}
