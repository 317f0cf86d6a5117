/*
 * Runs one pool thread that repeatedly asks its RunnableFactory for a runnable, runs it, and asks
 * swapRunnable for the next one until none is left. Runnables still held when a run fails are
 * handed back through destroyRunnable. When the thread exits, the thread group is cast to
 * ThreadPool and its cleanupHandler is called. Between runs the thread also stores a servlet
 * request and a pair of filter stacks for code running on it.
 */
package solberel.scheduler;

import java.util.Stack;

import solberel.instrument.MethodInstrumentor;
import solberel.util.IntStack;

public final
class WorkerThread
    extends Thread
{

    /**
     * Set by markStart before each runnable is invoked and read by the static currentTimeMillis,
     * so it is the start time of the current run.
     */
    long            startTime;
    private Object  servletRequest;
    boolean         delayed;

    /**
     * Parallel to filterTargetStack: each push adds an index of 0 and a target, and each pop
     * removes one of each.
     */
    private IntStack    filterIndexStack;
    private Stack       filterTargetStack;
    private boolean shutdown;
    private RunnableFactory factory;

    boolean isNew     = true;
    WorkerThread next;


    public WorkerThread(ThreadGroup tg, String name, RunnableFactory factory)
    {
        super( tg, name);
        this.shutdown = false;
        this.factory = factory;
    }

    public void run()
    {
        try {
            Runnable runnable = null;
            while (true) {
                runnable = null;
                try {
                    // A null here skips the inner loop, and the outer loop asks the factory again
                    // unless the thread is shut down or interrupted.
                    runnable = factory.createRunnable();
                    while (runnable != null) {
                        markStart();
                        factory.invokeRunnable( runnable);

                        // A shutdown seen after a run destroys that runnable with SHUTDOWN and exits
                        // through the InterruptedException handler; it is nulled so that the
                        // finally block does not destroy it again.
                        if (shutdown) {
                            factory.destroyRunnable( runnable, RunnableFactory.SHUTDOWN);
                            runnable = null;
                            throw new InterruptedException();
                        }
                        runnable = factory.swapRunnable( runnable);
                        // swapRunnable may hand back a different runnable; during shutdown it is
                        // destroyed with SHUTDOWN rather than run.
                        if (shutdown&&(runnable!=null)) {
                            factory.destroyRunnable(runnable, RunnableFactory.SHUTDOWN);
                            runnable = null;
                            throw new InterruptedException();
                        }
                    }
                }
                catch (InterruptedException ex) {
                    return;
                }
                catch (Throwable t) {
                    t.printStackTrace( System.err);
                }
                finally {
                    // Whatever runnable is still held here gets destroyed with EXCEPTION
                    if (runnable != null) {
                        factory.destroyRunnable( runnable, RunnableFactory.EXCEPTION);
                        runnable = null;
                    }
                }
                if (shutdown) return;
                if (isInterrupted()) return;
            }
        }
        finally {
            ((ThreadPool)getThreadGroup()).cleanupHandler();
        }
    }

    /**
     * The flag is set before the interrupt, so run sees shutdown once the current runnable
     * returns, even if that runnable clears the interrupt status.
     */
    public void interrupt()
    {
        this.shutdown = true;
        super.interrupt();
    }

    public boolean isShutdown()
    {
        return shutdown;
    }


    private void markStart()
    {
        startTime = System.currentTimeMillis();
        MethodInstrumentor.clearRequestThreadResults();
    }

    /**
     * Called on a WorkerThread, this returns the start time of the current run. On any other
     * thread the cast fails and the wall clock is returned.
     */
    public static final long currentTimeMillis()
    {
        try {
            return ((WorkerThread)Thread.currentThread()).startTime;
        }
        catch (java.lang.ClassCastException ex) {
            return System.currentTimeMillis();
        }
    }

    public Object getServletRequest()
    {
        return servletRequest;
    }

    public void setServletRequest(Object request)
    {
        this.servletRequest = request;
    }

    public void pushFilterTarget(Object target)
    {
        initStack();
        filterIndexStack.push(0);
        filterTargetStack.push(target);
    }

    public Object popFilterTarget()
    {
        initStack();
        filterIndexStack.pop();
        return filterTargetStack.pop();
    }

    /**
     * Returns the index on top and stores it plus one, so after a push, successive calls return 0,
     * 1, 2. A matching push must come first.
     */
    public int getFilterIndex()
    {
        initStack();
        int n = filterIndexStack.pop();
        filterIndexStack.push(n+1);
        return n;
    }

    public void clearFilterStack()
    {
        initStack();
        filterIndexStack.clear();
        filterTargetStack.clear();
    }

    /**
     * Both stacks are created together on first use, so checking one for null covers both.
     */
    private final void initStack()
    {
        if (filterIndexStack==null) {
            filterIndexStack = new IntStack();
            filterTargetStack = new Stack();
        }
    }

}
