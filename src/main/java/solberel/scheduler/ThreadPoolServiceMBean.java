package solberel.scheduler;

import solberel.kernel.ServiceMBean;

/**
 * Management attributes for pool sizing; values below 1 are raised to 1 and min and active are
 * kept at or below max. The wait timeout is in seconds.
 */
public interface ThreadPoolServiceMBean extends ServiceMBean {
    /**
     * Gets the MinThreads attribute of the ThreadPoolServiceMBean object
     *
     * @return The minThreads value
     */
    public int getMinHandlerThreads();

    /**
     * Sets the MinThreads attribute of the ThreadPoolServiceMBean object
     *
     * @param minThreads The new minThreads value
     */
    public void setMinHandlerThreads(int minThreads);

    /**
     * Gets the MaxThreads attribute of the ThreadPoolServiceMBean object
     *
     * @return The maxThreads value
     */
    public int getMaxHandlerThreads();

    /**
     * Sets the MaxThreads attribute of the ThreadPoolServiceMBean object
     *
     * @param maxThreads The new maxThreads value
     */
    public void setMaxHandlerThreads(int maxThreads);

    /**
     * Gets the ActiveThreads attribute of the ThreadPool object
     *
     * @return The activeThreads value
     */
    public int getActiveHandlerThreads();

    /**
     * Sets the ActiveThreads attribute of the ThreadPool object
     *
     * @param activeThreads The new activeThreads value
     */
    public void setActiveHandlerThreads(int activeThreads);

    /**
     * Sets the ThreadWaitTimeout attribute of the ThreadPoolServiceMBean object
     *
     * @param timeoutSeconds The new timeoutSeconds value
     */
    public void setThreadWaitTimeout(int timeoutSeconds);

    /**
     * Gets the ThreadWaitTimeout attribute of the ThreadPoolServiceMBean object
     *
     * @return The threadWaitTimeout value
     */
    public int getThreadWaitTimeout();
}
