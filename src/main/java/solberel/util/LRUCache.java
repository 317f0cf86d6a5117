package solberel.util;

import java.util.Enumeration;

/**
 * @synopsis Provides a basic LRU (Least Recently Used) caching mechanism.
 *
 * The cache is implemented by extending FastHashtable.
 * A least-recently used cache is created with a given maximum size, and
 * entries in the Hashtable are managed in an internal doubly-linked list.
 * New entries are placed at the head of the list, and entries that are
 * "gotten" from the Hashtable are moved to the head of the list.  Entries
 * are "purged" from the tail of the list.  The number of elements that are
 * purged is determined by the 'purge size' attribute on creation.  If not
 * purge size is specified, then the default purge size of 1 is used.  A
 * purge size value greater than 1 means batch purging of cached objects
 * will occur less often.
 **/

public class LRUCache extends FastHashtable {

    /**
     * head is the most recently used entry and tail the least. The superclass maps each key to its
     * LRUListEntry, not to the raw value.
     */
    private LRUListEntry head;
    private LRUListEntry tail;
    private int maxSize;
    private int purgeSize = 1;

    /**
     * A least-recently used cache is created with a given maximum size
     *
     * @param maxSize The maximum size of the cache
     */
    public LRUCache(int maxSize) {
        this(maxSize, 1);
    }

    /**
     * A least-recently used cache is created with a given maximum size
     * and a purge size
     *
     * @param maxSize The maximum size of the cache
     */
    public LRUCache(int maxSize, int purgeSize) {
        this.maxSize = maxSize;
        this.purgeSize = purgeSize;
    }

    /**
     * Associates a new object with the key in the cache.  A reference to
     * this element (i.e., object value) is stored at the top of the cache.
     */
    public Object put(Object key, Object value) {

        // Replacing the value of an existing key updates it in place. It neither moves the entry
        // to the head nor triggers a purge.
        LRUListEntry oldEntry = (LRUListEntry) super.get(key);
        Object oldValue = null;

        if (oldEntry != null) {
            oldValue = oldEntry.value;
            oldEntry.value = value;
            oldEntry.key = key;
        }
        else {
            LRUListEntry entry = new LRUListEntry();
            entry.value = value;
            entry.key = key;
            super.put(key, entry);

            setMostRecentlyUsed(entry);

            // The first entry inserted is both head and tail.
            if (tail == null) tail = entry;

            // Purges after inserting. With maxSize 100 and purgeSize 3, the 101st insert drops the
            // 3 oldest entries, leaving 98.
            if (size() > maxSize) {
                purgeLRUElements();
            }

        }

        return (oldValue);

    }

    /**
     * Returns the value associated with the key, or null.  If found,
     * the value's reference is moved to the top of the cache.
     */
    public Object get(Object key) {
        
        // Highly accessed entries might be at the top of the cache.
        // Check the top first.
        if ((head != null) && (key == head.key)) {
            // Keys are compared by identity here. An equal but distinct key falls through to the
            // hashed lookup below.
            return (head.value);
        }
        else {

            LRUListEntry entry = (LRUListEntry) super.get(key);
            if (entry != null) {
                setMostRecentlyUsed(entry);
                return (entry.value);
            }

        }

        return (null);

    }

    /**
     * Removes the value associated with the key.  If found, the value
     * and its reference are deleted.
     */
    public Object remove(Object key) {

        // Unlinks the entry from its neighbours; only head and tail are moved when the entry sits
        // at an end.
        LRUListEntry entry = (LRUListEntry) super.remove(key);
        if (entry != null) {

            // Unlink
            if (entry == head) head = entry.next;
            if (entry == tail) tail = entry.prev;
            if (entry.prev != null) entry.prev.next = entry.next;
            if (entry.next != null) entry.next.prev = entry.prev;

            return (entry.value);

        }

        return (null);

    }

    public int size() {
        return (super.size());
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getPurgeSize() {
        return purgeSize;
    }

    // This method will be called when a tail is purged.
    protected void handleLRUElementPurged(Object key, Object value) {
    }

    // Dump the cache.
    private void dump() {

        if (tail != null) System.out.println("LRUCache size: "+size());
        if (tail != null) System.out.println("LRUCache maxSize: "+maxSize);
        if (tail != null) System.out.println("LRUCache purgeSize: "+purgeSize);
        if (head != null) System.out.println("LRUCache head: "+head.key);
        if (tail != null) System.out.println("LRUCache tail: "+tail.key);

        LRUListEntry entry = head;
        int i = 0;
        while (entry != null) {
            System.out.println("LRUCache entry["+i+"]: "+entry.key+"="+entry.value);				
            entry = entry.next;
            i++;
        }

    }

    // Purge the element entries at the bottom of list.
    // Also purge the Hashtable entries.
    private void purgeLRUElements() {

        // Stops early if the list empties. Each remove moves tail to the previous entry.
        for (int i = 0; ((i < purgeSize) && (tail != null)); i++) {

            // Key and value are captured before removal so the hook still receives them.
            Object key = tail.key;
            Object value = tail.value;
            remove(tail.key);
            handleLRUElementPurged(key, value);

        }

    }

    // Move the entry to the top of the list.
    private void setMostRecentlyUsed(LRUListEntry entry) {

        // Already at the top of the cache.
        if (entry == head) return;

        // Unlink
        if (entry.prev != null) {
            entry.prev.next = entry.next;
            // Update tail if this entry was tail.
            if (entry == tail) {
                tail = entry.prev;
                // The new tail's next must be cleared, or it would still point at the entry moving
                // to the head.
                tail.next = null;
            }
        }
        if (entry.next != null)
            entry.next.prev = entry.prev;

        // Put this entry at the top of the cache...
        entry.prev = null;
        entry.next = head;
        if (head != null) head.prev = entry;    
        head = entry;

    }

    /** 
     * Returns an enumeration of the values in this hash table.
     */
    public Enumeration elements() {
        return new LRUEnumerator(false);
    }


    /** 
     * Returns an enumeration of the keys in this hash table.
     */
    public Enumeration keys() {
        return new LRUEnumerator(true);
    }

    /**
     * Unwraps each LRUListEntry so enumerations return the stored values, not list nodes.
     */
    public class LRUEnumerator extends HashEnumerator {

       public LRUEnumerator(boolean keylist) {
           super(keylist);
       }

       public Object nextElement() {
           if (_isKeylist) return (_iter._key());
           else return (((LRUListEntry) _iter._value()).value);
       }

    }

}
