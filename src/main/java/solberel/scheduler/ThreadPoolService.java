/*
 * Base for services whose work runs on a ThreadPool: the subclass supplies the factory and the
 * pool name, and the service lifecycle calls drive the pool. init must precede start, since the
 * pool's init builds the throttle its workers use; stop interrupts the workers and destroy retires
 * the group.
 */
package solberel.scheduler;

import solberel.kernel.ServiceAdapter;
import solberel.metrics.Metrics;

public abstract class ThreadPoolService
    extends ServiceAdapter
    implements ThreadPoolServiceMBean {

    /**
     * getMetricsPrefix is called here during construction, so an override must not rely on
     * subclass fields.
     */
    protected ThreadPool threadPool=new ThreadPool(getMetricsPrefix());
    protected Metrics metrics;

    public ThreadPoolService() {
        // Max is set first because the min and active setters clamp to the current maximum, which
        // is 0 before this; setting min to 1 first would leave it 0.
        setMaxHandlerThreads(20);
        setMinHandlerThreads(1);
        setActiveHandlerThreads(10);
        setThreadWaitTimeout(20);
    }

    public void init() throws Exception {
        super.init();

        metrics = createMetrics();
        threadPool.init(getRunnableFactory(), metrics);
    }
 
    public void start() throws Exception {
        super.start();

        threadPool.start();
    }

    public void stop() throws Exception {
        super.stop();

        threadPool.shutdown();
    }

    /**
     * The pool can't be started again: a daemon group from then on, it is
     * destroyed when its last thread has ended, or now if none is left.
     */
    public void destroy() throws Exception {
        super.destroy();

        // Locked as the group is when a thread ends, so it is destroyed once.
        synchronized (threadPool) {
            threadPool.setDaemon(true);
            if (threadPool.activeCount() == 0) {
                threadPool.destroy();
            }
        }
    }
        
    /**
     * Source of the tasks every worker thread pulls from and runs.
     */
    public abstract RunnableFactory getRunnableFactory();

    public Metrics getMetrics() {
        return metrics;
    }

    public abstract String getMetricsPrefix();

    public int getMinHandlerThreads() {
        return threadPool.minHandlers;
    }

    public void setMinHandlerThreads(int minThreads) {
        threadPool.setMinThreads(minThreads);
    }

    public int getMaxHandlerThreads() {
        return threadPool.maxHandlers;
    }

    public void setMaxHandlerThreads(int maxThreads) {
        threadPool.setMaxThreads(maxThreads);
    }

    public int getActiveHandlerThreads() {
        return threadPool.activeHandlers;
    }

    public void setActiveHandlerThreads(int activeThreads) {
        threadPool.setActiveThreads(activeThreads);
    }

    public void setThreadWaitTimeout(int timeoutSeconds) {
        threadPool.setThreadWaitTimeout(timeoutSeconds);
    }

    public int getThreadWaitTimeout() {
        return threadPool.getThreadWaitTimeout();
    }
}
