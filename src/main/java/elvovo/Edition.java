package elvovo;

/**
 * Build-time edition settings shared by the components in this package.
 */
public class Edition {

	/**
	 * Returns the 129 characters after the first '?' as bytes, with the final byte forced to zero,
	 * or null when a space follows the '?'.
	 */
	public static byte[] loadEmbeddedBytes() {
		String data = "poegjeteketedhesidomospomundetalexoshnadergodygjishtljeterseekehaktepaktennjekopjefalaskerkoandinosegentinok?315345365653315355425241435331343030313130000000000000000000000000000000000000004B3933413731364A00004138435343344A55394A30340000                       ";

		// Skip past the '?' separator.
		int pos = 1 + data.indexOf("?");

		// If the character at this position is a space, then we need to bail out.
		if (data.charAt(pos) == ' ') {
			return null;
		}

		// This needs at least 129 characters from pos onward, otherwise substring throws
		// StringIndexOutOfBoundsException.
		data = data.substring(pos, pos + 129);

		byte[] dataBytes = null;
		// Tries UTF-8 first, then US-ASCII, then the platform default. Each fallback runs only if
		// the charset before it is reported unsupported.
		try {
			dataBytes = data.getBytes("UTF8");
		} catch (java.io.UnsupportedEncodingException uee) {
			try {
				dataBytes = data.getBytes("US-ASCII");
			} catch (java.io.UnsupportedEncodingException ue) {
				dataBytes = data.getBytes();
			}
		}

		// The last of the 129 bytes is always zero.
		dataBytes[128] = (byte)0;
		return dataBytes;
	}

	/**
	 * getEditionName and the Snmpmgr constructor both compare against this value, so changing it
	 * changes both the name and the desktop flag.
	 */
	public static byte getEditionCode() {
		return (byte) 69;
	}

	public static String getEditionName() {
		// Only 74 and 69 map to a name. Any other code gives an empty string.
		if (getEditionCode() == (byte)74) {
			return "Desktop";
		}
		else if (getEditionCode() == (byte)69) {
			return "Server";
		}
		else {
			return "";
		}
	}

}
