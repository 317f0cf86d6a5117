/*
 * Checks the IIOP stub _ClusterableService_Stub against a real RMIBroker. setUp registers the
 * broker in an MBeanServer, starts a client ORB and a server ORB on a free localhost port, exports
 * the broker, ties it to the server ORB and keeps its stub in ref. Each test wraps a reference in
 * a fresh stub by copying its delegate: a reference taken through the client ORB gives remote
 * calls, and ref itself gives colocated ones. tearDown unexports the broker, allowing for a test
 * that already did so, then shuts down and destroys both ORBs.
 */
package solberel.cluster;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

import solberel.rmi.Invocation;
import solberel.rmi.RMIBroker;

/**
 * The RMIBroker exported through an ORB on localhost and reached through
 * _ClusterableService_Stub, from a second ORB and from its own.
 */
public class ClusterableServiceStubTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own broker and MBeanServer;
     * the ORBs and ref are set in setUp.
     */
    ORB serverOrb, clientOrb;
    RMIBroker broker = new RMIBroker();
    MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    ObjectImpl ref;

    @Before
    public void setUp() throws Exception {
        // The invocations below name this object name as their subsystem, and getName on it
        // answers RMIBroker.
        mbs.registerMBean(broker, new ObjectName(":service=RMIBroker"));
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        Properties p = new Properties();
        p.put("com.sun.corba.ee.ORBServerHost", "localhost");
        // short socket waits, so that destroy does not wait 2 s for a reader thread
        p.put("com.sun.corba.ee.transport.ORBTCPTimeouts", "100:300:20");
        // The client ORB is built before the port and local optimization are added to p, so only
        // the server ORB listens on that port.
        clientOrb = ORB.init(new String[0], p);
        p.put("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
        // Local optimization lets a stub over ref call the servant in-process, which the colocated
        // case checks with Util.isLocal.
        p.put("com.sun.corba.ee.ORBAllowLocalOptimization", "true");
        serverOrb = ORB.init(new String[0], p);
        PortableRemoteObject.exportObject(broker);
        // The tie made by exportObject is bound to the server ORB before toStub, so the stub
        // refers to an object served by serverOrb.
        Util.getTie(broker).orb(serverOrb);
        ref = (ObjectImpl) PortableRemoteObject.toStub(broker);
    }

    @After
    public void tearDown() throws Exception {
        try {
            PortableRemoteObject.unexportObject(broker);
        }
        catch (NoSuchObjectException e) {
            // the test has unexported it
        }
        // Passing true makes shutdown wait for pending requests before destroy; the client ORB is
        // closed first.
        clientOrb.shutdown(true);
        clientOrb.destroy();
        serverOrb.shutdown(true);
        serverOrb.destroy();
    }

    /** The stub over the given reference, as the static stub factory makes it. */
    static ClusterableService stub(org.omg.CORBA.Object o) {
        // The typed stub takes over the delegate of the given reference, so whether its calls are
        // remote or local depends only on where o came from.
        _ClusterableService_Stub stub = new _ClusterableService_Stub();
        stub._set_delegate(((ObjectImpl) o)._get_delegate());
        return stub;
    }

    /**
     * Builds a request with no arguments; the subsystem is an MBean object name string, and the
     * method may be null, as in the discovery case.
     */
    static Invocation invocation(String subsystem, String method, boolean discovery) {
        Invocation inv = new Invocation();
        inv.setSubsystem(subsystem);
        inv.setMethodName(method);
        inv.setArgs(new Object[0]);
        inv.setDiscovery(discovery);
        return inv;
    }

    @Test
    public void remoteAndColocatedCalls() throws Exception {
        // Turning ref into a string on the server ORB and back on the client ORB gives a reference
        // that the client reaches over the network, so it is not local.
        ClusterableService remote = stub(clientOrb.string_to_object(serverOrb.object_to_string(ref)));
        assertFalse(Util.isLocal((_ClusterableService_Stub) remote));
        assertEquals(broker.getServerInfo(), remote.getServerInfo());
        assertEquals(broker.getRemoteHostIP(), remote.getRemoteHostIP());

        Invocation inv = invocation(":service=RMIBroker", "getName", false);
        // The request's own method result stays null while the reply carries RMIBroker, so the
        // reply is a separate object built on the server side.
        Invocation reply = remote.invoke(inv);
        assertNull(reply.getThrowable());
        assertEquals("RMIBroker", reply.getMethodResult());
        assertNull(inv.getMethodResult());

        // Colocated: the servant gets a copy of the argument, the caller a copy of the reply.
        ClusterableService local = stub(ref);
        assertTrue(Util.isLocal((_ClusterableService_Stub) local));
        assertEquals(broker.getServerInfo(), local.getServerInfo());
        // In a discovery call to an unregistered subsystem, the reply carries the broker's peers
        // as known services and a NameNotFoundException as its throwable, not as a thrown
        // exception. The caller's Invocation is left unchanged.
        inv = invocation(":service=Missing", null, true);
        reply = local.invoke(inv);
        assertNotSame(inv, reply);
        assertNull(inv.getKnownServices());
        assertEquals(broker.getPeers(), reply.getKnownServices());
        assertTrue(reply.getThrowable() instanceof NameNotFoundException);
        assertFalse(inv.threwThrowable());
    }

    /** A CORBA system exception reaches the caller as the matching RemoteException. */
    @Test
    public void systemExceptionIsMappedToRemoteException() throws Exception {
        ClusterableService remote = stub(clientOrb.string_to_object(serverOrb.object_to_string(ref)));
        // Unexporting after the stub is made leaves the client holding a dangling reference. The
        // resulting OBJECT_NOT_EXIST reaches the caller as NoSuchObjectException, with the CORBA
        // exception as detail. tearDown then meets a second unexport and ignores its
        // NoSuchObjectException.
        PortableRemoteObject.unexportObject(broker);
        try {
            remote.getServerInfo();
            fail();
        }
        catch (NoSuchObjectException e) {
            assertTrue(e.detail instanceof org.omg.CORBA.OBJECT_NOT_EXIST);
        }
    }
}
