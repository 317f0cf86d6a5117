/*
 * Checks NetAccessController's access rules for combinations of jrun.subnet.restriction and
 * jrun.trusted.hosts. controller sets the properties, empties the singleton field m_instance by
 * reflection and calls initialize, so each rule set is read afresh. reset clears both properties
 * and the singleton after every test so none carries over.
 */
package solberel.kernel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The access rules of NetAccessController under each setting of jrun.subnet.restriction and
 * jrun.trusted.hosts. The addresses checked are only compared, never called.
 */
public class NetAccessControllerTest {

    @After
    public void reset() throws Exception {
        System.clearProperty("jrun.subnet.restriction");
        System.clearProperty("jrun.trusted.hosts");
        setInstance(null);
    }

    /**
     * Writes the private static m_instance directly; null drops the current controller.
     */
    private static void setInstance(NetAccessController c) throws Exception {
        Field f = NetAccessController.class.getDeclaredField("m_instance");
        f.setAccessible(true);
        f.set(null, c);
    }

    /** A fresh controller configured from the given properties (null leaves one unset). */
    private static NetAccessController controller(String mask, String hosts) throws Exception {
        setInstance(null);
        if (mask != null) System.setProperty("jrun.subnet.restriction", mask);
        if (hosts != null) System.setProperty("jrun.trusted.hosts", hosts);
        NetAccessController.initialize();
        return NetAccessController.getInstance();
    }

    @Test
    public void accessRules() throws Exception {
        // With neither property set, loopback is admitted and any other address is refused.
        NetAccessController c = controller(null, null);
        assertTrue(c.canAccess("127.0.0.1"));
        assertFalse(c.canAccess("192.0.2.1"));

        c = controller("255.255.255.0", "*");
        assertTrue(c.canAccess("192.0.2.1"));

        // Properties stay set until reset, so each call in this test sets both. Entries are
        // trimmed of spaces, and localhost admits 127.0.0.1.
        c = controller("", " localhost , 192.0.2.7 ");
        assertTrue(c.canAccess("127.0.0.1"));
        assertTrue(c.canAccess("192.0.2.7"));
        assertFalse(c.canAccess("192.0.2.8"));
    }

    @Test
    public void subnetMaskAdmitsTheLocalSubnet() throws Exception {
        String local = null;
        InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for (int i = 0; i < all.length && local == null; i++) {
            if (all[i].getAddress().length == 4) local = all[i].getHostAddress();
        }
        Assume.assumeNotNull(local);
        String net = local.substring(0, local.lastIndexOf('.') + 1);
        int last = Integer.parseInt(local.substring(net.length()));
        int first = Integer.parseInt(local.substring(0, local.indexOf('.')));
        String outside = ((first + 1) % 224) + local.substring(local.indexOf('.'));

        NetAccessController c = controller("255.255.255.0", null);
        assertTrue(c.canAccess(net + ((last + 1) % 256)));
        assertTrue(c.canAccess("127.0.0.1"));
        assertFalse(c.canAccess(outside));
        assertFalse(c.canAccess("::1"));
    }
}
