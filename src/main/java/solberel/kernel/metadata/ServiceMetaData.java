/*
 * Models a service element of XML metadata whose class and name live as XML attributes. It keeps
 * two lists, one of child services and one of attributes. Child services are found by exact name,
 * and attributes by case-insensitive name, either the first match or all matches together.
 */
package solberel.kernel.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import solberel.xml.MetaDataException;
import solberel.xml.XMLMetaData;

/**
 * Meta data for a service.
 */
public class ServiceMetaData extends XMLMetaData {
        
    /**
     * Child services. Created by the three-argument constructor.
     */
    List serviceMetaData;
    /**
     * Attributes. Created by the first addAttribute call.
     */
    List attributeMetaData;
       
    public ServiceMetaData() throws MetaDataException {
    }
    
    public ServiceMetaData (XMLMetaData parent,
                          String className, 
                          String name) {
        super(parent);
        setClassName(className);
        setName(name);
        serviceMetaData = new ArrayList();
    }
    
    public String getClassName() {
        return getAttribute("class");
    }
    
    public void setClassName(String classname) {
        setAttribute("class",classname);    
    }
    
    public String getName() {
        return getAttribute("name") ;
    }
    
    public void setName(String name) {
        setAttribute("name",name);
    }
    
    public ServiceMetaData getServiceByName(String name) {
        for(Iterator it = serviceMetaData.iterator(); it.hasNext();) {
            ServiceMetaData a = (ServiceMetaData)it.next();
            // The comparison is exact and case-sensitive, unlike the attribute lookups below, and
            // the first match in list order is returned.
            if(a.getName().equals(name))
                return a;
        }
        return null;        
    }

    public AttributeMetaData getAttributeByName(String attr) {
        for(Iterator it = attributeMetaData.iterator(); it.hasNext();) {
            AttributeMetaData a = (AttributeMetaData)it.next();
            if(a.getName().equalsIgnoreCase(attr))
                return a;
        }
        return null;        
    }

    /** Return List of AttributeMetaData objects with name attr
      */
    public List getAttributesByName(String attr) {
        // Collects every case-insensitive match in list order, so two entries named "host" and
        // "HOST" both appear. The result is read-only and is empty when nothing matches.
        List attributes = new ArrayList();
        for(Iterator it = attributeMetaData.iterator(); it.hasNext();) {
            AttributeMetaData a = (AttributeMetaData)it.next();
            if(a.getName().equalsIgnoreCase(attr))
                attributes.add(a);
        }
        return Collections.unmodifiableList(attributes);        
    }

    public Iterator getServices() {
        return serviceMetaData.iterator();
    }

    public Iterator getAttributes() {
        return attributeMetaData.iterator();
    }

    public void addService(ServiceMetaData service) {
        serviceMetaData.add(service);
    }

    public void addAttribute(AttributeMetaData attr) {
        // The list is created on first use, so a service with no attributes never allocates it.
        if (attributeMetaData == null)
            attributeMetaData = new ArrayList();
        attributeMetaData.add(attr);
    }

}
