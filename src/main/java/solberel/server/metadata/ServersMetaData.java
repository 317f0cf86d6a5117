package solberel.server.metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Meta data of servers.xml: the list of known servers, each a name and
 * a directory.
 */
public class ServersMetaData {

    private File file;
    private Document document;
    private List serverMetaData = new ArrayList();

    /**
     * Reads the servers file.
     */
    public ServersMetaData(File file) throws Exception {
        this.file = file;
        // Parsed with a default factory. A missing or malformed file throws from the constructor.
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // Every server element under the root, at any depth, is listed in document order.
        NodeList nodes = document.getDocumentElement().getElementsByTagName("server");
        for (int i = 0; i < nodes.getLength(); i++) {
            serverMetaData.add(new ServerMetaData((Element)nodes.item(i)));
        }
    }

    /**
     * Returns an Iterator of ServerMetaData, in file order.
     */
    public Iterator getServers() {
        return serverMetaData.iterator();
    }

    /**
     * Returns the server of that name, or null if there is none.
     */
    public ServerMetaData getServerByName(String name) {
        for (Iterator it = serverMetaData.iterator(); it.hasNext();) {
            ServerMetaData s = (ServerMetaData)it.next();
            // name must not be null. With several servers of one name, the first wins.
            if (name.equals(s.getName()))
                return s;
        }
        return null;
    }

    /**
     * Adds a server; call save() to write it.
     */
    public void addServer(String name, String directory) {
        // Appended to the root, so the new server comes last in the file and in getServers.
        // Duplicate names are not checked.
        Element element = document.createElement("server");
        document.getDocumentElement().appendChild(element);
        ServerMetaData server = new ServerMetaData(element);
        server.setAttribute("name", name);
        server.setAttribute("directory", directory);
        serverMetaData.add(server);
    }

    /**
     * Removes a server; call save() to write it.
     */
    public void removeServer(String name) {
        ServerMetaData server = getServerByName(name);
        if (server != null) {
            // Detached from its actual parent, so an element nested below the root is removed too.
            server.element.getParentNode().removeChild(server.element);
            // Only the first server of that name is removed.
            serverMetaData.remove(server);
        }
    }

    /**
     * Writes the servers back to the file they were read from.
     */
    public void save() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // Overwrites the whole file with the current document; INDENT only changes layout, which
        // getAttribute's trim tolerates.
        t.transform(new DOMSource(document), new StreamResult(file));
    }
}
