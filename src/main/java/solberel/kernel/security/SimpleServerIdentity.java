package solberel.kernel.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Properties;

import javax.naming.NamingException;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityException;
import jrun.security.JRunSecurityManager;
import jrun.security.SecurityContextCache;
import jrun.security.SimplePrincipal;

import solberel.kernel.JRun;
import solberel.util.RB;

/**
 * Default server identity: a user name and password checked against the JRun security manager.
 * Serializable so it can reach another server. Authentication state, security id and manager are
 * transient and are not sent.
 */
public class SimpleServerIdentity
   implements SecurityIdentityItfc, Serializable
{
    public static final String IDENTITY_NAME       = "identity-name";
    public static final String IDENTITY_PASSWORD   = "identity-password";

    /**
     * Starts unauthenticated; initializeIdentity or verifyIdentity(null) authenticates it.
     */
    SimpleServerIdentity()
    {
        m_userName       = null;
        m_password       = null;
        m_authenticated  = false;

        // set the name of the server
        m_serverName     = JRun.getServerName();
    }

    void setSecurityId(Object id)
    {
        m_securityId = id;
    }

    private void setUser(String user)
    {
        m_userName = user;
    }

    String getUserName()
    {
        return m_userName;
    }

    String getPassword()
    {
        return m_password;
    }

    private void setPassword(String pwd)
    {
        m_password = pwd;
    }


    /**
     * Validate a given server instance with respect to another server instance.
     * The given reference should implement SecurityIdentityItfc.
     *
     * @param   identity A reference object to the server instance which this
     *          instance should get validated against. If this object is null
     *          this object verifies itself against the server security
     *          manager.
     * @return true if the given instance has the same identity. False otherwise.
     */
    public boolean verifyIdentity(SecurityIdentityItfc identity)
    throws JRunSecurityException
    {
        boolean             _retVal = false;

        // Null means self-check; another SimpleServerIdentity is compared or authenticated; any
        // other type throws.
        if (identity == null)
        {
            // try to authenticate with the security manager
            if (m_authenticated == false)
            {
                m_authenticated = authenticate();
            }

            _retVal = m_authenticated;
        }
        // make sure that the given object is the same type as the
        // current server identity object.
        else if ((identity != null) &&
            (identity instanceof SimpleServerIdentity))
        {
            SimpleServerIdentity _currIdentity = (SimpleServerIdentity)identity;

            // Same server name, ignoring case, means compare with equals. A different server is
            // authenticated through the local security manager instead.
            if (_currIdentity.getServerName().equalsIgnoreCase(m_serverName))
            {
                // A received identity has its transient security id null, so equals falls back to
                // the user name and password.
                _retVal = this.equals(_currIdentity);
            }
            else
            {
                // try to authenticate the remote server itentity with the server security manager
                _retVal = authenticateRemoteServerIdentity(_currIdentity);
            }
        }
        else
        {
            // Reached only for a non-null identity of another class.
            throw new JRunSecurityException(RB.getString(this,
                "SimpleServerIdentity.AuthenticationFailure"));
        }

        return _retVal;
    }

    /**
     * Initialize this instance of the server identity.
     * the initialization expects 2 key/value pairs in the initialization
     * Properties bundle:
     *
     * <ul>
     *  <li>"identity-name" the name of the server identity.</li>
     *  <li>"identity-password" the clear text password used to authenticate
     *      the server.</li>
     * </ul>
     *
     * @param initParams Property bundle with the initialization properties.
     */
    public void initializeIdentity(Properties initParams)
    throws JRunSecurityException
    {
        String _value = null;
        m_serverName = JRun.getServerName();

        // With null params, user and password keep their constructor values of null. That is the
        // guest case when guest access is allowed.
        if (initParams != null)
        {
            // try to get the user name
            _value = (String)initParams.get(IDENTITY_NAME);
            // The name is required; the password may be absent and then stays null.
            if (_value == null)
            {
                throw new JRunSecurityException(RB.getString(this,
                    "SimpleServerIdentity.InvalidIdentity"));
            }

            setUser(_value);

            // now get the password, which may be missing
            _value = (String)initParams.get(IDENTITY_PASSWORD);

            setPassword(_value);

        }

        try
        {
            // grab the internal security manager
            m_manager = (JRunSecurityManager)
                NamingService.getServerContext().lookup("JRunSecurityManager");
        }
        catch (NamingException ne) {
            // A missing manager is kept as null, so the authenticate call below throws.
            m_manager = null;
        }

        // authenticate right away
        m_authenticated = authenticate();
    }

    Principal getPrincipal()
    {
        // simply get back a principal
        return new SimplePrincipal(m_userName);
    }

    Object getCredentials()
    {
        // the password serves as the credentials
        return m_password;
    }

    /**
     * Get the name of the server which this identity refers to.
     */
    public String getServerName()
    {
        return m_serverName;
    }

    /**
     * An unauthenticated identity equals nothing, not even itself. Otherwise the server names must
     * match, and then either the security ids are equal and non-null, or the user names are equal
     * and the passwords are equal or both null.
     */
    public boolean equals(Object obj)
    {
        boolean _retVal = false;

        if (this == obj && m_authenticated)
        {
            _retVal = true;
        }
        else if (obj != null)
        {
            if (obj instanceof SimpleServerIdentity && m_authenticated)
            {
                SimpleServerIdentity _identity = (SimpleServerIdentity)obj;
                Object _secID = null;

                // only identities of the same server are compared
                if (m_serverName.equals(_identity.getServerName()))
                {
                    // first check if the security ID is the same.
                    
                    try
                    {
                        // An exception leaves _secID null, so the comparison moves to user name
                        // and password.
                        _secID = _identity.getSecurityId();
                    }
                    catch (Exception ex)
                    {
                        // ignored; a missing security id is handled below
                    }
                    
                    // Two guest identities both holding "Anonymous" compare equal here.
                    if ((m_securityId != null) && (_secID != null) && m_securityId.equals(_secID))
                    {
                        _retVal = true;
                    }  
                    else
                    {
                        // if the security id is not the same then compare
                        // the user name and password.
                        if ( 
                            (m_userName != null) 
                         && m_userName.equals(_identity.getUserName())
                         &&           
                           (
                            (m_password != null) 
                          && m_password.equals(_identity.getPassword())
                           ||
                            (m_password == null)
                          && (_identity.getPassword() == null)
                           )
                         )                            
                        {
                            _retVal = true;
                        }
                    }
                }
            }
        }

        return _retVal;
    }


    /**
     * Needs the manager found by initializeIdentity; a null manager throws. On success the id is
     * stored in the given identity, so equals can later match it by security id.
     */
    boolean authenticateRemoteServerIdentity(SimpleServerIdentity identity)
    throws JRunSecurityException
    {
        boolean     _retVal         = false;
        Object      _securityId     = null;

        if (m_manager == null)
        {
            // the server's security manager was not found. Let the client
            // know that the authentication failed.
            throw new JRunSecurityException(RB.getString(
                this, "SimpleServerIdentity.FailToLocateSecurityManager"));
        }

        // A null user name gets "Anonymous" unless jrun.security.guestAcceccAllowed is set to
        // something other than "true", ignoring case. Guests are allowed when the property is
        // unset.
        try
        {
            // now do the real authentication process
            if ((identity.getUserName() == null) &&
                (System.getProperty("jrun.security.guestAcceccAllowed",
                "true").equalsIgnoreCase("true")))
            {
                // give the unknown guest server a valid ID.
                _securityId = "Anonymous";
            }
            else
            {
                // authenticate with the local security manager.
                _securityId =
                    m_manager.authenticateSecurityContext(identity.getUserName(),
                        identity.getPassword(), SecurityContextCache.NO_TIMEOUT);
            }

            // A null id from the manager means rejected: false is returned without an exception.
            if (_securityId != null)
            {
                // set the security id in the remote server identity object and
                // report that a valid identity has been authenticated.
                identity.setSecurityId(_securityId);
                _retVal = true;
            }
        }
        catch (Exception ex)
        {
            // catch any exception issue with the security manager. That server should
            // not be allowed to interact with the local server
            throw new JRunSecurityException(
                "Fail to authenticate server identity with a security manager");
        }

        return _retVal;
    }

    /**
     * Sets m_securityId as a side effect. A null result from the manager leaves it null and
     * returns false.
     */
    boolean authenticate()
    throws JRunSecurityException
    {
        boolean _retVal = false;

        if (m_manager == null)
        {
            // the server's security manager was not found. Let the client
            // know that the authentication failed.
            throw new JRunSecurityException("fail to locate SecurityManger");
        }

        try
        {
            // now do the real authentication process
            if ((getUserName() == null) &&
                (System.getProperty("jrun.security.guestAcceccAllowed",
                "true").equalsIgnoreCase("true")))
            {
                // give the unknown guest server a valid ID.
                m_securityId = "Anonymous";
            }
            else
            {
                // authenticate with the locate JRun security manager.
                m_securityId = m_manager.authenticateSecurityContext(getUserName(),
                    getPassword(), SecurityContextCache.NO_TIMEOUT);
            }

            if (m_securityId != null)
            {
                _retVal = true;
            }
        }
        catch (Exception ex)
        {
            // catch any exception issue with the security manager. That means that the
            // authentication process "FAILED".

            throw new JRunSecurityException(RB.getString(
                this, "SimpleServerIdentity.SecurityManagerAuthenticationFailure",ex));
        }
        return _retVal;
    }




    public Object getSecurityId()
    throws JRunSecurityException
    {
        return m_securityId;
    }

    private String          m_userName;
    private String          m_password;
    private String          m_serverName;
    transient boolean       m_authenticated;
    /**
     * "Anonymous" on a newly constructed object, but null after deserialization because it is
     * transient.
     */
    transient Object        m_securityId = "Anonymous";
    transient JRunSecurityManager    m_manager;
}
