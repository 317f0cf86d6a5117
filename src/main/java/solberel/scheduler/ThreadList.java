package solberel.scheduler;

/**
 * List that keeps track of a number of WorkerThreads
 *
 */
public final class ThreadList {
    private WorkerThread head, tail;

    /**
     * Add to the end of the list.
     *
     * @param wt a <code>WorkerThread</code> value
     */
    synchronized void enqueue(WorkerThread wt) {
        if (tail == null) {
            head=tail=wt; wt.next=null;
        } else {
            tail.next = wt; wt.next = null; tail=wt;
        }
    }

    /**
     * Access in stack fashion
     *
     * @param wt a <code>WorkerThread</code> value
     */
    synchronized void push(WorkerThread wt) {
        // Works on an empty list too, where the new thread becomes both head and tail.
        wt.next=head; head=wt;
        if (tail==null) {
            tail=wt;
        }
    }

    /**
     * Remove from the head of this list.
     *
     * @return a <code>WorkerThread</code> value
     */
    synchronized WorkerThread remove() {
        WorkerThread wt=head;
        if (wt!=null) {
            if ((head=wt.next)==null) {
                tail=null;
            }
            // Clearing next is what makes contains report false for a removed thread.
            wt.next=null;
        }
        return wt;
    }

    /**
     * Cancel a WorkerThread from this list.
     *
     * @param wt a <code>WorkerThread</code> value
     * @return false if the thread was not in the list
     */
    synchronized boolean cancel(WorkerThread wt) {
        WorkerThread prev;
        // Walks the list to find the predecessor; it does nothing if the thread is absent.
        if (head != wt) {
            prev=head;
            while (prev != null) {
                if (prev.next==wt) {
                    prev.next = wt.next;
                    wt.next=null;
                    if (tail==wt) {
                        tail=prev;
                    }
                    return true;
                }
                prev=prev.next;
            }
            return false;
        } else {
            if ((head=wt.next)==null) {
                tail=null;
            }
            wt.next=null;
            return true;
        }
    }
 
    /**
     * Query if this <code>ThreadList</code> contains a specific worker thread
     *
     * @param wt a <code>WorkerThread</code> value
     * @return a <code>boolean</code> value
     */
    synchronized boolean contains(WorkerThread wt) {
        // Membership test in constant time: every member except the tail has a non-null next. This
        // relies on removed threads having next cleared.
        return wt==tail || wt.next!=null;
    }
}
