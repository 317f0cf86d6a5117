/*
 * Checks cluster invocation through Invocation with three in-memory members, a, b and c. Each
 * member records its calls in the shared calls list, can be marked gone to throw ConnectException,
 * and can return a peer list that replaces the invocation's known services. The call helper runs
 * one invocation under an algorithm and keeps the returned member list for the next call, so
 * removed and learnt members carry across calls. The tests cover round-robin failover, a pinned
 * call that does not fail over, a server-side exception that is not retried, and broadcast to
 * every live member.
 */
package solberel.rmi;

import static org.junit.Assert.*;

import java.rmi.ConnectException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import solberel.cluster.BroadcastAlgorithm;
import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.cluster.RoundRobinAlgorithm;
import solberel.cluster.ServerInfo;

public class InvocationTest {

    /** Calls in the order the members received them, e.g. "b.getValue". */
    Vector calls = new Vector();

    /** A cluster member that answers with its name, or fails as one that is gone. */
    class Member implements ClusterableService {
        String name;
        boolean gone;
        /** The members its reply names, as a broker's does. */
        ArrayList peers;

        Member(String name) { this.name = name; }

        /**
         * A gone member throws before recording anything, so calls lists only the members that
         * answered. The method "fail" stores an exception in the invocation instead of throwing
         * it.
         */
        public Invocation invoke(Invocation inv) throws ConnectException {
            if (gone)
                throw new ConnectException(name);
            calls.add(name + "." + inv.getMethodName());
            if (inv.getMethodName().equals("fail"))
                inv.setThrowable(new IllegalStateException(name));
            else
                inv.setMethodResult(name);
            if (peers != null)
                inv.setKnownServices(peers);
            return inv;
        }
        public ArrayList getPeers() { return null; }
        public int numPeers() { return 0; }
        /**
         * The member is its own stub, so no RMI export is involved.
         */
        public Remote toStub() { return this; }
        public String getRemoteServerName() { return name; }
        public String getRemoteHostName() { return null; }
        public String getRemoteHostIP() { return null; }
        public ServerInfo getServerInfo() { return null; }
        public void killRemoteServer() { }
    }

    Member a = new Member("a"), b = new Member("b"), c = new Member("c");
    /**
     * A list that each call replaces with the invocation's list after it returns.
     */
    ArrayList known = new ArrayList(Arrays.asList(new Object[] { a, b, c }));

    private Object call(ClusterAlgorithm alg, String method) throws Throwable {
        Invocation inv = new Invocation();
        inv.setClusterAlgorithm(alg);
        inv.setMethodName(method);
        inv.setKnownServices(known);
        // The member's reply is a returned Invocation; getMethodResult then gives its result or
        // raises the exception it carries.
        inv = inv.invoke();
        known = inv.getKnownServices();
        return inv.getMethodResult();
    }

    private static String next(String name, String skipped) {
        // The cyclic successor among a, b and c, stepping over skipped: next("c") is 'a' + (2 + 1)
        // % 3, which is "a", and next("a", "b") moves past b to "c".
        String n = String.valueOf((char) ('a' + (name.charAt(0) - 'a' + 1) % 3));
        return n.equals(skipped) ? next(n, null) : n;
    }

    @Test
    public void failsOverToTheNextMemberWhenOneIsGone() throws Throwable {
        ClusterAlgorithm alg = new RoundRobinAlgorithm();
        // Which member round robin picks first is not fixed, so the test works relative to that
        // first pick.
        String first = (String) call(alg, "getValue");
        // The member after the first one, found at index letter minus 'a', is marked gone.
        Member gone = (Member) known.get(next(first, null).charAt(0) - 'a');
        gone.gone = true;
        assertEquals(next(first, gone.name), call(alg, "getValue"));
        // The failed member is removed from the known list, so with two left the next call returns
        // to the first.
        assertFalse(known.contains(gone));
        assertEquals(first, call(alg, "getValue"));

        // With every member gone, the ConnectException reaches the caller.
        a.gone = b.gone = c.gone = true;
        try {
            call(alg, "getValue");
            fail();
        }
        catch (ConnectException e) {
        }
    }

    /** A server-pinned call fails with its server instead of moving to another member. */
    @Test
    public void pinnedCallDoesNotFailOver() throws Throwable {
        a.gone = true;
        try {
            // a is gone and nothing was recorded, so no other member was tried.
            call(new InvocationAlgorithm(), "getValue");
            fail();
        }
        catch (ConnectException e) {
            assertTrue(calls.isEmpty());
        }
    }

    @Test
    public void serverExceptionIsRethrownWithoutFailover() throws Throwable {
        try {
            call(new RoundRobinAlgorithm(), "fail");
            fail();
        }
        catch (IllegalStateException e) {
            // The exception comes back from the one member that ran, with no retry on another.
            assertEquals(1, calls.size());
        }
    }

    /** A broadcast setter reaches every member that answers, also one learnt during the call. */
    @Test
    public void broadcastSetterReachesEveryMember() throws Throwable {
        BroadcastAlgorithm alg = new BroadcastAlgorithm();
        alg.addBroadcastMethod("setValue");
        b.gone = true;
        Member d = new Member("d");
        // a's reply names a and d, so d is learnt during the call while b is skipped as gone.
        a.peers = new ArrayList(Arrays.asList(new Object[] { a, d }));
        call(alg, "setValue");
        assertEquals(Arrays.asList(new String[] { "a.setValue", "c.setValue", "d.setValue" }), calls);
        calls.clear();
        // getValue is not a broadcast method, so it goes to a single member.
        call(alg, "getValue");
        assertEquals(1, calls.size());
    }
}
