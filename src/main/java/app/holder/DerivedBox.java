/*
 * Adds nothing to ObjectBox; its constructor only passes the wrapped object up.
 */
package app.holder;

public class DerivedBox extends ObjectBox {
    public DerivedBox(Object obj) {
        super(obj);
    }
}
