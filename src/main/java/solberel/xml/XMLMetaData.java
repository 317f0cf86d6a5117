package solberel.xml;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Metadata held in one XML element: its attributes, its text and its child elements.
 * <p>
 * A child element goes into the subclass's <code>List</code> field named after it: the element
 * <code>&lt;local-dtd-mapping&gt;</code> becomes a <code>LocalDtdMappingMetaData</code>, of the
 * package of the class declaring the field, in the field <code>localDtdMappingMetaData</code>.
 * Child elements without such a field are skipped. Written back, an element gets its attributes
 * and text, then the children of each such field in turn.
 */
public class XMLMetaData {

    /**
     * Set by the constructor or, for children created during import, by importElement. It is null
     * for a root.
     */
    private XMLMetaData parent;

    /** The element name; when not read from a document it comes from the class name. */
    private String elementName;

    /**
     * Insertion order is kept, so attributes are written in the order they were read or set.
     */
    private Map attributes = new LinkedHashMap();

    /**
     * Null when the element has no non-blank text. After import it is never an empty string.
     */
    private String text;

    public XMLMetaData() {
    }

    public XMLMetaData(XMLMetaData parent) {
        this.parent = parent;
    }

    public XMLMetaData getParent() {
        return parent;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Reads this object from the root element of the document. The document's DTD is not
     * read.
     */
    public void importXML(URL url) throws MetaDataException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity, the DTD included, resolves to empty input. So nothing is
            // fetched and an unreachable DTD cannot fail the parse.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
            // only badly formed XML ends the import.
            builder.setErrorHandler(new DefaultHandler());
            importElement(builder.parse(url.toString()).getDocumentElement());
        } catch (Exception e) {
            // Every failure, whether from parsing or from reflection, reaches the caller as
            // MetaDataException.
            throw new MetaDataException(e);
        }
    }

    /**
     * Writes this object as the root element of a new document.
     */
    public void exportXML(File file) throws MetaDataException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(exportElement(doc));
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per level in the JDK's built-in transformer. With INDENT alone, it
            // adds line breaks but no indentation.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new MetaDataException(e);
        }
    }

    private void importElement(Element e) throws Exception {
        elementName = e.getTagName();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            // Read attributes are added to any already set. A name present in both keeps its
            // position and takes the read value.
            setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuffer sb = new StringBuffer();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Text and CDATA pieces directly under this element are joined. Comments and the text
            // inside child elements are not included.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        String s = sb.toString().trim();
        // Surrounding whitespace, such as indentation, is dropped. All-blank text becomes null, so
        // nothing is written back for it.
        text = s.length() == 0 ? null : s;
        // Every child list starts empty, so a service without attributes still lists none.
        List fields = childFields();
        // A list that is already set, for example by a field initializer, is kept, and imported
        // children are appended to it.
        for (Iterator it = fields.iterator(); it.hasNext(); ) {
            Field f = (Field) it.next();
            if (f.get(this) == null) {
                f.set(this, new ArrayList());
            }
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element child = (Element) nodes.item(i);
                Field f = childField(fields, child.getTagName());
                if (f != null) {
                    String name = f.getName();
                    // The child class is the field name with its first letter upper-cased, in the
                    // declaring class's package. For example, localDtdMappingMetaData gives
                    // solberel.util.metadata.LocalDtdMappingMetaData.
                    String pkg = f.getDeclaringClass().getPackage().getName();
                    Class c = Class.forName(pkg + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                                            true, f.getDeclaringClass().getClassLoader());
                    Constructor ctor = c.getDeclaredConstructor();
                    // Allows a non-public constructor, but the class must have one that takes no
                    // arguments.
                    ctor.setAccessible(true);
                    XMLMetaData m = (XMLMetaData) ctor.newInstance();
                    // The parent is set before the child imports its own element, so the parent is
                    // available throughout that import.
                    m.parent = this;
                    m.importElement(child);
                    ((List) f.get(this)).add(m);
                }
            }
        }
    }

    private Element exportElement(Document doc) throws Exception {
        Element e = doc.createElement(getElementName());
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry a = (Map.Entry) it.next();
            // Attributes set to null are left out of the output.
            if (a.getValue() != null) {
                e.setAttribute((String) a.getKey(), (String) a.getValue());
            }
        }
        if (text != null) {
            e.appendChild(doc.createTextNode(text));
        }
        // Children follow the order of childFields: the most derived class first, then each class
        // in getDeclaredFields order, which Java does not guarantee.
        for (Iterator it = childFields().iterator(); it.hasNext(); ) {
            List children = (List) ((Field) it.next()).get(this);
            // A list field that was never imported or set stays null and writes no children.
            if (children != null) {
                for (Iterator c = children.iterator(); c.hasNext(); ) {
                    e.appendChild(((XMLMetaData) c.next()).exportElement(doc));
                }
            }
        }
        return e;
    }

    /**
     * The element name: the one read, or the class name without "MetaData", in lower case
     * with '-' between words (LocalDtdMappingMetaData gives local-dtd-mapping).
     */
    private String getElementName() {
        if (elementName == null) {
            String s = getClass().getName();
            // Drops the package and the "MetaData" suffix, so
            // solberel.util.metadata.LocalDtdMappingMetaData gives LocalDtdMapping.
            s = s.substring(s.lastIndexOf('.') + 1, s.length() - "MetaData".length());
            // A dash goes before each capital that follows a lower-case letter or digit, so
            // LocalDtdMapping becomes local-dtd-mapping.
            elementName = s.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
        }
        return elementName;
    }

    /** The List fields named ...MetaData of this class and its superclasses. */
    private List childFields() {
        List list = new ArrayList();
        // Stops before XMLMetaData, so its own fields are never treated as child lists.
        for (Class c = getClass(); c != XMLMetaData.class; c = c.getSuperclass()) {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                // Only fields declared exactly as List qualify. A field typed ArrayList, for
                // example, is not a child list.
                if (fields[i].getType() == List.class && fields[i].getName().endsWith("MetaData")) {
                    // Needed because these fields may be private, or package-private in another
                    // package.
                    fields[i].setAccessible(true);
                    list.add(fields[i]);
                }
            }
        }
        return list;
    }

    /** The field for a child element: local-dtd-mapping goes to localDtdMappingMetaData. */
    private static Field childField(List fields, String tagName) {
        StringBuffer sb = new StringBuffer();
        // The first word keeps its case and each later word is capitalised, so local-dtd-mapping
        // gives localDtdMapping.
        String[] words = tagName.split("-");
        for (int i = 0; i < words.length; i++) {
            sb.append(i == 0 ? words[i] : Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1));
        }
        String name = sb.append("MetaData").toString();
        for (Iterator it = fields.iterator(); it.hasNext(); ) {
            Field f = (Field) it.next();
            if (f.getName().equals(name)) {
                return f;
            }
        }
        // No matching field means the child element is skipped.
        return null;
    }
}
