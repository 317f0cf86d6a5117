package solberel.scheduler;

/**
 * A source of work for a ThreadPool worker, which calls createRunnable and then invokeRunnable, or
 * destroyRunnable when it will not run the result.
 */
public interface RunnableFactory {

    /**
     * Create a runnable.
     *
     * This method should block until a runnable is available.
     *
     * @return a runnable ready to be run.
     * @exception InterruptedException thrown when interrupted.
     */
    public Runnable createRunnable() throws InterruptedException;

    /**
     * Swap Runnable
     *
     * @param r <code>Runnable</code>
     * @return a <code>Runnable</code>
     * @exception InterruptedException if an error occurs
     */
    public Runnable swapRunnable(Runnable r) throws InterruptedException;
    
    /**
     * Destroy a runnable that will not be invoked.
     *
     * @param r a <code>Runnable</code> value
     * @param reason an <code>int</code> value
     */
    public void destroyRunnable(Runnable r, int reason);

    /**
     * Invoke a runnable.
     *
     * The runnable returned by createRunnable should be passed to this
     * method and run.
     * 
     * @param r a <code>Runnable</code> value
     */
    public void invokeRunnable(Runnable r);

    /**
     * Reason codes passed to destroyRunnable; BUSY is counted as a dropped request by the metrics
     * wrapper in ThreadPool.
     */
    public static final int BUSY      = 1;
    public static final int SHUTDOWN  = 2;
    public static final int EXCEPTION = 3;
}
