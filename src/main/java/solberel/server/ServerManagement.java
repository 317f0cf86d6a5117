package solberel.server;

import java.io.File;

import solberel.kernel.JRun;
import solberel.server.metadata.ServerMetaData;
import solberel.server.metadata.ServersMetaData;

/**
 * Static access to the servers of this installation, as listed in
 * {jrun.home}/lib/servers.xml.
 */
public class ServerManagement {

    private static ServersMetaData serversMetaData;

    /**
     * Returns the servers of lib/servers.xml, read on first use.
     */
    public static synchronized ServersMetaData getServersMetaData() throws Exception {
        // Read lazily. A failed read leaves null, so the next call tries again.
        if (serversMetaData == null) {
            serversMetaData = new ServersMetaData(new File(JRun.getRootDirectory(), "lib" + File.separator + "servers.xml"));
        }
        return serversMetaData;
    }

    /**
     * Reads lib/servers.xml again.
     */
    public static synchronized void refreshServersMetaData() throws Exception {
        // Dropped first, so a failing read leaves nothing cached instead of the old data.
        serversMetaData = null;
        getServersMetaData();
    }

    /**
     * Returns the root directory of the server, its {jrun.home} variable
     * expanded, or null if the server is unknown.
     */
    public static File getServerRootDirectoryFile(String serverName) {
        try {
            ServerMetaData server = getServersMetaData().getServerByName(serverName);
            if (server == null)
                return null;
            // A server without a directory element makes expand fail, which also gives null.
            return new File(expand(server.getDirectory()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds a server to lib/servers.xml.
     */
    public static synchronized void addServer(String serverName, String directory) throws Exception {
        getServersMetaData().addServer(serverName, directory);
        // The field was set by getServersMetaData just above; both run under the class lock.
        serversMetaData.save();
    }

    /**
     * Removes a server from lib/servers.xml; its files stay.
     */
    public static synchronized void deleteServer(String serverName) throws Exception {
        getServersMetaData().removeServer(serverName);
        serversMetaData.save();
    }

    /**
     * Expands {jrun.home} and {jrun.rootdir} to the install root.
     */
    static String expand(String path) {
        String root = JRun.getRootDirectory();
        // This is plain text replacement, so other {...} names stay as written.
        return path.replace("{jrun.home}", root).replace("{jrun.rootdir}", root);
    }
}
