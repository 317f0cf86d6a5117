package solberel.scheduler;

public interface SchedulerServiceMBean extends ThreadPoolServiceMBean {

    /**
     * when is an absolute time in milliseconds.
     */
    public void schedule(Runnable r, long when);

    /**
     * Schedule from now.
     *
     * @param r a <code>Runnable</code> value
     * @param when a <code>long</code> value
     */
    public void scheduleFromNow(Runnable r, long when);

    public int cancel(Runnable r);

    public void registerForShutDown(Runnable object);

    public void shutdownObjects();

}
