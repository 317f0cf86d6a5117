/*
 * HashMap that also keeps its keys and values in two parallel lists in insertion order, so
 * iterator, keys and get(int) follow that order while lookups stay hashed. put, remove and clear
 * change both lists at the same index, keeping each key paired with its value.
 */
package solberel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OrderedHashMap extends HashMap {

    private ArrayList orderedKeys;
    private ArrayList orderedElements;

    public OrderedHashMap() {
	orderedKeys = new ArrayList();
	orderedElements = new ArrayList();
    }

    public Iterator iterator() {
	return orderedElements.iterator();
    }

    public Object get(int index) {
	return orderedElements.get(index);
    }

    public Iterator keys() {
	return orderedKeys.iterator();
    }

    /**
     * Replacing a key moves it to the end of the order.
     */
    public Object put(Object key, Object value) {
	// Checked before super.put, because afterwards the key is present either way; put("a",1),
	// put("b",2), put("a",3) leaves the order b, a.
	boolean replaced = containsKey(key);
	Object obj = super.put(key, value);

	if (replaced) {
	    int index = orderedKeys.indexOf(key);

	    orderedKeys.remove(index);
	    orderedElements.remove(index);
	}

	orderedKeys.add(key);
	orderedElements.add(value);

	return obj;
    }

    public Object remove(Object key) {
	Object obj = super.remove(key);

	int index = orderedKeys.indexOf(key);

	if (index >= 0) {
	    orderedKeys.remove(index);
	    orderedElements.remove(index);
	}

	return obj;
    }

    public void clear() {
	super.clear();
	orderedKeys.clear();
	orderedElements.clear();
    }
}
