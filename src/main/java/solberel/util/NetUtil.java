package solberel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * IPv4 address helpers.
 */
public class NetUtil {

    /**
     * Packs a dotted IPv4 address into an int, first octet highest: "127.0.0.1" gives
     * 2130706433. Anything that is not a dotted IPv4 address gives 0.
     */
    public static int getIpAsInt(String ip) {
        if (!validateHostIp(ip)) {
            return 0;
        }
        int n = 0;
        StringTokenizer st = new StringTokenizer(ip, ".");
        while (st.hasMoreTokens()) {
            n = (n << 8) | Integer.parseInt(st.nextToken());
        }
        return n;
    }

    /**
     * A mask is written like an address, e.g. "255.255.255.0".
     */
    public static int getMaskAsInt(String mask) {
        return getIpAsInt(mask);
    }

    /**
     * True when both addresses are in the same subnet under the mask.
     */
    public static boolean isSocketAccessAllowed(int localIp, int remoteIp, int mask) {
        return (localIp & mask) == (remoteIp & mask);
    }

    /**
     * True when s is a dotted IPv4 address: four numbers from 0 to 255.
     */
    public static boolean validateHostIp(String s) {
        if (s == null) {
            return false;
        }
        // Limit -1 keeps empty trailing parts, so "1.2.3.4." has five parts and fails.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Leading zeros pass: "010" is read as decimal 10.
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the IP address of the host.
     */
    public static String resolveIP(String host) throws UnknownHostException {
        // A host name needs a DNS lookup; a literal address is only parsed.
        return InetAddress.getByName(host).getHostAddress();
    }
}
