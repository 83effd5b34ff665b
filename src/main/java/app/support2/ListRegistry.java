package app.support2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Package lists Environment2 checks: packages the observer lists and packages it leaves out of
 * verdict lookups. Both start empty; whoever receives a list adds to it.
 */
public final class ListRegistry {
    public static final Set<String> LISTED_PACKAGES = new CopyOnWriteArraySet<>();
    public static final Set<String> WHITELISTED_PACKAGES = new CopyOnWriteArraySet<>();

    private ListRegistry() {
    }
}
