package solberel.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A simple reference-sensitive cache.
 */
public
abstract
class Cache
{
    /**
     * misses starts at 1, and reap and clear reset it to 1 as well.
     */
    private long hits, misses = 1;
    private HashMap map;
    private ReferenceQueue refq = new ReferenceQueue();

    /**
     * Marker type a fetch can return to stand for a cached null; get hands back null for it.
     */
    private static final class Null {
    }

    /**
     * A SoftReference, plus a "key" property.
     */
    private static final
    class ValueRef
        extends SoftReference
    {
        final Object key;

        ValueRef(Object key, Object value, ReferenceQueue refq) {
            super(value, refq);
            this.key = key;
        }
    }


    public Cache()
    {
        this( 100);
    }


    public Cache( int size)
    {
        map = new HashMap( size);
    }


    /**
     * No-op hook; being final it cannot be overridden.
     */
    protected final
    void expel( Object AKey, Object AValue)
    {
    }

    protected
    abstract Object fetch(Object key);

    public final
    Object get( Object key)
    {
        Object value = null;
        ValueRef ref;

        // The lock is released during fetch, so two threads missing on one key may both fetch; the
        // later put wins.
        synchronized (this) {
            ref = (ValueRef)map.get(key);
            if (ref != null && (value = ref.get()) != null) {
                ++ hits;
                return value instanceof Null ? null : value;
            }
            ++ misses;
            reap();
        }

        // An exception from fetch propagates before the put, so a failed fetch caches nothing.
        value = fetch( key);

        // If the fetch returned an exception, it will be propogated.  This prevents new references from
        // being added to the cache.
        synchronized (this) {
            map.put( key, new ValueRef( key, value, refq));
        }
        return value;
    }


    /**
     * Whenever anything is registered on the ReferenceQueue,
     * one or more Weak/SoftReferences has been cleared
     * and should be cleaned up.
     */
    private
    void reap()
    {
        ValueRef ref;
        // Drops map entries whose values the collector has cleared, so keys do not accumulate.
        if ((ref = (ValueRef)refq.poll()) != null) {
            do {
                map.remove(ref.key);
            } while ((ref = (ValueRef)refq.poll()) != null);
            // Statistics restart after any collection, with misses at 1 again.
            hits = 0; misses = 1;           // arbitrary
        }
    }


    public
    synchronized void clear()
    {
        hits = 0;
        misses = 1;
        map.clear();
        reap();
    }
}
