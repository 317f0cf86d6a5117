package solberel.scheduler;

import solberel.metrics.Metrics;
import solberel.metrics.MetricsConstants;
import solberel.util.RB;

public final class ThreadPool
    extends ThreadGroup
    implements MetricsConstants {

    protected RunnableFactory service;
    protected Metrics metrics;
    /**
     * minHandlers, activeHandlers and maxHandlers are thread counts; threadTimeout is in seconds.
     */
    protected int minHandlers, activeHandlers, maxHandlers, threadTimeout;
    protected int listeningMetric, busyMetric, waitingMetric, delayMetric;
    protected int idleMetric, totalMetric, gotDelayed, gotDropped;
    private Throttle throttle;

    /**
     * Counts workers and limits concurrent invocations to activeHandlers. Threads over the limit
     * queue FIFO until a slot frees or the wait timeout passes.
     */
    final class Throttle {

        // total is the total number of WorkerThreads.
        // This can be changed anytime and hence need to be
        // serialized on this.

        int total;

        // busy is the number of threads currently servicing
        // requests.

        int busy;

        // listening is the number of threads currently blocked
        // waiting to listen for a request

        int listening;

        // justSpawned is the number of threads which have just been
        // spawned and have not yet listen for requests. If it is
        // m and there is a new request. Instead of spawning another
        // thread when listening < m, we should just buffer the
        // incoming request and let the m threads notice this. Once a
        // thread gets past creatRunnable it is no longer "just"
        // spawned

        int justSpawned;

        // The queue of worker threads that are delaying because
        // activeHandlers threads are already busy

        ThreadList queue=new ThreadList();

        synchronized void spawned() {
            total++;
            justSpawned++;
        }

        synchronized void died() {
            total--;
        }

        /**
         * Upcall when about to listen. If newly spawned change
         * this status.
         *
         * @param isNew a <code>boolean</code> value
         */
        synchronized void listening(boolean isNew) {
            if (isNew) {
                justSpawned--;
            }
            listening++; 
        }

        /**
         * Enter mutual exclusion
         */
        void enter() {
            // Lets the thread run if fewer than activeHandlers are busy; otherwise it queues until
            // exit hands over its slot.
            WorkerThread wt = (WorkerThread)Thread.currentThread();

            synchronized (this) {
                if (busy < activeHandlers) {
                    busy++;
                    return;
                }

                // Marked delayed so DownstreamMetrics counts the request and its delay.
                wt.delayed = true;
                queue.enqueue(wt);
            }
            
            synchronized (wt) {
                // The deadline is measured from wt.startTime, and the timeout is in seconds, e.g.
                // 20 gives 20000 ms.
                long now, deadline=wt.startTime+1000*getThreadWaitTimeout();
                while (queue.contains(wt)) {
                    if ((now=System.currentTimeMillis()) >= deadline) {
                        // A slot that exit handed over just before is passed on.
                        if (!queue.cancel(wt)) {
                            exit();
                        }
                        throw new RuntimeException
                            (RB.getString(this, "ThreadPool.Timeout"));
                    }
                    
                    // Interrupts are swallowed, so only a handover or the deadline ends the wait.
                    try {
                        wt.wait(deadline-now);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }

        /**
         * Exit mutual exclusion
         */
        void exit() {
            // Hands the busy slot straight to the first queued thread without decrementing busy,
            // keeping the count exact.
            WorkerThread next;

            synchronized (this) {
                if ((next=queue.remove())==null) {
                    busy--;
                    return;
                }
            }

            synchronized (next) {
                next.notify();
            }
        }
    }

    private long handlerId=0;

    /**
     * Construct a thread pool using the RunnableFactory
     *
     * @param groupName a <code>String</code> value
     * @param factory a <code>RunnableFactory</code> value
     */
    public ThreadPool(String groupName, RunnableFactory factory) {
        super(groupName);

        init(factory, null);
    }

    /**
     * Construct a thread pool that uses an init method to initialize
     * the service.
     *
     * @param groupName a <code>String</code> value
     */
    public ThreadPool(String groupName) {
        super(groupName);
    }

    /**
     * Initialize the pool with a service and metrics
     *
     * @param service a <code>RunnableFactory</code> value
     * @param metrics a <code>Metrics</code> value
     */
    public void init(RunnableFactory service, Metrics metrics) {
        this.service=service;
        this.metrics=metrics;

        throttle=new Throttle();

        if (metrics != null) {
            listeningMetric=metrics.createMetric(getName()+"."+"listenTh");
            waitingMetric=metrics.createMetric(getName()+"."+"delayTh");
            idleMetric=metrics.createMetric(getName()+"."+"idleTh");
            busyMetric=metrics.createMetric(getName()+"."+"busyTh");
            totalMetric=metrics.createMetric(getName()+"."+"totalTh");
            gotDelayed=metrics.createMetric(getName()+"."+"delayRq", true);
            gotDropped=metrics.createMetric(getName()+"."+"droppedRq", true);
            delayMetric=metrics.createMetric(getName()+"."+"delayMs", true);
        }
    }

    /**
     * Start this <code>ThreadPool</code>
     */
    public void start() {
        for (int i = 0; i < minHandlers; ++i) {
            spawnHandler();
        }
    }

    /**
     * Thread names are the group name plus an increasing counter. With metrics, the factory chain
     * is Upstream, then Throttle, then Downstream, then the service.
     */
    protected void spawnHandler() {
        String threadName = getName() + '-' + handlerId++;

        WorkerThread t;
        if (metrics != null) {
            t = new WorkerThread(this, threadName, new UpstreamMetrics
                                 (new ThreadThrottle(new DownstreamMetrics
                                                     (service))));
            metrics.updateMetric(totalMetric, 1);
            metrics.updateMetric(idleMetric, 1);
        } else {
            t = new WorkerThread(this, threadName, 
                                 new ThreadThrottle(service));
        }

        // Counted before start so the new thread is counted in justSpawned and no extra thread is
        // spawned for the same demand.
        throttle.spawned();
        t.start();
    }

    /**
     * The cleanupHandler method
     */
    public void cleanupHandler() {
        if (metrics != null) {
            metrics.updateMetric(totalMetric, -1);
            metrics.updateMetric(idleMetric, -1);
        }
        throttle.died();
    }

    /**
     * UpstreamMetrics exists so that we can collect metrics
     */
    final class UpstreamMetrics implements RunnableFactory {

        RunnableFactory factory;

        UpstreamMetrics(RunnableFactory factory) {
            this.factory = factory;
        }

        public Runnable createRunnable() throws InterruptedException {
            metrics.updateMetric(listeningMetric, 1);
            metrics.updateMetric(idleMetric, -1);
            try {
                return factory.createRunnable();
            } finally {
                metrics.updateMetric(listeningMetric, -1);
                metrics.updateMetric(idleMetric, 1);
            }
        }

        /**
         * Swap Runnable
         *
         * @param r <code>Runnable</code>
         * @return a <code>Runnable</code>
         * @exception InterruptedException if an error occurs
         */
        public Runnable swapRunnable(Runnable r) 
            throws InterruptedException {
            return factory.swapRunnable(r);
        }

        public void destroyRunnable(Runnable r, int reason) {
            factory.destroyRunnable(r, reason);
        }

        public void invokeRunnable(Runnable r) {
            // Idle moves to waiting here; DownstreamMetrics then moves waiting to busy once the
            // throttle admits the call.
            metrics.updateMetric(idleMetric, -1);
            metrics.updateMetric(waitingMetric, 1);
            try {
                factory.invokeRunnable(r);
            } finally {
                metrics.updateMetric(waitingMetric, -1);
                metrics.updateMetric(idleMetric, 1);
            }
        }
    }

    /**
     * DownstreamMetrics calls the real service and collects metrics
     */
    final class DownstreamMetrics implements RunnableFactory {

        RunnableFactory factory;

        DownstreamMetrics(RunnableFactory factory) {
            this.factory = factory;
        }

        public Runnable createRunnable() throws InterruptedException {
            return factory.createRunnable();
        }

        public Runnable swapRunnable(Runnable r) 
            throws InterruptedException {
            return factory.swapRunnable(r);
        }

        public void destroyRunnable(Runnable r, int reason) {
            if (reason == RunnableFactory.BUSY) {
                metrics.updateMetric(gotDropped, 1);
            }
            factory.destroyRunnable(r, reason);
        }

        public void invokeRunnable(Runnable r) {
            WorkerThread wt=(WorkerThread)Thread.currentThread();
            if (wt.delayed) {
                metrics.updateMetric(gotDelayed, 1);
                long t=System.currentTimeMillis();
                // Delay since startTime in ms, cast to int for the metric.
                metrics.updateMetric(delayMetric, (int)(t-wt.startTime));
            }
            metrics.updateMetric(waitingMetric, -1);
            metrics.updateMetric(busyMetric, 1);
            try {
                factory.invokeRunnable(r);
            } finally {
                metrics.updateMetric(busyMetric, -1);
                metrics.updateMetric(waitingMetric, 1);
            }
        }
    }

    /**
     * ThreadThrottle throttles thread behavior
     */
    final class ThreadThrottle implements RunnableFactory {

        RunnableFactory factory;

        ThreadThrottle(RunnableFactory factory) {
            this.factory = factory;
        }

        /**
         * Fetches work, then decides under the throttle lock whether to drop it, spawn another
         * listener, or retire this thread.
         */
        public Runnable createRunnable() throws InterruptedException {
            Runnable r=null;
            WorkerThread wt=(WorkerThread)Thread.currentThread();

            // First call flips the thread out of justSpawned into listening; isNew is cleared so
            // it happens once.
            throttle.listening(wt.isNew);
            wt.isNew=false;

            try {
                // try to read the request
                if ((r=factory.createRunnable())!=null) {
                    // if interrupted, the runnable is destroyed
                    if (wt.isInterrupted()) {
                        factory.destroyRunnable
                            (r, RunnableFactory.EXCEPTION);
                        r=null;
                        throw new InterruptedException();
                    }
                }
            } finally {
                boolean destroy = false;

                synchronized (throttle) {
                    throttle.listening--;
                    
                    // Threads that will soon be listening: those listening now plus those spawned
                    // but not yet listening.
                    int willListen=throttle.listening+throttle.justSpawned;

                    if (r != null) {
                        // Dropped only when no listener remains, the pool is at maxHandlers and
                        // all active slots are busy.
                        if (willListen <= 0 && 
                            throttle.total >= maxHandlers &&
                            throttle.busy >= activeHandlers) {
                            // This means that there are no more
                            // threads available and nobody is
                            // waiting for one. The thread count
                            // should be at the maximum and all
                            // threads are busy. We don't have to
                            // buffer this message. Drop it!
                            destroy = true;
                        } else if (willListen < minHandlers &&
                                   throttle.total < maxHandlers) {
                            // This means that we need to create
                            // more threads
                            spawnHandler();
                        }
                    } else {
                        // No work and enough listeners remain: the InterruptedException tells the
                        // worker to exit and shrink the pool.
                        if (willListen >= minHandlers) {
                            // there are many threads listening. We
                            // don't need another one
                            throw new InterruptedException();
                        }
                    }
                }

                if (destroy) {
                    // Destroyed outside the throttle lock so the factory's code does not run while
                    // it is held.
                    factory.destroyRunnable(r, RunnableFactory.BUSY);
                    r = null;
                }
            }

            return r;
        }

        /**
         * Swap Runnable
         *
         * @param r <code>Runnable</code>
         * @return a <code>Runnable</code>
         * @exception InterruptedException if an error occurs
         */
        public Runnable swapRunnable(Runnable r) 
            throws InterruptedException {
            return factory.swapRunnable(r);
        }

        public void destroyRunnable(Runnable r, int reason) {
            factory.destroyRunnable(r, reason);
        }

        public void invokeRunnable(Runnable r) {
            throttle.enter();
            try {
                factory.invokeRunnable(r);
            } finally {
                throttle.exit();
            }
        }
    }

    /**
     * Sets the MinThreads attribute of the ThreadPool object
     *
     * @param i The new minThreads value
     */
    public void setMinThreads(int i) {
        // Clamped to 1..maxHandlers; maxHandlers must be set first, as ThreadPoolService's
        // constructor does.
        if (i < 1) i = 1;

        if (i > maxHandlers) {
            i = maxHandlers;
        }

        minHandlers = i;
    }

    /**
     * Sets the ActiveThreads attribute of the ThreadPool object
     *
     * @param i The new activeThreads value
     */
    public void setActiveThreads(int i) {
        if (i < 1) i = 1;

        if (i > maxHandlers) {
            i = maxHandlers;
        }

        activeHandlers = i;
    }

    /**
     * Sets the MaxThreads attribute of the ThreadPool object
     *
     * @param i The new maxThreads value
     */
    public void setMaxThreads(int i) {
        if (i < 1) i = 1;

        // Lowering the maximum also lowers min and active so neither exceeds it.
        if (minHandlers > i) minHandlers = i;
        if (activeHandlers > i) activeHandlers = i;
        
        maxHandlers = i;
    }

    /**
     * Sets the ThreadWaitTimeout attribute of the ThreadPool object
     *
     * @param timeoutSeconds The new timeoutSeconds
     */
    public void setThreadWaitTimeout(int timeoutSeconds) {
        threadTimeout = timeoutSeconds;
    }

    /**
     * Gets the ThreadWaitTimeout attribute of the ThreadPool object
     *
     * @return The threadWaitTimeout value
     */
    public int getThreadWaitTimeout() {
        return threadTimeout;
    }

    /**
     * When this thread pool is shutdown. All the worker thread which
     * are sitting in poll are interrupted.
     */
    public synchronized void shutdown() {
        // enumerate may return fewer threads than the array holds; only the returned count are
        // interrupted.
        Thread [] list=new Thread[activeCount()];
        int nHandlers=enumerate(list, false);
        while (nHandlers-- > 0) {
            (list[nHandlers]).interrupt();
        }
    }
}
