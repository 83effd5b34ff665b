package app.parsing;

import java.util.HashMap;
import java.util.Map;

/**
 * A trie that works with {@code byte[]} keys; searches may operate on a range
 * within an array.
 *
 *
 * @param <T> The type of value to store at leaf/end-points of the trie.
 */
public class ByteTrie<T>
{
    public final TrieNode<T> root = new TrieNode<T>();
    public int maxPartLength;

    @SuppressWarnings("SameParameterValue")
    public void insert(T value, byte[]... keyParts) {
        TrieNode<T> currentNode = root;

        int keyLength = 0;

        for (byte[] part : keyParts) {
            for (byte b : part) {
                TrieNode<T> nextNode = (TrieNode<T>) TrieNode.getChildren(currentNode).get(b);
                if (nextNode == null) {
                    nextNode = new TrieNode<T>();
                    TrieNode.getChildren(currentNode).put(b, nextNode);
                }
                currentNode = nextNode;
                keyLength++;
            }
        }

        // The empty check runs after traversal. Use setRootValue for a value that must match no
        // bytes.
        if (keyLength == 0) {
            throw new IllegalArgumentException("Parts must contain at least one byte.");
        }

        // Throws if this key already has a value. Any nodes created on the way stay in the trie.
        currentNode.setValue(value);

        // This tracks the longest whole key, summed over all parts, not the longest single part.
        maxPartLength = Math.max(maxPartLength, keyLength);
    }

    public T find(byte[] byteString) {
        return findInRange(byteString, 0, byteString.length);
    }

    public T findInRange(byte[] byteString, int startIndex, int length) {
        int endIndex = startIndex + length;

        // Only the end is checked. A negative startIndex fails inside the loop with an array index
        // exception.
        if (endIndex > byteString.length) {
            throw new IndexOutOfBoundsException();
        }

        TrieNode<T> currentNode = root;
        // The root value is what is returned when no inserted key is a prefix of the input.
        T value = (T) TrieNode.getValue(currentNode);

        // This finds the longest prefix that holds a value. With keys {1} as A and {1, 2, 3} as B,
        // input {1, 2, 9} gives A and input {1, 2, 3, 4} gives B.
        for (int index = startIndex; index < endIndex; index++) {
            byte currentByte = byteString[index];
            TrieNode<T> nextNode = (TrieNode<T>) TrieNode.getChildren(currentNode).get(currentByte);

            if (nextNode == null) {
                break;
            }

            currentNode = nextNode;

            // If this node stores a value, remember it, as it may be the longest prefix
            if (TrieNode.getValue(currentNode) != null) {
                value = (T) TrieNode.getValue(currentNode);
            }
        }

        return value;
    }

    public int getMaxPartLength() {
        return maxPartLength;
    }

    /**
     * Sets the root node value.
     *
     * @param value is the root node value
     */
    public void setRootValue(T value) {
        root.setValue(value);
    }

    public static class TrieNode<T>
    {
        public final Map<Byte, TrieNode<T>> children = new HashMap<Byte, TrieNode<T>>();

        public T value = null;

        public static Object getValue(TrieNode currentNode) {
            return currentNode.value;
        }

        public static Map getChildren(TrieNode currentNode) {
            return currentNode.children;
        }

        public void setValue(T value) {
            // A node counts as set only once it holds a non-null value. Setting null leaves it
            // open to a later value.
            if (this.value != null) {
                throw new RuntimeException("Value already set for this trie node");
            }

            this.value = value;
        }
    }
}
