package accessibility.filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class UnmodifiableSets {
    /**
     * Null elements throw NullPointerException and duplicates throw IllegalArgumentException. The
     * returned view wraps a set nothing else references.
     */
    public static Set toUnmodifiableSet(Object[] elements) {
        final HashSet set = new HashSet(elements.length);

        for (int i = 0; i < elements.length; ++i) {
            Object element = elements[i];
            Objects.requireNonNull(element);
            if (!set.add(element)) {
                throw new IllegalArgumentException("duplicate element: " + element);
            }
        }

        return Collections.unmodifiableSet((Set)set);
    }
}
