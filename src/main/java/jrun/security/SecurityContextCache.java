package jrun.security;

/**
 * Time-out values of authenticated security contexts.
 */
public class SecurityContextCache
{
    /**
     * A security context that never expires.
     */
    public static final int NO_TIMEOUT = -1;
}
