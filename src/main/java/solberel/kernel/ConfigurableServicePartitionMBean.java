/*
 * Management interface for a service partition that is given its descriptor parent element and
 * child elements.
 */
package solberel.kernel;

import java.util.Vector;

import solberel.util.DocumentElement;

/**
 * ServicePartitionMBean that has children.
 */
public interface ConfigurableServicePartitionMBean
        extends ServicePartitionMBean {
    
    public void setChildElements(DocumentElement parent, Vector children);    
}
