/*
 * Tests deploy a SchedulerService from a generated jrun.xml through JRunServiceDeployer and then
 * drive it only through MBeanServer invoke calls. Each test calls deploy first, which sets the
 * shared server and scheduler fields; call then invokes the schedule-style operations that take a
 * Runnable and a long. Every Task appends its name to the shared ran vector and marks whether it
 * ran on a WorkerThread, so the assertions check both run order and which thread ran each task.
 */
package solberel.scheduler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.Service;

public class SchedulerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MBeanServer server;
    ObjectName scheduler;
    /**
     * A Vector, so that pool threads can append while the test thread polls and reads it.
     */
    Vector ran = new Vector();

    /**
     * Call once per test and before call or any invoke. The attributes string is spliced in as the
     * service element's children, and an empty string keeps the defaults. A second call in the
     * same test would fail, because TemporaryFolder.newFile throws when jrun.xml already exists.
     */
    void deploy(String attributes) throws Exception {
        File xml = tmp.newFile("jrun.xml");
        FileWriter w = new FileWriter(xml);
        w.write("<jrun-server><service class=\"solberel.scheduler.SchedulerService\" name=\"SchedulerService\">"
                + attributes + "</service></jrun-server>");
        w.close();
        server = MBeanServerFactory.newMBeanServer();
        JRunServiceDeployer deployer = new JRunServiceDeployer();
        deployer.setURL(xml.toURI().toURL());
        server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        deployer.start();
        // The invoke calls address the service by this name, which matches the name attribute
        // written into jrun.xml.
        scheduler = new ObjectName(":service=SchedulerService");
    }

    Object call(String op, Runnable r, long when) throws Exception {
        // The signature must match the operation's parameters: the boxed Long travels in the
        // arguments while the signature names the primitive "long".
        return server.invoke(scheduler, op, new Object[] { r, new Long(when) },
                             new String[] { Runnable.class.getName(), "long" });
    }

    /** Records its name and whether it ran on a pool thread; waits for release when given one. */
    class Task implements Runnable {
        String name;
        Object release;

        Task(String name) { this.name = name; }

        public void run() {
            // The suffix " off the pool" shows that the task ran on a thread that is not a
            // WorkerThread, such as the test thread itself.
            ran.add(name + (Thread.currentThread() instanceof WorkerThread ? "" : " off the pool"));
            if (release != null) {
                synchronized (release) {
                    // The wait is capped at 5000 ms, so a task whose notify is missed still ends.
                    try { release.wait(5000); } catch (InterruptedException e) { }
                }
            }
        }
    }

    /** Tasks run on pool threads in time order, a cancelled one never runs, shutdown objects run. */
    @Test
    public void runsTasksInTimeOrder() throws Exception {
        deploy("<attribute name=\"minHandlerThreads\">2</attribute>");
        long now = System.currentTimeMillis();
        Task c = new Task("c"), cancelled = new Task("cancelled");
        // The tasks are scheduled out of order: c at +300 ms absolute, a at +100 ms relative,
        // cancelled at +150 ms and b at +200 ms, so the expected run order is a, b, c.
        call("schedule", c, now + 300);
        call("scheduleFromNow", new Task("a"), 100);
        call("scheduleFromNow", cancelled, 150);
        call("schedule", new Task("b"), now + 200);
        assertEquals(new Integer(1), server.invoke(scheduler, "cancel", new Object[] { cancelled },
                                                   new String[] { Runnable.class.getName() }));
        // Polls for at most 40 × 50 ms = 2 s until three tasks have run.
        for (int i = 0; i < 40 && ran.size() < 3; i++)
            Thread.sleep(50);
        // The extra 100 ms gives any further run time to show up before the exact list is
        // compared.
        Thread.sleep(100);
        assertEquals("[a, b, c]", ran.toString());

        server.invoke(scheduler, "registerForShutDown", new Object[] { new Task("exit") },
                      new String[] { Runnable.class.getName() });
        // The last element is checked right after this call returns, so the registered object has
        // to run on the invoking test thread, hence " off the pool".
        server.invoke(scheduler, "shutdownObjects", null, null);
        assertEquals("exit off the pool", ran.lastElement());
    }

    /** A stopped scheduler starts again, and a task scheduled after the start runs. */
    @Test
    public void startsAgainAfterAStop() throws Exception {
        deploy("");
        server.invoke(scheduler, "stop", null, null);
        // Gives the stopped scheduler's threads time to wind down before start is called again.
        Thread.sleep(200);
        server.invoke(scheduler, "start", null, null);
        assertEquals(new Integer(Service.STARTED), server.getAttribute(scheduler, "Status"));
        call("scheduleFromNow", new Task("after"), 0);
        for (int i = 0; i < 40 && ran.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("[after]", ran.toString());
    }

    /** A task waiting for a busy active thread longer than the wait timeout is dropped. */
    @Test
    public void waiterTimesOutAfterTheThreadWaitTimeout() throws Exception {
        // There is one active handler thread, so the waiter scheduled 50 ms later needs the slot
        // that busy holds. The test expects the 1300 ms sleep to outlast the threadWaitTimeout of
        // 1, so the waiter gives up and never runs.
        deploy("<attribute name=\"minHandlerThreads\">2</attribute>"
               + "<attribute name=\"activeHandlerThreads\">1</attribute>"
               + "<attribute name=\"threadWaitTimeout\">1</attribute>");
        Task busy = new Task("busy");
        busy.release = new Object();
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The timeout message goes to System.err, so it is captured here and restored in the
        // finally block.
        System.setErr(new PrintStream(err, true));
        try {
            call("scheduleFromNow", busy, 0);
            call("scheduleFromNow", new Task("waiter"), 50);
            Thread.sleep(1300);
            synchronized (busy.release) {
                // Wakes busy before its 5000 ms wait ends, so busy finishes and its thread is
                // freed.
                busy.release.notify();
            }
            Thread.sleep(200);
        }
        finally {
            System.setErr(oldErr);
        }
        assertEquals("[busy]", ran.toString());
        assertTrue(err.toString(), err.toString().indexOf("Timed out waiting for a free request handler thread") > 0);
    }
}
