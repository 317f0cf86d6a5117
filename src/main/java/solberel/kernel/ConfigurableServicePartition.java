package solberel.kernel;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import solberel.util.DocumentElement;
import solberel.util.RB;

/**
 * A ServicePartition that loads and installs child Services from its
 * descriptor elements.
 */
public abstract class ConfigurableServicePartition extends ServicePartition implements ConfigurableServicePartitionMBean
{
    // Used to store the containing document element for this Service.
    private DocumentElement documentParent;

    // Used to store this Service's contained child elements.
    private Vector childElements;

    /**
     * Loads and installs service elements that are children of
     * this ServicePartition.
     *
     * @see solberel.kernel.ConfigurableServicePartitionMBean#setChildElements(DocumentElement, Vector)
     *
     * @param parent    Parent of document in descriptor file.
     * @param children  Vector of DocumentElement objects.
     */
    public void setChildElements(DocumentElement parent, Vector children) {
        // Both fields are set before loadChildren, which reads them.
        documentParent = parent;
        childElements = children;
        loadChildren();
    }

    /**
     * Loads and instantiates the children of this ServicePartition
     * from the registered ChildService Elements.
     */
    protected void loadChildren() {
        // Loads only "service" elements whose parent is this exact documentParent object. Deeper
        // elements are handed to the nested partition that owns them.
        Properties serverProps = getServerProperties();
        for (int i = 0; i < childElements.size(); i++) {

            DocumentElement element
                = (DocumentElement) childElements.elementAt(i);
            DocumentElement elementParent = element.getParent();

            if ((element.getName().equals("service"))
                && (documentParent == elementParent)) {

                // Fetched outside the try because the catch block's log message uses its value.
                DocumentElement serviceClass
                    = element.getElement("class");
                // A child that fails is logged, as the deployer does, and the next one loads.
                try {

                    DocumentElement serviceName
                        = element.getElement("name");

                    // All of this element's children are passed down. The nested partition filters
                    // them against its own element.
                    Vector children = element.getElements();
                    Vector attrs
                        = element.getElements("attribute");

                    List attrList
                        = JRunServiceDeployer.buildAttributes(attrs,
                                                              serverProps,
                                                              server);

                    Object o = loadAndInit(serviceName.getValue(),
                                           serviceClass.getValue(),
                                           attrList);

                    // Thrown here and caught below, so a class that is not a service is only
                    // logged.
                    if (!(o instanceof ServiceMBean)) {
                        throw new ServiceException(
                            RB.getString(this,
                                         "ConfigurableServicePartition.NotService",
                                         serviceClass.getValue()));
                    }
                    ServiceMBean service = (ServiceMBean) o;
                    service.setParentService(this);
                    addService(service);

                    // A nested partition loads its own services, with this element as its parent.
                    if (o instanceof ConfigurableServicePartition) {
                        ((ConfigurableServicePartition)o)
                            .setChildElements(element, children);
                    }
                }
                catch (Exception e) {
                    getLogger().logError(RB.getString(JRunServiceDeployer.class,
                                                      "JRunServiceDeployer.DeployFailed",
                                                      serviceClass.getValue()), e);
                }
            }
        }
    }

    /**
     * Registers the object only long enough for ServiceFactory.initService, then always
     * unregisters it in finally. For example, the name "Foo" gives "_JRun_:service=Foo". The
     * returned object is initialized but not registered.
     */
    protected Object loadAndInit(String name, String className, List attrList)
        throws Exception
    {
        ObjectName objectName = null;
        Object object = null;

        try {
            object = server.instantiate(className);

            // If object name includes :service= don't add it again
            if (name.indexOf(":service=") == -1)
                name = ":service=" + name;

            objectName = new ObjectName("_JRun_" + name);
            ObjectInstance instance = server.registerMBean(object, objectName);
            ServiceFactory.initService(server, instance, attrList);
        }
        catch (ReflectionException reflectionException) {
            String message =
                RB.getString(this,
                             "ConfigurableServicePartition.FailedToInstantiate",
                             className);
            getLogger().logError(message);
            throw reflectionException;
        }
        finally {
            // Errors from unregistering are ignored, so they never replace the exception that is
            // propagating.
            if (objectName != null) {
                try { server.unregisterMBean(objectName); } catch (Exception ex) {}
            }
        }

        return object;
    }

    /* ********* Implement ServicePartition *********
     * - These operations are passed through to children.
     */

    /**
     * Initializes children.
     */
    public void init() throws Exception {
        initServices();
    }

    /**
     * Starts children.
     */
    public void start() throws Exception
    {
        startServices();
    }

    /**
     * Stops children.
     */
    public void stop() throws Exception {
        stopServices();
    }


    /**
     * Destroys children.
     */
    public void destroy() throws Exception {
        destroyServices();
    }

    /**
     * All four lifecycle steps pass the same sortedServices collection to invokeOnServices.
     */
    protected void initServices() {
        JRunServiceDeployer.invokeOnServices(this, sortedServices, "init");
    }

    protected void startServices() {
        JRunServiceDeployer.invokeOnServices(this, sortedServices, "start");
    }

    protected void stopServices() {
        JRunServiceDeployer.invokeOnServices(this, sortedServices, "stop");
    }

    protected void destroyServices() {
        JRunServiceDeployer.invokeOnServices(this, sortedServices, "destroy");
    }
}
