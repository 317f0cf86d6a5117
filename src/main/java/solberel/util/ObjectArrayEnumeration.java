/*
 * Enumerates the given array's elements in index order, holding the array itself rather than a
 * copy.
 */
package solberel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ObjectArrayEnumeration implements Enumeration {
    Object[] _array;

    int _count = 0;

    /**
     * With no array, hasMoreElements is false at once and nextElement throws
     * NoSuchElementException.
     */
    public ObjectArrayEnumeration() {
        _count = 0;
        _array = null;
    }

    public ObjectArrayEnumeration(Object[] array) {
        if (array == null) array = new Object[0];
        _array = array;

    }

    public boolean hasMoreElements() {
        return (_array != null && _array.length > _count);
    }

    public Object nextElement() {
        if (hasMoreElements() == false) throw new NoSuchElementException();
        Object obj = _array[_count];
        _count++;
        return obj;
    }
}
