package solberel.connectorinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The record of installed connectors, jrun.properties in lib/wsconfig of the install root.
 * Each entry is named after its connector directory (a number, beside jrun.properties) and
 * holds the web server type, its configuration directory, the mappings, and the host and
 * name of the server.
 */
public class PropertyFileEditor {

    /**
     * The record lives in the same folder as the numbered connector directories that getConfigDir
     * returns.
     */
    private static final String FILE_NAME = "jrun.properties";

    private File file;
    private Properties props = new Properties();
    // entry names as Integers, in ascending order
    private Vector names = new Vector();
    private int next = 0;

    public PropertyFileEditor() throws IOException {
        file = new File(getConfigDir(), FILE_NAME);
        // With no file yet, props stays empty, so a first install starts with no entries.
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Each key must be "<number>.<field>"; a key with no dot or a non-numeric prefix makes
            // the constructor throw.
            Integer name = Integer.valueOf(key.substring(0, key.indexOf('.')));
            if (!names.contains(name)) {
                names.addElement(name);
            }
        }
        // The names are sorted as Integers, so 10 comes after 9 and not after 1.
        Collections.sort(names);
    }

    /**
     * @return the folder of jrun.properties and of the connector directories
     */
    static File getConfigDir() {
        return new File(System.getProperty("jrun.home", "."), "lib/wsconfig").getAbsoluteFile();
    }

    /**
     * @return the next entry as {WebServerInfo, server host, server name}, or null after the last
     */
    public Object[] nextFullEntry() {
        if (next >= names.size()) {
            return null;
        }
        // Each call moves on to the following entry, in ascending number order.
        String name = names.elementAt(next++).toString();
        return new Object[] { getEntry(name), props.getProperty(name + ".host"), props.getProperty(name + ".server") };
    }

    /**
     * @return the stored entry of the same web server type and configuration directory, or null
     */
    public WebServerInfo findEntry(WebServerInfo wsInfo) {
        // Both directories are made absolute, so a relative and an absolute spelling of the same
        // folder match; relative ones resolve against the working directory.
        File dir = new File(wsInfo.getWebServerDir()).getAbsoluteFile();
        for (int i = 0; i < names.size(); i++) {
            String name = names.elementAt(i).toString();
            if (wsInfo.getWebServer().equals(props.getProperty(name + ".webserver"))
                && dir.equals(new File(props.getProperty(name + ".dir")).getAbsoluteFile())) {
                return getEntry(name);
            }
        }
        return null;
    }

    public void updateEntry(String name, WebServerInfo wsInfo, JRunInfo jrunInfo) {
        // A number is kept once in names, and updating an existing number overwrites its five
        // keys.
        if (!names.contains(Integer.valueOf(name))) {
            names.addElement(Integer.valueOf(name));
        }
        StringBuffer mappings = new StringBuffer();
        Vector v = wsInfo.getAllMappingsVector();
        for (int i = 0; i < v.size(); i++) {
            // The mappings are joined with single spaces, e.g. [".jsp", ".jws"] gives ".jsp .jws";
            // getEntry splits on whitespace, so a mapping that contains a space would come back as
            // two.
            mappings.append(i > 0 ? " " : "").append(v.elementAt(i));
        }
        props.setProperty(name + ".webserver", wsInfo.getWebServer());
        props.setProperty(name + ".dir", wsInfo.getWebServerDir());
        props.setProperty(name + ".mappings", mappings.toString());
        props.setProperty(name + ".host", jrunInfo.getHost());
        props.setProperty(name + ".server", jrunInfo.getServer());
    }

    public void removeEntry(String name) {
        names.removeElement(Integer.valueOf(name));
        props.remove(name + ".webserver");
        props.remove(name + ".dir");
        props.remove(name + ".mappings");
        props.remove(name + ".host");
        props.remove(name + ".server");
    }

    public void writePropertyFile() throws IOException {
        // Creates lib/wsconfig on the first write.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // The whole file is rewritten from props.
            props.store(out, null);
        }
        finally {
            out.close();
        }
    }

    private WebServerInfo getEntry(String name) {
        Vector mappings = new Vector();
        // A missing mappings key gives an empty list.
        StringTokenizer st = new StringTokenizer(props.getProperty(name + ".mappings", ""));
        while (st.hasMoreTokens()) {
            mappings.addElement(st.nextToken());
        }
        WebServerInfo wsInfo = new WebServerInfo(props.getProperty(name + ".webserver"), props.getProperty(name + ".dir"), mappings);
        // The connector directory is derived from the entry name, e.g. entry 3 is lib/wsconfig/3.
        wsInfo.setJRunWebServerDir(new File(getConfigDir(), name));
        return wsInfo;
    }
}
