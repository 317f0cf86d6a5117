/*
 * Wraps an XML metadata element describing one service attribute: its name and type are stored as
 * XML attributes, its value as element text, and it can hold nested attribute entries that are
 * looked up by name.
 */
package solberel.kernel.metadata;

import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

/**
 * Meta data for service attribute.
 */
public class AttributeMetaData extends XMLMetaData {
    private static final String NAME_ATTR = "name";
    private static final String TYPE_ATTR = "type";
        
    /**
     * Nested AttributeMetaData entries. getAttributeByName returns null when this is null.
     */
    List attributeMetaData;
    
    public AttributeMetaData() {
    }

    /**
     * The name is set every time, but the type and value are written only when non-null, so a null
     * type or value leaves the element without that XML attribute or text.
     */
    public AttributeMetaData (XMLMetaData parent, 
                           String name, 
                           String type, String value) {
        super(parent);
        setName(name);
        if (type != null)
            setType(type);
        if (value != null)
            setText(value);
    }
    
    
    public String getName() { 
        return getAttribute(NAME_ATTR); 
    }
    
    public void setName(String name) {
        setAttribute(NAME_ATTR,name);
    }
    
    public String getType() {
        return getAttribute(TYPE_ATTR);
    }
    
    public void setType(String type) {
        setAttribute(TYPE_ATTR,type);
    }
    
    public AttributeMetaData getAttributeByName(String attr) {
        if(attributeMetaData != null) {
            for (Iterator it = attributeMetaData.iterator(); it.hasNext();) {
                AttributeMetaData a = (AttributeMetaData)it.next();
                // Matching ignores case, so "Port" and "port" find the same entry, and the first
                // match in list order is returned.
                if(a.getName().equalsIgnoreCase(attr))
                    return a;
            }
        }
        return null;                
    }

    public Iterator getAttributes() {
        return attributeMetaData.iterator();
    }

    public void addAttribute(AttributeMetaData attr) {
        attributeMetaData.add(attr);
    }
    
}  // End of AttributeMetaData
