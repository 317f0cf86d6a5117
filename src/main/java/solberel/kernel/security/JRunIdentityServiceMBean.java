/*
 * Management interface exposing the identity scheme, the identity properties and the current
 * server identity of the identity service.
 */
package solberel.kernel.security;

import jrun.security.JRunSecurityException;

import solberel.kernel.ServiceMBean;

public interface JRunIdentityServiceMBean
		extends ServiceMBean {

	public String getIdentityScheme();
	public void setIdentityScheme(String scheme);
	public void setIdentityAttributes(
			ServerIdentityPropertiesInfo attributes);
	public SecurityIdentityItfc getSecureServerIdentity()
			throws JRunSecurityException;
}
