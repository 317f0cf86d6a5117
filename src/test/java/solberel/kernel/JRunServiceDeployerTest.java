/*
 * Drives JRunServiceDeployer end to end: deploy writes the services into a jrun.xml in a temporary
 * folder, registers a new deployer in a new MBeanServer and starts it, and the tests then check
 * the MBeans, attributes and lifecycle order it produced. Probe is the service under test; it
 * appends each lifecycle step and vote to the static calls list and stores itself in probes by
 * name on init, which is how the tests reach the deployed instances. Both statics are shared by
 * all tests, so setUp empties them before each one.
 */
package solberel.kernel;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.logger.BufferLogEventHandler;
import solberel.logger.LogEvent;

public class JRunServiceDeployerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lifecycle calls in the order they happened, e.g. "Outer.init". */
    static Vector calls = new Vector();
    /**
     * Deployed Probe instances keyed by service name, filled in init; a name deployed twice keeps
     * the later instance.
     */
    static Hashtable probes = new Hashtable();

    /**
     * The setters here become the writable attributes that the deployer fills from attribute
     * elements; setPeer receives the repeated peer attribute, and vote is the operation that
     * invokeChain calls.
     */
    public interface ProbeMBean extends ConfigurableServicePartitionMBean {
        void setCount(int count);
        void setDelay(long delay);
        void setEnabled(boolean enabled);
        void setPath(String path);
        void setPeer(String peer);
        void setPair(Pair pair);
        void setAnswer(boolean answer);
        Boolean vote();
    }

    public static class Probe extends ConfigurableServicePartition implements ProbeMBean {
        int count;
        long delay;
        boolean enabled;
        String path;
        /**
         * Collects every peer value, since setPeer appends rather than replaces.
         */
        Vector peers = new Vector();
        Pair pair;
        /**
         * Defaults to true, so in a chain only a probe configured with answer false stops it.
         */
        boolean answer = true;

        public void setCount(int count) { this.count = count; }
        public void setDelay(long delay) { this.delay = delay; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public void setPath(String path) { this.path = path; }
        public void setPeer(String peer) { peers.add(peer); }
        public void setPair(Pair pair) { this.pair = pair; }
        public void setAnswer(boolean answer) { this.answer = answer; }

        public Boolean vote() {
            calls.add(getName() + ".vote");
            return Boolean.valueOf(answer);
        }

        public void init() throws Exception {
            // Recorded before super.init, so the instance is reachable in probes even if the
            // parent init throws.
            probes.put(getName(), this);
            calls.add(getName() + ".init");
            super.init();
        }

        public void start() throws Exception {
            calls.add(getName() + ".start");
            super.start();
        }

        public void stop() throws Exception {
            calls.add(getName() + ".stop");
            super.stop();
        }

        public void destroy() throws Exception {
            calls.add(getName() + ".destroy");
            super.destroy();
        }
    }

    /** A typed attribute value, filled by set(name, value). */
    public static class Pair {
        /**
         * Holds the nested attribute values, e.g. identity-name mapped to default after
         * placeholder substitution.
         */
        Properties props = new Properties();

        public void set(String name, String value) { props.setProperty(name, value); }
    }

    /** A compliant MBean that is not a service. */
    public interface PlainMBean {
    }

    public static class Plain implements PlainMBean {
    }

    MBeanServer server;
    JRunServiceDeployer deployer;

    @Before
    public void setUp() {
        // Clearing here keeps one test's records out of the next.
        calls.clear();
        probes.clear();
        BufferLogEventHandler.getEvents();
        // Points jrun.home at the temporary folder; with server name default and root /srv/default
        // set below, {jrun.server.rootdir}/logs/{jrun.server.name}.log resolves to
        // /srv/default/logs/default.log.
        System.setProperty("jrun.home", tmp.getRoot().getPath());
        JRun.setServerProperties("default", "/srv/default");
    }

    /**
     * Builds a service element for Probe by its binary name, where the $ marks the nested class,
     * with body placed inside so probes can nest.
     */
    static String probe(String name, String body) {
        return "<service class=\"solberel.kernel.JRunServiceDeployerTest$Probe\" name=\""
            + name + "\">" + body + "</service>";
    }

    /**
     * Can run once per test, since newFile throws when jrun.xml already exists in the folder. A
     * fresh MBeanServer keeps registrations from an earlier test out; the deployer is registered
     * before start, and the services it deploys are then found in this same server.
     */
    void deploy(String services) throws Exception {
        File f = tmp.newFile("jrun.xml");
        FileWriter w = new FileWriter(f);
        w.write("<jrun-server>" + services + "</jrun-server>");
        w.close();
        server = MBeanServerFactory.newMBeanServer();
        deployer = new JRunServiceDeployer();
        deployer.setURL(f.toURI().toURL());
        server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        deployer.start();
    }

    /** Nested services are configured, registered under their domains and driven in order. */
    @Test
    public void deploysNestedServicesThroughTheirLifecycle() throws Exception {
        // Exercises conversion: count parses to an int, the name Enabled sets enabled despite the
        // capital, 9000000000 is beyond int range so delay needs a long, peer given twice calls
        // setPeer twice, and the typed pair attribute builds a Pair whose inner attributes go
        // through set with placeholders resolved.
        deploy(probe("Outer",
                     "<attribute name=\"count\">7</attribute>"
                     + "<attribute name=\"Enabled\">true</attribute>"
                     + "<attribute name=\"delay\">9000000000</attribute>"
                     + "<attribute name=\"path\">{jrun.server.rootdir}/logs/{jrun.server.name}.log</attribute>"
                     + "<attribute name=\"peer\">a</attribute><attribute name=\"peer\">b</attribute>"
                     + "<attribute name=\"pair\" type=\"solberel.kernel.JRunServiceDeployerTest$Pair\">"
                     + "<attribute name=\"identity-name\">{jrun.server.name}</attribute></attribute>"
                     + probe("Inner", probe("Leaf", ""))));

        Probe outer = (Probe) probes.get("Outer");
        assertEquals(7, outer.count);
        assertTrue(outer.enabled);
        assertEquals(9000000000L, outer.delay);
        assertEquals("/srv/default/logs/default.log", outer.path);
        assertEquals("[a, b]", outer.peers.toString());
        assertEquals("default", outer.pair.props.getProperty("identity-name"));

        // A top-level service lands in DefaultDomain; a nested one takes the chain of parent
        // names, joined by dots, as its domain: Outer, then Outer.Inner.
        assertTrue(server.isRegistered(new ObjectName("DefaultDomain:service=Outer")));
        assertTrue(server.isRegistered(new ObjectName("Outer:service=Inner")));
        ObjectName leaf = new ObjectName("Outer.Inner:service=Leaf");
        assertTrue(server.isRegistered(leaf));
        assertEquals(new Integer(Service.STARTED), server.getAttribute(leaf, "Status"));

        deployer.stop();
        deployer.destroy();
        // Each phase runs over the whole tree parent first, and stop and destroy keep that same
        // order instead of reversing it.
        assertEquals("[Outer.init, Inner.init, Leaf.init, Outer.start, Inner.start, Leaf.start,"
                     + " Outer.stop, Inner.stop, Leaf.stop, Outer.destroy, Inner.destroy, Leaf.destroy]",
                     calls.toString());
        // The leaf is still registered after destroy, with its status back to UNINITIALIZED.
        assertEquals(new Integer(Service.UNINITIALIZED), server.getAttribute(leaf, "Status"));
    }

    /** A class that is not a service is refused; the services after it are still deployed. */
    @Test
    public void refusesAClassThatIsNotAService() throws Exception {
        String plain = "<service class=\"solberel.kernel.JRunServiceDeployerTest$Plain\" name=\"Plain\"/>";
        // One Plain sits at top level before After and one sits inside After before Inner, so both
        // a sibling refusal and a nested refusal are checked.
        deploy(plain + probe("After", plain + probe("Inner", "")));

        ArrayList events = BufferLogEventHandler.getEvents();
        // Two events, one per refused Plain.
        assertEquals(2, events.size());
        assertNotNull(probes.get("Inner"));
        String line = ((LogEvent) events.get(0)).getFormattedMessage("{log.level} {log.message}{log.exception}");
        assertTrue(line, line.startsWith("error Failed to deploy service solberel.kernel.JRunServiceDeployerTest$Plain"));
        assertTrue(line, line.indexOf("ServiceException: Class solberel.kernel.JRunServiceDeployerTest$Plain"
                                      + " is not a service") > 0);
        // The empty domain means the server's default domain, where a top-level Plain would have
        // been registered.
        assertFalse(server.isRegistered(new ObjectName(":service=Plain")));
        assertNotNull(probes.get("After"));
    }

    /** invokeChain calls the children in order until one answers FALSE. */
    @Test
    public void invokeChainStopsAtFalse() throws Exception {
        deploy(probe("Chain", probe("A", "") + probe("B", "<attribute name=\"answer\">false</attribute>")
                     + probe("C", "")));
        // Drops the init and start records so only the votes remain.
        calls.clear();

        ((Probe) probes.get("Chain")).invokeChain("vote", null, null);

        // A voted true and B voted false, so C is never asked; Chain itself does not vote.
        assertEquals("[A.vote, B.vote]", calls.toString());
    }
}
