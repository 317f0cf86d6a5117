/*
 * Stores key-value pairs in an array of buckets, each a singly linked chain of HashEntry nodes.
 * get, put and remove pick a bucket through index and walk its chain with equals. put links new
 * entries at the head of the chain and doubles the array past three-quarter load, rehashing every
 * entry. HashEnumerator walks the same array and chains step by step, so it reads the table as it
 * is at each call. A null key throws NullPointerException from hashCode in index.
 */
package solberel.util;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * An unsynchronized hash table. Subclasses may override get, put and remove; the table itself
 * never calls them.
 */
public class FastHashtable extends Dictionary {

    private HashEntry[] table = new HashEntry[16];
    private int count;

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public Object get(Object key) {
        HashEntry e = table[index(key, table.length)];
        while (e != null && !e.key.equals(key)) {
            e = e.next;
        }
        return e == null ? null : e.value;
    }

    public Object put(Object key, Object value) {
        int i = index(key, table.length);
        for (HashEntry e = table[i]; e != null; e = e.next) {
            if (e.key.equals(key)) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        HashEntry e = new HashEntry();
        e.key = key;
        e.value = value;
        // The chain was just searched for the key, so the new entry can go at the head without
        // another walk.
        e.next = table[i];
        table[i] = e;
        // Doubles the table when it is three quarters full.
        if (++count * 4 > table.length * 3) {
            // With 16 buckets, the 13th entry gives 52 > 48, so the table grows to 32 and every
            // entry is moved to its bucket for the new length.
            HashEntry[] old = table;
            table = new HashEntry[old.length * 2];
            for (int k = 0; k < old.length; k++) {
                for (HashEntry o = old[k]; o != null; ) {
                    HashEntry n = o.next;
                    int j = index(o.key, table.length);
                    o.next = table[j];
                    table[j] = o;
                    o = n;
                }
            }
        }
        return null;
    }

    public Object remove(Object key) {
        int i = index(key, table.length);
        HashEntry prev = null;
        for (HashEntry e = table[i]; e != null; prev = e, e = e.next) {
            if (e.key.equals(key)) {
                if (prev == null) table[i] = e.next;
                else prev.next = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    public Enumeration keys() {
        return new HashEnumerator(true);
    }

    public Enumeration elements() {
        return new HashEnumerator(false);
    }

    /**
     * Masking the sign bit keeps a negative hashCode in range: -1 becomes 0x7FFFFFFF, and modulo
     * 16 gives bucket 15.
     */
    private static int index(Object key, int length) {
        return (key.hashCode() & 0x7FFFFFFF) % length;
    }

    /**
     * An entry of the table.
     */
    protected static class HashEntry {
        Object key;
        Object value;
        HashEntry next;

        public Object _key() {
            return key;
        }

        public Object _value() {
            return value;
        }
    }

    /**
     * Enumerates the keys or the values of the table. Each call of hasMoreElements moves _iter
     * to the next entry; nextElement reads the entry at _iter.
     */
    public class HashEnumerator implements Enumeration {

        protected boolean _isKeylist;
        protected HashEntry _iter;
        private int index = -1;

        public HashEnumerator(boolean keylist) {
            _isKeylist = keylist;
        }

        public boolean hasMoreElements() {
            // On the first call _iter is null and index is -1, so the scan starts at bucket 0.
            // Later calls step along the chain, then move on to the next non-empty bucket.
            // nextElement reads _iter without advancing, so it must follow a hasMoreElements call
            // that returned true.
            _iter = _iter == null ? null : _iter.next;
            while (_iter == null && ++index < table.length) {
                _iter = table[index];
            }
            return _iter != null;
        }

        public Object nextElement() {
            return _isKeylist ? _iter._key() : _iter._value();
        }
    }
}
