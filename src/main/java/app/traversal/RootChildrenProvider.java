/*
 * Holds no state, so the shared INSTANCE serves all callers; each node passed in must be a
 * TreeRoot, or the cast throws ClassCastException.
 */
package app.traversal;

import graph.TreeSearch.ChildProvider;
import tree.TreeRoot;

/**
 * Adapter pro TreeSearch.ChildProvider nad TreeRoot.
 */
public class RootChildrenProvider implements ChildProvider {
    public static final RootChildrenProvider INSTANCE = new RootChildrenProvider();

    @Override
    public Iterable getChildren(Object node) {
        return NodeTraversal.rootChildren((TreeRoot) node);
    }
}
