package jrun.security;

/**
 * Thrown when a user or a server identity cannot be authenticated.
 */
public class JRunSecurityException extends Exception
{
    /**
     * Carries a message only, never a cause.
     */
    public JRunSecurityException(String msg) {
        super(msg);
    }
}
