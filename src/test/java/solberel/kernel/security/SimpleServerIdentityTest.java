/*
 * Checks how a server identity is verified, using a real security manager built over a temporary
 * users file that accepts admin with secret. Setup points the server root at the temp folder,
 * names the server "one" and starts the manager; teardown unbinds the manager and clears the
 * server properties and the guest property, so no state leaks between tests. Identities are built
 * with the current server name and sent through Java serialization to act like copies from another
 * JVM. Changing the server name between building two identities makes them belong to different
 * servers.
 */
package solberel.kernel.security;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityException;
import jrun.security.JRunSecurityManagerService;
import jrun.security.SimplePrincipal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;

/**
 * How a server identity is checked: itself against the security manager of
 * the server, a copy from the same server by its id or credentials, one of
 * another server through the security manager, a guest by the guest rule.
 */
public class SimpleServerIdentityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The root dir and the name are set before the manager is created, so it starts on this
     * folder, whose SERVER-INF/users.properties holds the single user admin with password secret.
     */
    @Before
    public void securityManager() throws Exception {
        File inf = tmp.newFolder("SERVER-INF");
        FileWriter w = new FileWriter(new File(inf, "users.properties"));
        w.write("admin=secret\n");
        w.close();
        JRun.getServerProperties().setProperty("jrun.server.rootdir", tmp.getRoot().getPath());
        server("one");
        new JRunSecurityManagerService().init();
    }

    @After
    public void clear() throws Exception {
        // Clearing the guest property puts guest access back to its default, which the second test
        // relies on when it accepts a guest before setting the property to false.
        NamingService.getServerContext().unbind("JRunSecurityManager");
        JRun.getServerProperties().clear();
        System.clearProperty("jrun.security.guestAcceccAllowed");
    }

    private static void server(String name) {
        JRun.getServerProperties().setProperty("jrun.server.name", name);
    }

    /**
     * An identity of the current server; a wrong password leaves it
     * unauthenticated, no name makes a guest.
     */
    private static SimpleServerIdentity identity(String name, String password) {
        SimpleServerIdentity id = new SimpleServerIdentity();
        Properties p = null;
        if (name != null) {
            p = new Properties();
            p.setProperty(SimpleServerIdentity.IDENTITY_NAME, name);
            p.setProperty(SimpleServerIdentity.IDENTITY_PASSWORD, password);
        }
        try {
            // A wrong password throws here. The exception is dropped so the caller still gets the
            // identity and can check that it stays unauthenticated; null properties go in
            // unchanged for a guest.
            id.initializeIdentity(p);
        }
        catch (JRunSecurityException e) {
        }
        return id;
    }

    /** The identity as it reaches another JVM. */
    private static SimpleServerIdentity copy(SimpleServerIdentity id) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(id);
        out.close();
        // A full serialize and deserialize round trip, so the result is a separate object built
        // from the stream and not the same instance.
        return (SimpleServerIdentity) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void verifiesItselfAndCopiesOfTheSameServer() throws Exception {
        SimpleServerIdentity id = identity("admin", "secret");
        // A null argument makes the identity verify itself against the server's security manager.
        assertTrue(id.verifyIdentity(null));
        assertEquals(new SimplePrincipal("admin"), id.getSecurityId());
        // Two identities with the same credentials built on the same server compare equal.
        assertTrue(id.equals(identity("admin", "secret")));
        assertTrue(id.verifyIdentity(copy(id)));

        SimpleServerIdentity wrong = identity("admin", "wrong");
        try {
            // A self-check of an identity with a bad password throws instead of returning false.
            wrong.verifyIdentity(null);
            fail();
        }
        catch (JRunSecurityException e) {
        }
        assertFalse(id.equals(wrong));
        // Verifying a copy from the same server compares it with this identity and returns false
        // when they differ, without throwing.
        assertFalse(id.verifyIdentity(copy(wrong)));
        // An unauthenticated identity is not even equal to itself.
        assertFalse(wrong.equals(wrong));
    }

    @Test
    public void identityOfAnotherServerGoesToTheSecurityManager() throws Exception {
        SimpleServerIdentity id = identity("admin", "secret");
        // Identities built after this line carry the name "two", while id keeps "one".
        server("two");
        SimpleServerIdentity other = copy(identity("admin", "secret"));
        SimpleServerIdentity wrong = copy(identity("admin", "wrong"));
        SimpleServerIdentity guest = identity(null, null);

        // Identities from different servers never compare equal, even with the same credentials.
        assertFalse(id.equals(other));
        // Because other is from another server, its credentials are checked by the security
        // manager; good ones are accepted and give the principal admin.
        assertTrue(id.verifyIdentity(other));
        assertEquals(new SimplePrincipal("admin"), other.getSecurityId());
        try {
            // Bad credentials from another server throw, unlike the same-server case, which
            // returns false.
            id.verifyIdentity(wrong);
            fail();
        }
        catch (JRunSecurityException e) {
        }

        // With the guest property unset, a guest is accepted and its security id is the plain
        // string Anonymous, not a SimplePrincipal.
        assertTrue(id.verifyIdentity(guest));
        assertEquals("Anonymous", guest.getSecurityId());
        // Setting the guest property to false makes the same check throw.
        System.setProperty("jrun.security.guestAcceccAllowed", "false");
        try {
            id.verifyIdentity(guest);
            fail();
        }
        catch (JRunSecurityException e) {
        }
    }
}
