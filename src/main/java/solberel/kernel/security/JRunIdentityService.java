/*
 * A service that creates and holds the server's security identity in a static field shared by all
 * instances. init must run before start. init creates either a configured class implementing
 * SecurityIdentityItfc, for scheme "custom", or a SimpleServerIdentity. start then initializes it
 * with the configured properties and, if it verifies itself, sets its security id on the server
 * naming context.
 */
package solberel.kernel.security;

import java.security.AccessController;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityException;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

public class JRunIdentityService
		extends ServiceAdapter
		implements JRunIdentityServiceMBean {

	public final static String SIMPLY_SERVER_IDENTITY = "simple";
	public final static String CUSTOM_SERVER_IDENTITY = "custom";

	/**
	 * Callers need the getServerIdentity runtime permission. Before init has set the shared
	 * identity, a new uninitialized SimpleServerIdentity is returned.
	 */
	public static SecurityIdentityItfc getLocalServerIdentity() {
		// callers need the "getServerIdentity" runtime permission
		RuntimePermission perm = new RuntimePermission("getServerIdentity");

		AccessController.checkPermission(perm);

		if (m_serverIdentity != null) {
			return m_serverIdentity;
		}
		else {
			return new SimpleServerIdentity();
		}
	}

	public void setIdentityAttributes(
			ServerIdentityPropertiesInfo attributes) {
		identityAttributes = attributes;
	}

	public String getIdentityScheme() {
		return identityScheme;
	}

	public void setIdentityScheme(String scheme) {
		identityScheme = scheme;
	}

	public void setIdentityName(String name) {
		identityName = name;
	}

	public String getIdentityName() {
		return identityName;
	}

	public SecurityIdentityItfc getSecureServerIdentity()
			throws JRunSecurityException {
		return m_serverIdentity;
	}


	public void init() throws Exception {
		// Any scheme other than "custom", including null, falls back to the simple identity. For
		// custom, the identity name is a class name, created through its no-argument constructor.
		if ((identityScheme != null) && CUSTOM_SERVER_IDENTITY.equals(identityScheme)) {
			// instantiate the identity container and make sure that it implements the security interface
			Class _identityClass = Class.forName(getIdentityName());
			Object _identityInstance = _identityClass.newInstance();
			if (_identityInstance instanceof SecurityIdentityItfc) {
				m_serverIdentity = (SecurityIdentityItfc)_identityInstance;
			}
			else {
				// ERROR. unsupported identity class type
				throw new JRunSecurityException(RB.getString(this,"JRunServiceIdentity.InvalidIdentityClass",_identityClass));
			}
		}
		else {
			m_serverIdentity = new SimpleServerIdentity();
		}
	}




	public void start() throws Exception {
		// initialize the identity
		m_serverIdentity.initializeIdentity(identityAttributes.getProperties());


		// A null argument asks the identity to verify itself, and its id is published only on
		// success.
		if (m_serverIdentity.verifyIdentity(null)) {
			NamingService.getServerContext().setSecurityID(
					m_serverIdentity.getSecurityId());
		}

	}

	private String identityScheme;
	private String identityName;
	private ServerIdentityPropertiesInfo identityAttributes;

	private static SecurityIdentityItfc m_serverIdentity;

}
