package solberel.kernel.security;

import java.util.Properties;

import jrun.security.JRunSecurityException;

/**
 * This defines the interface which a server security identity must implement.
 * A custom server identity authentication scheme simply needs to implement 
 * this interface and be configured as the identity class.
 */
public interface SecurityIdentityItfc
{
    /**
     * Given a remote identity, it will attempt to make sure that
     * it is correct.
     * 
     * @param identity The remote server identity to use for verification.
     * @return boolean true when the effective identity is verified.
     */
    boolean verifyIdentity(SecurityIdentityItfc identity) throws JRunSecurityException;


    /**
     * Initializes this security identity based on the key/value pairs in the given
     * Properties object.
     * 
     * @param initParams The set of initialization key/value pairs.
     */
    void initializeIdentity(Properties initParams) throws JRunSecurityException;

    
    /**
     * Returns an Object that uniquely identifies the security context of 
     * this server identity.
     * 
     * @return A unique Object that sub-systems can use to identify this server instance.     
     */
    Object getSecurityId() throws JRunSecurityException;
}
