package solberel.server.metadata;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Meta data for one server of servers.xml: a &lt;server&gt; element whose
 * child elements (name, directory) hold its values.
 */
public class ServerMetaData {

    Element element;

    ServerMetaData(Element element) {
        this.element = element;
    }

    public String getName() {
        return getAttribute("name");
    }

    /**
     * Returns the server directory as written in servers.xml, variables
     * such as {jrun.home} not yet expanded.
     */
    public String getDirectory() {
        return getAttribute("directory");
    }

    /**
     * Returns the text of the child element of that name, or null if absent.
     */
    public String getAttribute(String name) {
        // getElementsByTagName searches all descendants, not only children; the first match in
        // document order wins.
        NodeList nodes = element.getElementsByTagName(name);
        if (nodes.getLength() == 0)
            return null;
        // The text is trimmed, so whitespace added by indented output is not returned.
        return nodes.item(0).getTextContent().trim();
    }

    /**
     * Sets the text of the child element of that name, adding it if absent.
     */
    public void setAttribute(String name, String value) {
        NodeList nodes = element.getElementsByTagName(name);
        Node node;
        if (nodes.getLength() == 0) {
            // The new element is created by the element's own document, as DOM requires before
            // appending.
            node = element.getOwnerDocument().createElement(name);
            element.appendChild(node);
        } else {
            node = nodes.item(0);
        }
        node.setTextContent(value);
    }
}
