/*
 * Splits a "host:port" string at its first colon. With no colon, the whole string is the host and
 * defaultPort is used.
 */
package hds.hitrack.dfmon;

class IpAddressPort {
    String host;
    int port;

    IpAddressPort(String hostPort, int defaultPort) {
        int colonIndex = hostPort.indexOf(':');
        if (colonIndex < 0) {
            host = hostPort;
            port = defaultPort;
        }
        else {
            host = hostPort.substring(0, colonIndex);
            try {
                port = Integer.parseInt(hostPort.substring(colonIndex+1));
            }
            catch (NumberFormatException nfe) {
                // A non-numeric or empty port, as in "host:", is logged and replaced by
                // defaultPort.
                LogWriter.addEntry(90600, "IpAddressPort: Bad port number: configured [" + hostPort.substring(colonIndex+1) + ']');
                port = defaultPort;
            }
        }
    }
}
