/*
 * Registers an HtmlAgentService in a private MBeanServer and starts it twice. An admin user with
 * no password makes start throw ServiceException without registering the adaptor, and admin:secret
 * then starts it with the adaptor registered.
 */
package solberel.kernel.agents;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

import solberel.kernel.ServiceException;

/**
 * HtmlAgentService registered in an MBeanServer of its own.
 */
public class HtmlAgentServiceTest {

    /** A start that fails leaves no adaptor registered, so a later start succeeds. */
    @Test
    public void startsAfterAFailedStart() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        HtmlAgentService agent = new HtmlAgentService();
        server.registerMBean(agent, new ObjectName(":service=HtmlAgentService"));
        // Port 0 asks for a free port, which is closed again so the agent can bind it.
        ServerSocket s = new ServerSocket(0);
        agent.setPort(s.getLocalPort());
        s.close();
        // The adaptor's name is the default agent name plus the port.
        ObjectName adaptor = new ObjectName(HtmlAgentService.DEFAULT_AGENT_NAME + ",port=" + agent.getPort());

        agent.setAdminUsers("admin");
        try {
            agent.start();
            fail("started with a user without a password");
        } catch (ServiceException e) {
        }
        assertFalse(server.isRegistered(adaptor));

        agent.setAdminUsers("admin:secret");
        agent.start();
        assertTrue(server.isRegistered(adaptor));
        agent.stop();
    }
}
