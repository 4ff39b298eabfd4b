/*
 * STAND-IN for the javax.comm serial API (not served by any registry), compiled with the program.
 * Only what DialHome uses. A port name maps to a device file (for example one end of a socat pty
 * pair) through the system property javax.comm.ports, e.g. -Djavax.comm.ports=COM1=/dev/pts/4
 * (several as NAME=path,NAME=path).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;

    private static final Hashtable owners = new Hashtable();

    private final String name;
    private final String path;

    private CommPortIdentifier(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /** The ports named in javax.comm.ports, in the order given. */
    public static Enumeration getPortIdentifiers() {
        Vector ports = new Vector();
        String list = System.getProperty("javax.comm.ports", "");
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            if (eq > 0)
                ports.addElement(new CommPortIdentifier(items[i].substring(0, eq).trim(),
                                                        items[i].substring(eq + 1).trim()));
        }
        return ports.elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getCurrentOwner() {
        return (String) owners.get(name);
    }

    /** Opens the device file; the timeout is not used, a port in use is refused at once. */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        synchronized (owners) {
            if (owners.containsKey(name))
                throw new PortInUseException((String) owners.get(name));
            try {
                SerialPort port = new SerialPort(name, path);
                owners.put(name, appName);
                return port;
            } catch (java.io.IOException e) {
                throw new PortInUseException("cannot open " + path + ": " + e.getMessage());
            }
        }
    }

    static void release(String name) {
        owners.remove(name);
    }
}
