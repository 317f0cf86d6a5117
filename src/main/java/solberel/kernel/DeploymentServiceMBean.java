package solberel.kernel;

import java.net.URL;

/**
 * Management interface of a DeploymentService.
 */
public interface DeploymentServiceMBean extends ServiceMBean 
{
    /**
     * Returns the URL for this Attribute.
     */
    public URL getURL();
    
    /**
     * Sets the URL Attribute.
     */
    public void setURL(URL url);
    
    /**
     * Loads document from url.
     */
    public void loadServices() throws Exception;
}
