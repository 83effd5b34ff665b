package accessibility.filter;

import java.util.Set;

final class SetFactory {
    /**
     * A one-element unmodifiable set; a null element throws NullPointerException.
     */
    public static Set setOf(Object element) {
        return UnmodifiableSets.toUnmodifiableSet(new Object[]{element});
    }
}
