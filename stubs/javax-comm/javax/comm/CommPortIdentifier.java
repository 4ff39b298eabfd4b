/*
 * Replacement for the javax.comm serial port API, which no package registry serves.
 * Not the original library: only the members the monitor calls (DialHome), written from its calls.
 * A port name maps to a device file through the system property "javax.comm.ports", a list of
 * name=path pairs separated by ';' (for example COM1=/dev/ttyS0 or COM1=/tmp/modem, a pty).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private String name;
    private String path;

    private CommPortIdentifier(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    /** The ports named by the javax.comm.ports setting, in its order. */
    public static Enumeration getPortIdentifiers()
    {
        Vector ports = new Vector();
        StringTokenizer st = new StringTokenizer(System.getProperty("javax.comm.ports", ""), ";");
        while(st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            int eq = entry.indexOf('=');
            if(eq > 0)
                ports.addElement(new CommPortIdentifier(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()));
        }
        return ports.elements();
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    /** Opens the device file of the port; the timeout is not needed for a device file. */
    public SerialPort open(String owner, int timeout) throws java.io.IOException
    {
        // Owner and timeout are ignored; javax.comm throws PortInUseException for a port already
        // owned.
        return new SerialPort(name, path);
    }
}
