package graph;

/**
 * Tree search over nodes whose children come from a ChildProvider.
 */
public final class TreeSearch {
    private TreeSearch() {
    }

    /**
     * Gives the children of a node.
     */
    public interface ChildProvider {
        Iterable getChildren(Object node);
    }
}
