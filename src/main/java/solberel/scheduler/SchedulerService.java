/*
 * Runs timed tasks on the pool's worker threads, keeping due times and runnables in parallel
 * arrays that form a min-heap on time, guarded by lock. schedule inserts an entry and wakes a
 * waiter; each worker, using this object as its factory, blocks in createRunnable until the root
 * is due, removes it and runs it. cancel blanks entries in place, and createRunnable drops them as
 * they reach the root. Shutdown objects run from the JVM hook installed by start, or from destroy.
 */
package solberel.scheduler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A scheduler service
 */
public class SchedulerService extends ThreadPoolService
    implements Scheduler, RunnableFactory, Runnable {

    /**
     * times[i] is the due time in milliseconds of tasks[i]; within the first count slots no time
     * is later than those at 2i+1 and 2i+2.
     */
    private long[] times;
    private Runnable[] tasks;
    private static final int INITIAL_SIZE = 250;
    /**
     * Integer arithmetic makes this 166; createRunnable shrinks the arrays back to INITIAL_SIZE
     * once count drops below it.
     */
    private static final int THRESHOLD_SIZE = (2*INITIAL_SIZE/3);

    private static final int MAX_INCREMENT = 5000;

    private int count;
    /**
     * Guards times, tasks and count; waiting workers sleep on its monitor.
     */
    private Object lock = new Object();

    private boolean testmode = false;
    private ArrayList shutDownObjects;
    private Thread shutdownHook;

    /**
     * Start this <code>Scheduler</code>
     *
     * @exception Exception if an error occurs
     */
    public void start() throws Exception {
        super.start();

        initArrays();
        count = 0;

        // The hook thread calls run, so the shutdown objects run at JVM exit.
        shutdownHook = new Thread(this);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public String getMetricsPrefix() {
        return "scheduler";
    }

    public RunnableFactory getRunnableFactory() {
        return this;
    }

    /**
     * Replaces both arrays with INITIAL_SIZE ones, keeping the first count entries, so count must
     * not exceed INITIAL_SIZE; createRunnable calls it only below THRESHOLD_SIZE.
     */
    protected void initArrays() {
        if (shutDownObjects == null) {
            shutDownObjects = new ArrayList();
        }
        long[] newtimes = new long[INITIAL_SIZE];
        Runnable[] newtasks = new Runnable[INITIAL_SIZE];

        if (count > 0) {
            System.arraycopy(times, 0, newtimes, 0, count);
            System.arraycopy(tasks, 0, newtasks, 0, count);
        }

        times = newtimes;
        tasks = newtasks;
    }

    /**
     * Runs the shutdown objects now instead of at JVM exit: the shutdown hook
     * would otherwise keep this scheduler, and through it the server's
     * services, after a restart.
     */
    public void destroy() throws Exception {
        super.destroy();
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        shutdownObjects();
    }

    private Runnable remove() {
        Runnable r = tasks[0];

        // Decrementing first makes count the last used slot, whose entry moves to the root and is
        // cleared there.
        tasks[0] = tasks[--count];
        times[0] = times[count];
        tasks[count] = null;

        // count2 counts the slots that have a child: 5 remaining entries give count2 = 2, so only
        // slots 0 and 1 can sink.
        for (int i = 0, count2 = count / 2, j; i < count2; i=j) {
            j = 2 * i + 1;
            if (j + 1 < count && times[j + 1] < times[j]) {
                j++;
            }
            if (times[i] <= times[j]) {
                break;
            }
            long t = times[i];
            times[i] = times[j];
            times[j] = t;
            
            Runnable r2 = tasks[i];
            tasks[i] = tasks[j];
            tasks[j] = r2;
        }
        return r;
    }

    private void insert(Runnable r, long when) {
        // Full arrays grow by twice the count, at most MAX_INCREMENT: 250 slots grow to 750, while
        // 3000 grow by 5000, not 6000, to 8000.
        if (count == times.length) {
            int increaseBy = count*2;
            
            if (increaseBy > MAX_INCREMENT) {
                increaseBy = MAX_INCREMENT;
            }

            long[] newtimes = new long[count + increaseBy];
            System.arraycopy(times, 0, newtimes, 0, count);
            times = newtimes;

            Runnable[]newtasks = new Runnable[count + increaseBy];
            System.arraycopy(tasks, 0, newtasks, 0, count);
            tasks = newtasks;
        }
        
        // The new entry starts in the first free slot with j as its parent, e.g. slot 4 has parent
        // 1.
        int i = count++;
        int j = (i-1)/2;
        times[i] = when;
        tasks[i] = r;

        // sift the new entry up the heap
        for (; i > 0 && times[i] < times[j]; i = j, j = (i-1)/2) {
            long t = times[i];
            times[i] = times[j];
            times[j] = t;
            
            Runnable r2 = tasks[i];
            tasks[i] = tasks[j];
            tasks[j] = r2;
        }
    }

    public Runnable createRunnable() throws InterruptedException {
        Runnable r=null;

        synchronized (lock) {
            while (r == null) {
                long now = System.currentTimeMillis();
                // Sleeps with no timeout while empty, otherwise until the root is due; after any
                // wakeup the clock and the root are read again.
                while (count == 0 || now < times[0]) {
                    if (count == 0) {
                        lock.wait();
                    } else {
                        long timeout = times[0]-now;
                        lock.wait(timeout);
                    }
                    now = System.currentTimeMillis();
                }
                // remove returns null for an entry blanked by cancel, so the outer loop waits for
                // the next one.
                r= remove();
                
                if (count < THRESHOLD_SIZE && times.length > INITIAL_SIZE) {
                    initArrays();
                }
            }
            
            //TODO Is this next line needed anymore?
            
            lock.notify();

        }
 
        return r;
    }

    public Runnable swapRunnable(Runnable r) throws InterruptedException {
        // Always returns null, ignoring r.
        return null;
    }

    public void destroyRunnable(Runnable r) {
    }

    public void invokeRunnable(Runnable r) {
        r.run();
    }
    
    /**
     * reason is ignored, and destroyRunnable(Runnable) has no body, so nothing is done with r.
     */
    public void destroyRunnable(Runnable r, int reason) {
        destroyRunnable(r);
    }

    public void schedule(Runnable r, long when) {
        synchronized (lock) {
            insert(r, when);
            // Wakes one waiting worker so it rereads the root, which may now be an earlier entry.
            lock.notify();
        }
    }

    public void scheduleFromNow(Runnable r, long when) {
        // when is a delay in milliseconds: 5000 at time T schedules for T + 5000.
        schedule(r, System.currentTimeMillis()+when);
    }
        
    public void registerForShutDown(Runnable object) {
        shutDownObjects.add(object);
    }
    
    /**
     * Matches are nulled but keep their times, so heap order holds; a task scheduled twice gives
     * 2.
     */
    public int cancel(Runnable r) {
        int n=0;

        synchronized (lock) {
            for (int i=0; i<count;i++){
                if (tasks[i] == r) {
                    tasks[i] = null;
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Prints to standard output each live entry already due and each slot whose time is later than
     * a child's.
     */
    protected void dump() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            if (tasks[i] == null) continue;
            if (times[i] - now < 0) {
                System.out.println("Hold on! This one needs to run: " + 
                                   times[i]  + " (due " + (times[i] - now) +
                                   "ms from now) " + 
                                   tasks[i].getClass().getName());
            }
            
            int left = 2*i+1;
            int right = left + 1;
            if ( 
                (left < count && times[i] > times[left]) ||
                (right < count && times[i] > times[right])) {
                System.out.println("heap error at " + i + 
                                   " left " + left +
                                   " right " + right);
            }
        }
    }

    public void run() {
        shutdownObjects();
    }

    /**
     * Runs in registration order; an exception from one propagates and the later ones are not run.
     */
    public void shutdownObjects() {
        Iterator iter = shutDownObjects.iterator();
        while (iter.hasNext()) {
            ((Runnable)iter.next()).run();
        }
    }

}
