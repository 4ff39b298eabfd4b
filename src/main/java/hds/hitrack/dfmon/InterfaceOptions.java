package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The option list of a "local interface" select: "-any-", then each interface name followed by
 * its name:address forms, the forms LocalAddressEntry.selectAddresses accepts. Only the value
 * attributes are quoted, since AboutPage takes every quoted string as an interface.
 */
final class InterfaceOptions
{
    private InterfaceOptions()
    {
    }

    /**
     * current marks the option to select; a value that matches none leaves every option
     * unselected.
     */
    static String getInterfaceOptions(String current)
    {
	StringBuffer buf= new StringBuffer();
	// Loopback addresses are listed only when IncludeLoopBack is yes, in any case; the default is
	// no.
	boolean includeLoopback= Config.getStringValueOrDefault(
	  "IncludeLoopBack", "no").equalsIgnoreCase("yes");
	addOption(buf, "-any-", current);
	try {
	    Enumeration nics= NetworkInterface.getNetworkInterfaces();
	    while (nics.hasMoreElements()) {
		NetworkInterface cur= (NetworkInterface) nics.nextElement();
		// Forms gather apart so the interface's name can precede them, and is written only if any
		// form exists.
		StringBuffer forms= new StringBuffer();
		Enumeration addrEnum= cur.getInetAddresses();
		while (addrEnum.hasMoreElements()) {
		    InetAddress addr= (InetAddress) addrEnum.nextElement();
		    if (includeLoopback || (!addr.isLoopbackAddress())) {
			addOption(forms, cur.getName() + ':' + addr.getHostAddress(), current);
		    }
		}
		// an interface with only loopback addresses is left out, as in NetUtil.getLocalNicNames
		if (forms.length() > 0) {
		    addOption(buf, cur.getName(), current);
		    buf.append(forms);
		}
	    }
	} catch (SocketException se) {
	    // On failure the options built so far are returned, at least -any-.
	    LogWriter.addEntry(26615, "getInterfaceOptions() SOCKET ERROR: " + se);
	}
	return buf.toString();
    }

    private static void addOption(StringBuffer buf, String value, String current)
    {
	buf.append("<option value=\"").append(value).append('"');
	if (value.equals(current)) {
	    buf.append(" selected");
	}
	buf.append('>').append(value).append("</option>\n");
    }
}
