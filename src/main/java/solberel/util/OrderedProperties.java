package solberel.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties that remember the order in which their keys were first put; keys() enumerates
 * them in that order.
 */
public class OrderedProperties extends Properties {

    private Vector order = new Vector();

    public synchronized Object put(Object key, Object value) {
        // Only the first put records the key, so replacing a value keeps its place.
        if (!containsKey(key)) {
            order.addElement(key);
        }
        return super.put(key, value);
    }

    public synchronized Enumeration keys() {
        // Enumerates a copy, so later puts do not affect an enumeration in progress.
        return ((Vector) order.clone()).elements();
    }
}
