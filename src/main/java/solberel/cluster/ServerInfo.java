package solberel.cluster;

import java.io.Serializable;

/**
 * The name, host and IP address of a cluster member. Two infos are equal
 * when their names and hosts are; the IP is not compared, since a server's
 * own entry is made without one.
 */
public class ServerInfo implements Serializable
{
    /**
     * The server name of a reference that carries none.
     */
    public static final String UNKNOWN_NAME = "unknown";

    private String name;
    private String host;
    private String ip;

    public ServerInfo(String name, String host) {
        // Without an IP, as for a server's own entry.
        this(name, host, null);
    }

    public ServerInfo(String name, String host, String ip) {
        this.name = name;
        this.host = host;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServerInfo))
            return false;
        ServerInfo si = (ServerInfo) o;
        // String.valueOf makes two null names, or two null hosts, equal.
        return String.valueOf(name).equals(String.valueOf(si.name))
            && String.valueOf(host).equals(String.valueOf(si.host));
    }

    public int hashCode() {
        // Uses the same fields as equals, with the IP left out, so equal infos hash alike.
        return String.valueOf(name).hashCode() ^ String.valueOf(host).hashCode();
    }
}
