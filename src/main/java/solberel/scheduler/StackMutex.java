package solberel.scheduler;

/**
 * A simple mutex which is LIFO instead of FIFO
 */
public class StackMutex {

    private boolean busy;
    private ThreadList stack=new ThreadList();

    /**
     * Enter into mutual exclusion.
     *
     * @param timeout the time to wait.
     * @exception InterruptedException thrown when interrupted.
     */
    public void enter(long timeout) throws InterruptedException {
        // Only WorkerThread callers are supported; any other thread fails this cast.
        WorkerThread wt = (WorkerThread)Thread.currentThread();

        long now, deadline;
        synchronized (this) {
            if (busy) {
                // Pushed while holding this monitor, so exit cannot miss a waiter.
                stack.push(wt);
            } else {
                busy=true;
                return;
            }

            now=System.currentTimeMillis();
            deadline=now+timeout;
        }

        synchronized (wt) {
            try {
                // exit removes the thread from the stack before notifying it, so leaving the list
                // means ownership was handed over and busy stays true.
                while (stack.contains(wt)) {
                    if (now >= deadline) {
                        throw new InterruptedException();
                    }
                    wt.wait(deadline-now);
                    now=System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                // On timeout or interrupt the thread withdraws so exit never hands the mutex to a
                // thread that has gone; a mutex that exit handed over just before is passed on.
                if (!stack.cancel(wt)) {
                    exit();
                }
                throw ex;
            }
        }
    }

    /**
     * Exit from mutual exclusion.
     */
    public void exit() {
        WorkerThread next;

        synchronized (this) {
            if ((next=stack.remove())==null) {
                busy=false;
                return;
            }
        }

        synchronized (next) {
            next.notify();
        }
    }

}
