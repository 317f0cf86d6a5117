package solberel.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Something like a ThreadLocal Set that supports nested reentrant access.
 * Breadcrumbs can be used to check for and prevent unbounded recursion by keeping track
 * of each recursive access.
 **/
public
class BreadCrumbs
    extends ThreadLocal
{

    /**
     * Adds the specified element to the set if it is not already
     * present.
     *
     * @return <code>true</code> if the element was not already present.
     *         <code>false</code> if the element was already present.
     **/
    public boolean enter( Object AnElement)
    {
        // Creates the per-thread set on first use; the set is never removed, only emptied by
        // leave.
        Set S = (Set)get();
        if (get()==null) set(S = new HashSet());
        // A false return means this element is already being processed higher up the same thread's
        // call chain.
        return S.add( AnElement);
    }

    /**
     * Removes the specified element from the set if it is present.
     **/
    public void leave( Object AnElement)
    {
        ((Set)get()).remove( AnElement);
    }

    /**
     *
     * @return <code>true</code> if the set has at most one element in it.
     **/
    public boolean atBeginning()
    {
        final Set S = (Set)get();
        // An empty set and a set of one both count as the outermost level.
        return (S==null) || (S.size()==0) || (S.size()==1);
    }

}
