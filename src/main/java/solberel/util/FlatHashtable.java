package solberel.util;

/**
 * A hash table kept in two parallel arrays with open addressing.
 */
public class FlatHashtable {

    /** Marks the key slot of a removed entry. */
    public static final Object REMOVED = new Object();

    /**
     * The length starts at 17 and grows to 2n+1 (35, 71, ...), so it stays odd.
     */
    protected Object[] keys = new Object[17];
    protected Object[] values = new Object[17];

    /** Slots holding a key. */
    private int used;

    public synchronized Object get(Object key) {
        int i = find(key);
        // find stops at an empty slot, so a null key there means the key is absent.
        return keys[i] == null ? null : values[i];
    }

    public synchronized Object put(Object key, Object value) {
        int i = find(key);
        if (keys[i] != null) {
            Object old = values[i];
            values[i] = value;
            return old;
        }
        keys[i] = key;
        values[i] = value;
        // Grows when three quarters of the slots are taken.
        if (++used * 4 > keys.length * 3) {
            // With 17 slots, the 13th key grows the table to 35 (13*4=52 > 51).
            Object[] oldKeys = keys;
            Object[] oldValues = values;
            keys = new Object[oldKeys.length * 2 + 1];
            values = new Object[keys.length];
            for (int k = 0; k < oldKeys.length; k++) {
                if (oldKeys[k] != null) {
                    // find runs against the new arrays, which are already in the fields at this
                    // point.
                    int j = find(oldKeys[k]);
                    keys[j] = oldKeys[k];
                    values[j] = oldValues[k];
                }
            }
        }
        return null;
    }

    /**
     * Returns the slot holding key, or the first empty slot if none.
     */
    protected int find(Object key) {
        // A null key throws NullPointerException.
        int i = (key.hashCode() & 0x7FFFFFFF) % keys.length;
        // Linear probing. The load limit always leaves an empty slot, so the probe ends.
        while (keys[i] != null && !keys[i].equals(key)) {
            i = (i + 1) % keys.length;
        }
        return i;
    }
}
