package solberel.kernel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.util.DocumentElement;
import solberel.util.PropertiesUtil;
import solberel.util.RB;

/**
 * The DeploymentService of a server's jrun.xml. Each top-level service
 * element is instantiated, registered as ":service=name" and given its
 * attributes; partitions then load their own child services. When all are
 * loaded, they are initialized and then started, in descriptor order.
 */
public class JRunServiceDeployer extends DeploymentService
{
    /**
     * The ObjectNames of the deployed top-level services, in descriptor order.
     */
    ArrayList services = new ArrayList();

    /**
     * Deploys the service elements of the descriptor's root element.
     *
     * @param elements  a Vector of DocumentElements; the first is the root
     */
    public void deployServices(Vector elements) throws Exception {
        // The first element is the root; only its direct "service" children are deployed here, and
        // partitions deploy the deeper ones.
        DocumentElement root = (DocumentElement) elements.elementAt(0);
        Vector children = root.getElements("service");
        for (int i = 0; i < children.size(); i++) {
            DocumentElement element = (DocumentElement) children.elementAt(i);
            String className = element.getElement("class").getValue();
            try {
                // Attributes are built before the class is instantiated, so a bad attribute type
                // fails the service before anything is registered.
                List attrList = buildAttributes(element.getElements("attribute"),
                                                getServerProperties(), server);
                Object o = server.instantiate(className);
                // The check comes before registration, so a class that is not a service is never
                // registered.
                if (!(o instanceof ServiceMBean)) {
                    throw new ServiceException(
                        RB.getString(JRunServiceDeployer.class,
                                     "ConfigurableServicePartition.NotService",
                                     className));
                }
                String name = element.getElement("name").getValue();
                // A name that already holds ":service=" is used as given; "Foo" becomes
                // ":service=Foo" in the MBeanServer's default domain.
                if (name.indexOf(":service=") == -1)
                    name = ":service=" + name;
                ObjectInstance instance = server.registerMBean(o, new ObjectName(name));
                // This has to follow registration, because attributes are set through the
                // MBeanServer by ObjectName.
                ServiceFactory.initService(server, instance, attrList);
                // A service whose attributes fail stays registered but is left out of this list,
                // so it is never initialized, started, stopped or destroyed.
                services.add(instance.getObjectName());

                if (o instanceof ConfigurableServicePartition) {
                    ((ConfigurableServicePartition) o)
                        .setChildElements(element, element.getElements());
                }
            }
            catch (Exception e) {
                // A failed service is logged and the remaining elements are still deployed.
                getLogger().logError(RB.getString(JRunServiceDeployer.class,
                                                  "JRunServiceDeployer.DeployFailed",
                                                  className), e);
            }
        }

        // Every service is initialized before any is started.
        invokeOnServices(this, services, "init");
        invokeOnServices(this, services, "start");
    }

    /**
     * Stops the deployed services.
     */
    public void stop() throws Exception {
        // Services are stopped in descriptor order, the same order they were started, before this
        // deployer's own status changes.
        invokeOnServices(this, services, "stop");
        super.stop();
    }

    /**
     * Destroys the deployed services.
     */
    public void destroy() throws Exception {
        // As in stop, the order is the descriptor order.
        invokeOnServices(this, services, "destroy");
        super.destroy();
    }

    /**
     * Builds one javax.management.Attribute per attribute element, in order,
     * so repeated names stay repeated. {name} variables in the values are
     * expanded from serverProps. An attribute with a type is an instance of
     * that class, filled by set(name, value) from its nested attributes.
     *
     * @param attrs  DocumentElements named "attribute"
     */
    public static List buildAttributes(Vector attrs, Properties serverProps,
                                       MBeanServer server)
        throws Exception
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < attrs.size(); i++) {
            DocumentElement element = (DocumentElement) attrs.elementAt(i);
            String name = element.getElement("name").getValue();
            // For a typed attribute this expanded text is discarded and replaced by the new
            // instance.
            Object value = PropertiesUtil.expandDynamicVariables(element.getValue(),
                                                                 null, serverProps);
            DocumentElement type = element.getElement("type");
            if (type != null) {
                // Nested attributes are built recursively, so their values are expanded from the
                // same properties.
                value = server.instantiate(type.getValue());
                Iterator nested = buildAttributes(element.getElements("attribute"),
                                                  serverProps, server).iterator();
                while (nested.hasNext()) {
                    Attribute a = (Attribute) nested.next();
                    // The type must have a public set(String, String) method; otherwise the
                    // exception fails the whole attribute list.
                    value.getClass().getMethod("set", new Class[] { String.class, String.class })
                        .invoke(value, new Object[] { a.getName(), a.getValue() });
                }
            }
            // The name stays as written; ServiceFactory upper-cases its first letter.
            list.add(new Attribute(name, value));
        }
        return list;
    }

    /**
     * Invokes the no-argument operation op ("init", "start", "stop" or
     * "destroy") on each service through the MBeanServer, in order, and
     * records the new status of each service that succeeded. A failure is
     * logged and the next service is called.
     *
     * @param sortedServices  ObjectNames of the services
     */
    public static void invokeOnServices(ServiceAdapter partition,
                                        ArrayList sortedServices, String op)
    {
        // Any other op, such as "destroy", records UNINITIALIZED.
        int status = op.equals("init") ? Service.INITIALIZED
            : op.equals("start") ? Service.STARTED
            : op.equals("stop") ? Service.STOPPED : Service.UNINITIALIZED;

        Iterator i = sortedServices.iterator();
        while (i.hasNext()) {
            ObjectName name = (ObjectName) i.next();
            try {
                partition.server.invoke(name, op, null, null);
                // The status is recorded only when the operation returned normally, so a failed
                // service keeps its old status.
                partition.server.invoke(name, "updateStatus",
                                        new Object[] { new Integer(status) },
                                        new String[] { "int" });
            }
            catch (Exception e) {
                Throwable t = e;
                // The wrapper is removed so that the log shows the service's own exception.
                if (e instanceof MBeanException)
                    t = ((MBeanException) e).getTargetException();
                partition.getLogger().logError(RB.getString(JRunServiceDeployer.class,
                                                            "JRunServiceDeployer.InvokeFailed",
                                                            op, name), t);
            }
        }
    }
}
