package solberel.kernel;

/**
 * The management interface of every service. The lifecycle operations of
 * Service are invoked through the MBeanServer; the name and domain are
 * those of the ObjectName the service is registered under.
 */
public interface ServiceMBean extends Service
{
    /**
     * The bare service name, the value of the "service" key of its ObjectName.
     */
    public String getName();

    /**
     * The domain of the ObjectName this service is registered under.
     */
    public String getDomainName();

    /**
     * Sets the domain; a partition sets it before registering a child.
     */
    public void setDomainName(String domainName);

    /**
     * Sets the partition that holds this service.
     */
    public void setParentService(ServiceMBean parent);

    /**
     * The name of the server this service runs in.
     */
    public String getServerName();
}
