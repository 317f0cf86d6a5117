package solberel.util;

/**
 * A node of the doubly-linked list kept by LRUCache.
 */
public class LRUListEntry {
    public Object key;
    public Object value;
    /**
     * prev and next must be kept in step on both neighbours, as in any doubly-linked list.
     */
    public LRUListEntry prev;
    public LRUListEntry next;
}
