/*
 * Tests drive StackMutex and WorkerThread with throwaway RunnableFactory stubs. worker starts a
 * WorkerThread whose factory hands out one runnable wrapping a Body and throws
 * InterruptedException on the next request, which the tests rely on to end the thread so join
 * returns. waitForState polls a thread's state so each later waiter starts only after the earlier
 * one has blocked, which fixes the order in which they arrive at the mutex.
 */
package solberel.scheduler;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * StackMutex hands the mutex to the worker that waited last; a worker that times out withdraws.
 * A worker that is shut down destroys its runnable.
 */
public class StackMutexTest {

    /**
     * Lets the test lambdas throw checked exceptions; worker rethrows them wrapped in a
     * RuntimeException.
     */
    interface Body {
        void run() throws Exception;
    }

    /** A worker of a pool that runs body once and then ends. */
    private static WorkerThread worker(ThreadPool pool, String name, final Body body) {
        WorkerThread t = new WorkerThread(pool, name, new RunnableFactory() {
            boolean given;
            // Synchronized because the worker thread reads and sets given. The first request
            // returns the body and any later request throws, which ends the worker.
            public synchronized Runnable createRunnable() throws InterruptedException {
                if (given) throw new InterruptedException();
                given = true;
                return () -> {
                    try {
                        body.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                };
            }
            public Runnable swapRunnable(Runnable r) {
                return null;
            }
            public void destroyRunnable(Runnable r, int reason) {
            }
            public void invokeRunnable(Runnable r) {
                r.run();
            }
        });
        t.start();
        return t;
    }

    private static void waitForState(Thread t, Thread.State state) throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 s and then asserts, so a thread that never reaches the
        // state fails the test instead of hanging.
        for (int i = 0; i < 500 && t.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, t.getState());
    }

    /** A runnable that runs while the worker is shut down is destroyed once, as SHUTDOWN. */
    @Test
    public void shutdownDestroysTheRunningRunnableOnce() throws Exception {
        ThreadPool pool = new ThreadPool("shutdown");
        pool.init(null, null);
        final List reasons = Collections.synchronizedList(new ArrayList());
        WorkerThread t = new WorkerThread(pool, "w", new RunnableFactory() {
            public Runnable createRunnable() {
                // The runnable interrupts its own thread, so the worker is shut down while this
                // runnable is running; the test expects exactly one destroyRunnable call, with
                // reason SHUTDOWN.
                return () -> Thread.currentThread().interrupt();
            }
            public Runnable swapRunnable(Runnable r) {
                return r;
            }
            public void destroyRunnable(Runnable r, int reason) {
                reasons.add(Integer.valueOf(reason));
            }
            public void invokeRunnable(Runnable r) {
                r.run();
            }
        });
        t.start();
        t.join(5000);
        assertEquals(List.of(Integer.valueOf(RunnableFactory.SHUTDOWN)), reasons);
    }

    @Test
    public void lastWaiterEntersFirst() throws Exception {
        ThreadPool pool = new ThreadPool("mutex");
        pool.init(null, null);
        final StackMutex mutex = new StackMutex();
        final List order = Collections.synchronizedList(new ArrayList());
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // a holds the mutex until release is counted down, and entered makes sure a owns it before
        // b and c arrive.
        WorkerThread a = worker(pool, "a", () -> {
            mutex.enter(5000);
            order.add("a");
            entered.countDown();
            release.await();
            mutex.exit();
        });
        entered.await();
        Body waiter = () -> {
            mutex.enter(5000);
            order.add(Thread.currentThread().getName());
            mutex.exit();
        };
        WorkerThread b = worker(pool, "b", waiter);
        // b must be blocked in its timed enter before c starts, so that c is the later of the two
        // waiters.
        waitForState(b, Thread.State.TIMED_WAITING);
        WorkerThread c = worker(pool, "c", waiter);
        waitForState(c, Thread.State.TIMED_WAITING);
        WorkerThread d = worker(pool, "d", () -> {
            try {
                // d waits only 50 ms while a still holds the mutex, so it times out. It is joined
                // before release, which puts its timeout in the list before anything else enters.
                mutex.enter(50);
                order.add("d");
            } catch (InterruptedException timedOut) {
                order.add("d timed out");
            }
        });
        d.join(5000);
        release.countDown();
        a.join(5000);
        b.join(5000);
        c.join(5000);
        // After a exits, the last waiter, c, enters before b; the timed-out d has withdrawn and
        // takes no turn.
        assertEquals(List.of("a", "d timed out", "c", "b"), order);
    }
}
