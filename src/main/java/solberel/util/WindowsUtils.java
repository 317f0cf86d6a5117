package solberel.util;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Platform helpers used on Windows.
 */
public class WindowsUtils {

    /**
     * Matches every os.name value that begins with "Windows".
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * True when something accepts a connection on the host and port within the timeout. The
     * port is read unsigned, so ports above 32767 work.
     */
    public static boolean pingPort(String hostIp, short port, int timeoutMs) {
        Socket s = new Socket();
        try {
            // The mask maps a negative short back to 0..65535, so (short) -1 gives port 65535.
            s.connect(new InetSocketAddress(hostIp, port & 0xFFFF), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A failed close is ignored so it cannot change the result.
            try { s.close(); } catch (Exception e) { }
        }
    }
}
