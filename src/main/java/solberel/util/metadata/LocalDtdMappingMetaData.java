package solberel.util.metadata;

import solberel.xml.XMLMetaData;

/**
 * One mapping of a DTD public id to a local resource: the element
 * <code>&lt;local-dtd-mapping public-id="..." local-resource="..."/&gt;</code>.
 */
public class LocalDtdMappingMetaData extends XMLMetaData {

    /**
     * Both values are attributes of the element, so they are written back as attributes of the
     * same names.
     */
    public String getPublicId() {
        return getAttribute("public-id");
    }

    public void setPublicId(String publicId) {
        setAttribute("public-id", publicId);
    }

    public String getLocalResource() {
        return getAttribute("local-resource");
    }

    public void setLocalResource(String localResource) {
        setAttribute("local-resource", localResource);
    }
}
