/*
 * Checks the logger service in two ways. The first deploys it from a jrun.xml through
 * JRunServiceDeployer, with metrics and scheduler services, a console handler and a file handler,
 * and captures System.out and System.err. The second drives a FileLogEventHandler directly to
 * check size-based rotation. Setup fetches the buffered events and swaps in capture streams.
 * Teardown restores the streams, stops any deployer and turns metrics logging off.
 */
package solberel.logger;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.kernel.JRunServiceDeployer;

public class LoggerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The original streams are kept so teardown can put them back.
     */
    PrintStream oldOut = System.out, oldErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    JRunServiceDeployer deployer;

    @Before
    public void setUp() {
        // The returned events are discarded, so the test starts without the earlier ones held in
        // the buffer.
        BufferLogEventHandler.getEvents();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(oldOut);
        System.setErr(oldErr);
        // deployer is set only by the deployment test; the rotation test leaves it null.
        if (deployer != null)
            deployer.stop();
        new LoggerService().setMetricsEnabled(false);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Console and file handlers, levels, the buffered events first, and the metrics line. */
    @Test
    public void logsThroughTheDeployedHandlers() throws Exception {
        // This is logged before anything is deployed, yet it must reach the console ahead of
        // hello.
        LoggerService.createDefaultLogger().logInfo("early");

        System.setProperty("jrun.home", tmp.getRoot().getPath());
        // Server name default and this root make the file handler write to
        // servers/default/logs/default-event.log.
        JRun.setServerProperties("default", tmp.getRoot().getPath() + "/servers/default");
        File xml = tmp.newFile("jrun.xml");
        FileWriter w = new FileWriter(xml);
        // Metrics are logged with frequency 1, in the format "threads" followed by the scheduler's
        // total thread count.
        w.write("<jrun-server>"
                + "<service class=\"solberel.metrics.MetricsService\" name=\"MetricsService\"/>"
                + "<service class=\"solberel.scheduler.SchedulerService\" name=\"SchedulerService\"/>"
                + "<service class=\"solberel.logger.LoggerService\" name=\"LoggerService\">"
                + "<attribute name=\"metricsEnabled\">true</attribute>"
                + "<attribute name=\"metricsLogFrequency\">1</attribute>"
                + "<attribute name=\"metricsFormat\">threads {scheduler.totalTh}</attribute>"
                + "<service class=\"solberel.logger.ConsoleLogEventHandler\" name=\"ConsoleLogEventHandler\"/>"
                + "<service class=\"solberel.logger.FileLogEventHandler\" name=\"FileLogEventHandler\">"
                + "<attribute name=\"filename\">{jrun.server.rootdir}/logs/{jrun.server.name}-event.log</attribute>"
                + "</service></service></jrun-server>");
        w.close();
        deployer = new JRunServiceDeployer();
        deployer.setURL(xml.toURI().toURL());
        // The deployer is registered in a fresh MBean server before start is called.
        MBeanServerFactory.newMBeanServer().registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        deployer.start();

        Logger logger = deployer.getLogger();
        assertTrue(logger instanceof LoggerService);
        logger.logInfo("hello");
        // The debug message must not show at the level in effect, so "hidden" is absent from the
        // output.
        logger.logDebug("hidden");
        logger.logError("bad", new Exception("boom"));
        File file = new File(tmp.getRoot(), "servers/default/logs/default-event.log");
        // Waits up to 40 times 50 ms, about 2 seconds, for the first metrics line to reach the
        // file.
        for (int i = 0; i < 40 && read(file).indexOf("metrics threads") == -1; i++)
            Thread.sleep(50);

        String o = out.toString();
        // Each console line is "MM/DD hh:mm:ss level message"; \R matches any line break.
        assertTrue(o, o.matches("(?s)\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d info early\\R"
                                + "\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d info hello\\R.*"));
        assertTrue(o, o.matches("(?s).*metrics threads \\d+\\R.*"));
        assertEquals(-1, o.indexOf("hidden"));
        String e = err.toString();
        // Errors go to System.err, followed by the exception and its stack trace.
        assertTrue(e, e.matches("(?s)\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d error bad\\R"
                                + "java.lang.Exception: boom\\R\\s+at .*"));

        String log = read(file);
        // In the file, hello, bad and a metrics line appear in that order.
        assertTrue(log, log.matches("(?s).* info hello\\R.* error bad\\R.*metrics threads \\d+\\R.*"));
    }

    /** The file rotates at its size, keeps rotationFiles old files and starts each with the heading. */
    @Test
    public void fileRotatesAndKeepsItsFileCount() throws Exception {
        FileLogEventHandler handler = new FileLogEventHandler();
        String name = new File(tmp.getRoot(), "logs/event.log").getPath();
        handler.setFilename(name);
        // The rotation size is passed as a string.
        handler.setRotationSize("60");
        handler.setRotationFiles(2);
        handler.setHeading("# log");
        // With the format reduced to the message, each line holds just "message number N" and its
        // line break.
        handler.setFormat("{log.message}");
        for (int i = 0; i < 14; i++)
            handler.log(new LogEvent(LogEvent.INFO, "message number " + i));

        // a 6-byte heading and lines of 17 or 18 bytes: each file takes four lines, so 0-3 were dropped
        assertEquals("# log\nmessage number 12\nmessage number 13\n".replace("\n", System.lineSeparator()),
                     read(new File(name)));
        // The 14 lines split as 0-3, 4-7, 8-11 and 12-13, so .1 holds 8 to 11 and .2 holds 4 to 7,
        // each after the heading, which is why the offsets are above 0.
        assertTrue(read(new File(name + ".1")).startsWith("# log"));
        assertTrue(read(new File(name + ".1")).indexOf("message number 8") > 0);
        assertTrue(read(new File(name + ".2")).indexOf("message number 4") > 0);
        assertFalse(new File(name + ".3").exists());
    }
}
