/*
 * Passes the flag fixed at construction on every call; each node argument must be a TreeNode, or
 * the cast throws ClassCastException.
 */
package app.traversal;

import graph.TreeSearch.ChildProvider;
import tree.TreeNode;

/**
 * Adapter pro TreeSearch.ChildProvider s příznakem předávaným do NodeTraversal.flaggedChildren.
 */
public class FlaggedChildrenProvider implements ChildProvider {
    public final boolean includeRoot;

    public FlaggedChildrenProvider(boolean includeRoot) {
        this.includeRoot = includeRoot;
    }

    @Override
    public Iterable getChildren(Object node) {
        return NodeTraversal.flaggedChildren(includeRoot, (TreeNode) node);
    }
}
