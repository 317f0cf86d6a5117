package solberel.util;

/**
 * A hash table kept in two parallel arrays with open addressing. A removed entry leaves the
 * REMOVED marker in its key slot, so probes for other keys continue past it.
 */
public class FlatHashtable {

    /** Marks the key slot of a removed entry. */
    public static final Object REMOVED = new Object();

    protected Object[] keys = new Object[17];
    protected Object[] values = new Object[17];

    /** Slots holding a key or the REMOVED marker. */
    private int used;

    public synchronized Object get(Object key) {
        int i = find(key);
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
        // Grows when three quarters of the slots are taken, dropping the REMOVED markers.
        if (++used * 4 > keys.length * 3) {
            Object[] oldKeys = keys;
            Object[] oldValues = values;
            keys = new Object[oldKeys.length * 2 + 1];
            values = new Object[keys.length];
            used = 0;
            for (int k = 0; k < oldKeys.length; k++) {
                if (oldKeys[k] != null && oldKeys[k] != REMOVED) {
                    int j = find(oldKeys[k]);
                    keys[j] = oldKeys[k];
                    values[j] = oldValues[k];
                    used++;
                }
            }
        }
        return null;
    }

    public synchronized Object remove(Object key) {
        int i = find(key);
        if (keys[i] == null) {
            return null;
        }
        Object old = values[i];
        keys[i] = REMOVED;
        values[i] = null;
        return old;
    }

    /**
     * Returns the slot holding key, or the first empty slot if none; REMOVED markers are
     * skipped.
     */
    protected int find(Object key) {
        int i = (key.hashCode() & 0x7FFFFFFF) % keys.length;
        while (keys[i] != null && (keys[i] == REMOVED || !keys[i].equals(key))) {
            i = (i + 1) % keys.length;
        }
        return i;
    }
}
