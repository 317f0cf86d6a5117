package jrun.naming;

/**
 * An object that carries the provider URL and the security ID of the
 * client that looked it up.
 */
public interface SecureBinding
{
    /**
     * The provider URL of the client that looked the object up.
     */
    public void setProviderURL(String providerURL);

    public void setSecurityID(Object securityID);
}
