package solberel.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * @synopsis Like java.util.Hashtable except multiple values can be associated
 *           with a single key.
 **/

public class MultiKeyContainer extends FlatHashtable {
    /**
     * Associates 'value' with 'key'.  If a previous value was already associated 
     * with 'key' then it is remapped to a String array of the previous value and 
     * 'value'.  
     * 
     * @param key The object to associate 'value' with.
     * @param value The object associated with 'key'
     * @return The previous value associated with 'key', or null if there was none
     */
    public synchronized Object add(Object key, String value) {
	// Returns the previously stored object, which may already be a String[].
	Object old = put(key, value);
	if (old != null) {
	    if (old instanceof String[]) {
		String[] oldv = (String[]) old;
		// Appends to the end: ["a","b"] plus "c" gives ["a","b","c"].
		String[] v = new String[1+oldv.length];
		System.arraycopy(oldv, 0, v, 0, oldv.length);
		v[oldv.length] = value;
		put(key, v);
	    } 
	    else {
		String[] v = {(String)old, value};
		put(key, v);
	    }
	}
	return old;
    }

    public synchronized void add(Hashtable h) {
	for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
	    Object key = e.nextElement();
	    Object o = h.get(key);
	    // Only String and String[] values are copied; other value types are skipped.
	    if (o instanceof String[]) {
		String[] v = (String[]) o;
		for (int i = 0; i < v.length; i++) add(key, v[i]);
	    }
	    else if (o instanceof String) {
		add(key, (String) o);
	    }
	}
    }

    public Object get(Object key) {
	Object value = super.get(key);

	if (value instanceof String[]) {
	    // get returns only the first value stored for the key; getAll returns them all.
	    return ((String[]) value)[0];
	}
	else {
	    return value;
	}

    }

    public String[] getAll(Object key) {
	Object o = super.get(key);
	if (o instanceof String[]) return (String[]) o;
	if (o != null) {
	    String[] v = {(String) o};
	    return v;
	}
	return null;
    }

    /**
     * Scratch buffer reused across calls and grown when a query string is longer. unescape decodes
     * into it in place.
     */
    private char[] sb;

    /**
     * Decodes in place, writing at j, which never passes i, because each escape shrinks: "%41" is
     * 3 chars down to 1, "%u0041" is 6 down to 1, and '+' becomes a space. A '%' too close to the
     * end is kept literally.
     */
    private String unescape(int off, int end, char[] sb, String enc) {
	int j = off;
	for (int i = off; i < end; i++) {
	    char c = sb[i];
	    if (c == '+') {
		c = ' ';
	    }
	    else if (c == '%') {
		// Make sure there are enough chars.
		if (i + 6 <= end && sb[i+ 1] == 'u') {
		    int ic = Character.digit(sb[i + 2], 16);
		    ic = (ic << 4) | Character.digit(sb[i + 3], 16);
		    ic = (ic << 4) | Character.digit(sb[i + 4], 16);
		    c =  (char) ((ic << 4) | Character.digit(sb[i + 5], 16));
		    i += 5;
		}
		else if (i + 3 <= end) {
		    int ic = Character.digit(sb[i + 1], 16);
		    c =  (char) ((ic << 4) | Character.digit(sb[i + 2], 16));
		    i += 2;
		}	
	    }
	    sb[j++] = c;
	}
	String str = String.copyValueOf(sb, off, j - off);
	if (enc != null) {
	    try {
		// After %XX decoding each char holds one byte. Re-encoding as ISO-8859-1 recovers those
		// bytes, which are then decoded with enc; for example, "%C3%A9" under UTF-8 gives one
		// character. An unknown enc raises IllegalArgumentException.
		str = new String(str.getBytes("ISO-8859-1"), enc);
	    } catch (UnsupportedEncodingException e) {
		throw new IllegalArgumentException(e.getMessage());
	    }
	}

	return str;
    }

    public synchronized void addQueryString(String queryString, String enc) {
	int i, j;
	if (queryString == null) return;
	int end = queryString.length();
	if (sb == null || sb.length < end) sb = new char[end];
	queryString.getChars(0, end, sb, 0);

	// Each pass handles one '&'-separated pair, and i then skips past the '&'.
	for (i = 0; i < end; i = j + 1) {
	    String key = null;
	    String value = "";
      
	    for (j = i; j < end; j++) {
		if (sb[j] == '&') break;
		// Only the first '=' splits the pair, so "a=b=c" gives key "a" and value "b=c".
		if (sb[j] == '=' && key == null) {
		    key = unescape(i, j, sb, enc);
		    i = j + 1;
		}
	    }

	    // A pair with no '=' becomes a key with the empty value "".
	    if (key == null) key = unescape(i, j, sb, enc);
	    else value = unescape(i, j, sb, enc);

	    // Pairs with an empty key, such as "=x" or the gap in "&&", are dropped.
	    if (key.length() > 0) add(key, value);
	}
    }
}
