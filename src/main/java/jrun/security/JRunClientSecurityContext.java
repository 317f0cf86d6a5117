package jrun.security;

/**
 * The security identity of the client whose call the current thread runs.
 */
public class JRunClientSecurityContext
{
    /**
     * One value per thread, so concurrent calls of different clients keep their own IDs.
     */
    private static ThreadLocal securityID = new ThreadLocal();

    /**
     * @return the calling client's security ID, or null when the thread has none
     */
    public static Object getSecurityID() {
        return securityID.get();
    }

    public static void setSecurityID(Object id) {
        securityID.set(id);
    }
}
