package jrun.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import jrun.naming.NamingService;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * The security manager of the server. Its users are the name=password lines
 * of the server's SERVER-INF/users.properties, read when the service is
 * initialized; it binds itself in the server's naming context as
 * "JRunSecurityManager". It keeps no security contexts, so the timeout of
 * authenticateSecurityContext is not used.
 */
public class JRunSecurityManagerService extends ServiceAdapter
    implements JRunSecurityManagerServiceMBean, JRunSecurityManager
{
    public static final String JNDI_NAME = "JRunSecurityManager";

    private transient Properties users;

    public void init() throws Exception {
        users = new Properties();
        InputStream in = new FileInputStream(new File(getServerProperties().getProperty("jrun.server.rootdir"),
                                                      "SERVER-INF" + File.separator + "users.properties"));
        try {
            // The format is one name=password per line. A missing file fails init, and the service
            // is then not bound.
            users.load(in);
        }
        finally {
            in.close();
        }
        // rebind, not bind, so a re-initialized service replaces its earlier binding instead of
        // failing.
        NamingService.getServerContext().rebind(JNDI_NAME, this);
    }

    /**
     * @return a SimplePrincipal of the user
     */
    public Object authenticateSecurityContext(String user, String password, int timeout)
        throws JRunSecurityException
    {
        // A null password, or an unknown user whose property is null, never matches. The
        // comparison is exact and case-sensitive.
        if (user == null || password == null || !password.equals(users.getProperty(user)))
            throw new JRunSecurityException(RB.getString(this, "JRunSecurityManagerService.AuthenticationFailed", user));
        return new SimplePrincipal(user);
    }
}
