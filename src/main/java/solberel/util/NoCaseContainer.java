/*
 * Stores header-style entries under case-insensitive string keys in the inherited keys and values
 * arrays, which share slot indexes, and writes them out as response headers. find hashes a key
 * from four lowercased characters, probes a rehash sequence and then walks linearly, and returns
 * the slot holding an equal key or the first empty one. writeTo emits each live slot. Both methods
 * synchronize on the container.
 */
package solberel.util;

import java.io.IOException;

import jrun.servlet.ServletConnection;

/** 
 * Extension of container I use for header maps.
 */
public final class NoCaseContainer extends MultiKeyContainer {
    /**
     * Maps each char 0-255 to its lowercase form, so keys that differ only in case hash alike.
     */
    private static byte[] codes = new byte[256];

    static {
	for (char c = 0; c < 256; c++)
	    codes[c] = (byte) Character.toLowerCase(c);
    }

    /**
     * Samples the characters at 0, n/4, 2n/4 and 3n/4: for "Content-Type" (12 chars) skip is 3,
     * giving C, t, t, y. An empty key throws StringIndexOutOfBoundsException, and only the low
     * byte of each char is used.
     */
    private int noCaseHashCode(String key) {
	int skip = key.length() / 4;
        int h = codes[key.charAt(0) & 0xFF];
	h = (h << 1) ^ codes[key.charAt(skip) & 0xFF];
	h = (h << 1) ^ codes[key.charAt(skip + skip) & 0xFF];
	h = (h << 1) ^ codes[key.charAt(skip + skip + skip) & 0xFF];
	return h; 
    }

    protected synchronized int find(Object key) {
        if (key == null) throw new NullPointerException();

	String sKey = key.toString();
        int hash = noCaseHashCode(sKey);
        // Masking the sign bit keeps the index non-negative before the modulo.
        int code = (hash & 0x7FFFFFFF) % keys.length;
        int attempts = 0; 
        while (attempts++ < keys.length) {
            Object k = keys[code];
            if (k == null)
                return code;
	    // REMOVED markers are passed over rather than returned, so probing continues past deleted
	    // entries; a match is by identity or by equalsIgnoreCase on toString.
	    if (!FlatHashtable.REMOVED.equals(k)
		    && (k == key || sKey.equalsIgnoreCase(k.toString()))) {
                return code; 
	    }
            hash = (code << 1) ^ attempts ^ hash;
            code = (hash & 0x7FFFFFFF) % keys.length;
        }

        // fall back to a linear probe
        while (attempts-- > 0) {
            Object k = keys[code];
            if (k == null || !FlatHashtable.REMOVED.equals(k)
                    && (k == key || sKey.equalsIgnoreCase(k.toString())))
                return code;
            // Steps one slot at a time from where the rehash sequence stopped, wrapping to 0; this
            // loop runs up to keys.length + 1 times, since the first loop leaves attempts one past
            // the table size.
            code = (code + 1) % keys.length;
        }
        throw new IllegalStateException(); // table is full; should never
                                           // happen
    }

    public synchronized void writeTo(ServletConnection response)
            throws IOException {
        int len = keys.length;
        for (int k = 0; k < len; k++) {
            Object key = keys[k];
            if (key == null || key.equals(FlatHashtable.REMOVED))
                continue;
            // A String[] value writes one header line per non-null entry, all under the same name.
            if (values[k] instanceof String[]) {
                String v[] = (String[]) values[k];
                for (int i = 0; i < v.length; i++) {
                    if (v[i] != null) 
		        response.writeHeader((String) key, v[i]);
		}
            } else if (values[k] != null)
                response.writeHeader((String) key, (String) values[k]);
        }
    }
}
