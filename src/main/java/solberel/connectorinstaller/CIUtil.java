package solberel.connectorinstaller;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import solberel.util.RB;
import solberel.util.Trace;

/**
 * Helpers of the connector installer.
 */
final class CIUtil {

    private CIUtil() {
    }

    static void logDebug(String msg) {
        if (Trace.ci) {
            Trace.trace(msg);
        }
    }

    static void logInfo(String msg) {
        System.out.println(msg);
    }

    /**
     * Strips the quotes around a path, if any.
     */
    static String unquotePath(String path) {
        // A lone quote, of length 1, is kept as it is.
        if (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")) {
            return path.substring(1, path.length() - 1);
        }
        return path;
    }

    /**
     * Copies a classpath resource (a native connector library) to a file.
     */
    static void extractConnector(String resource, String destPath) throws Exception {
        // Relative to this package unless the name starts with '/'.
        InputStream in = CIUtil.class.getResourceAsStream(resource);
        if (in == null) {
            throw new ConnectorInstallerException(RB.getString(CIUtil.class, "ConnectorInstaller.FileNotFound", resource));
        }
        OutputStream out = new FileOutputStream(destPath);
        try {
            byte[] buf = new byte[4096];
            int n;
            // read gives -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }

    /**
     * Runs a command.
     *
     * @param wait true to wait for the command to end
     * @return the exit code, or 0 when not waiting
     */
    static int exec(String cmd, boolean wait) throws Exception {
        // Runtime.exec splits the command at whitespace, so a path holding a space splits into
        // several arguments.
        Process p = Runtime.getRuntime().exec(cmd);
        // Blocks until the process exits.
        return wait ? p.waitFor() : 0;
    }
}
