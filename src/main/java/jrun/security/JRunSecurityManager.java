package jrun.security;

/**
 * The server's security manager, bound in the server's naming context as
 * "JRunSecurityManager".
 */
public interface JRunSecurityManager
{
    /**
     * Authenticates a user by name and password.
     *
     * @param timeout  how long the security context may stay cached, in
     *                 seconds, or SecurityContextCache.NO_TIMEOUT
     * @return the security ID of the user
     * @exception JRunSecurityException if the user or the password is wrong
     */
    public Object authenticateSecurityContext(String user, String password, int timeout)
        throws JRunSecurityException;
}
