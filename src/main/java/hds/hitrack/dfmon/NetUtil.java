package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/** Generic utility methods not tied to any specific class */
final class NetUtil {

	private NetUtil() { } // don't allow instantiation
	
	static int getIntAt(int index, int fromArray[]) {
		if (index >= 0 && index < fromArray.length)
			return fromArray[index];
		LogWriter.addEntry(26611, 
				"Reset Array Index From " + index + ", Length " + fromArray.length);
		return fromArray[0];
	}
	
	static int getShortAt(int index, short fromArray[]) {
		if (index >= 0 && index < fromArray.length)
			return fromArray[index];
		LogWriter.addEntry(26611, 
				"Reset Array Index From " + index + ", Length " + fromArray.length);
		return fromArray[0];
	}
	
	/**
	 * Output is little-endian, low byte first. For 0x1234 the result is {0x34, 0x12}.
	 */
	static byte[] shortToBytes(short theValue) {
		byte result[] = new byte[2];
		int workValue = theValue;
		
		for (int bx = 0; bx < 2; bx++) {
			int byteValue = workValue & 0xFF;
			// Mapping 0x80..0xFF to -128..-1 gives the same bits as a plain (byte) cast.
			if (byteValue > 0x7F)
				byteValue -= 256;
			result[bx] = (byte)byteValue;
			// The arithmetic shift keeps the sign, but only the low 8 bits of each step are
			// stored, so negative values encode correctly.
			workValue = workValue >> 8; // Shift to next byte
		}		
		return result;
	}
	
	/**
	 * Little-endian, 4 bytes, low byte first. For example 0x01020304 gives {4, 3, 2, 1}.
	 */
	static byte[] intToBytes(int theValue) {
		byte result[] = new byte[4];
		int workValue = theValue;
		
		for (int bx = 0; bx < 4; bx++) {
			int byteValue = workValue & 0xFF;
			if (byteValue > 0x7F)
				byteValue -= 256;
			result[bx] = (byte)byteValue;
			workValue = workValue >> 8; // Shift to next byte
		}		
		return result;
	}
	
	/**
	 * Little-endian, 8 bytes, low byte first, with the same sign handling as intToBytes.
	 */
	static byte[] longToBytes(long theValue) {
		byte result[] = new byte[8];
		long workValue = theValue;
		
		for (int bx = 0; bx < 8; bx++) {
			long byteValue = workValue & 0xFF;
			if (byteValue > 0x7F)
				byteValue -= 256;
			result[bx] = (byte)byteValue;
			workValue = workValue >> 8; // Shift to next byte
		}		
		return result;
	}
	
	static long bytesToLongRange(byte[] rawBytes, int startAt, int numBytesToEat) {
		long result = 0;
		for (int i = 0; i < numBytesToEat; i++) {
			long oneByte = rawBytes[startAt + i];
			// Only the first byte keeps its sign, so a range is read as a big-endian
			// two's-complement value. For {0xFF, 0x01}, (-1)*256 + 1 = -255. The non-short-circuit
			// & has no side effect here.
			if (i > 0 & oneByte < 0)
				oneByte += 256; // bytes after the first are unsigned
			result = (result * 256) + oneByte;
		}
		return result;
	}
	
	//-----------------------------------------------------------
	
	@SuppressWarnings("unused")
	static String formatDate(Date theDate, SimpleDateFormat format) {
		String result;
		// A zero epoch time means "never set" and prints as *never* instead of a 1970 date.
		if (theDate.getTime() == 0)
			return "*never*";
		if (format == null) {
			initFormats();
			// initFormats only fills the static fields and cannot change the local parameter, so a
			// null format always falls through to the default pattern.
			if (format == null) {
				LogWriter.addEntry(26612, "DATE FORMAT NULL! USING DEFAULT");
				format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss"); 
			}
		}
		
		synchronized (format) { result = format.format(theDate); }
		return result;
	}

	static String getStringAt(int index, String fromArray[]) {
		String result;
		if (index >= 0 && index < fromArray.length)
			return fromArray[index];
		// A bad index returns a marker string instead of throwing, and logs code 26601.
		result = "*BAD INDEX[" + String.valueOf(index) + "]*";
		LogWriter.addEntry(26601, result);
		return result;
	}
	
	/**
	 * numBytes counts hex digits, not bytes, and is clamped to 2..16. Upper digits are taken by
	 * unsigned shift, so toHex(-1, 4) gives "FFFF" and toHex(255, 1) gives "FF".
	 */
	static String toHex(long value, int numBytes) { // numBytes is the number of hex digits
		StringBuffer hexSB = new StringBuffer(16); // enough for largest
		long workValue = value;
		if (numBytes < 2) numBytes = 2; // always at least 1 byte
		if (numBytes > 16) numBytes = 16; // don't run off end
		hexSB.setLength(numBytes);
		
		for (int i = numBytes-1; i >= 0; i--) {
			hexSB.setCharAt(i, hexDigits[(int)(workValue & 0x0f)]);
			workValue = (workValue >>> 4);
		}
		return hexSB.toString();
	}

	// Following used to handle address offset fields in IPV4
	
	/** Get an int field from a period-separated string.
	 * Stops at NON-digit, returns what it's got
	 * @param from String that should contain ints separated by periods ("192.168.10.14")
	 * @param theField Field to return, starting from the <I>LEFT</i>, 0='1st'
	 * <br>If this is NEGATIVE, then count from the end of string, -1 = '4th' field
	 * @return Value in that position, 0 if not found.
	 */
	static int parseDotField(String from, int theField) { 
		// QUICK: 0->3 or -1 to -4
		int result = 0;
		int fromIndx = -1;
		int toIndx = 0;
		
		if (theField >= 0) { // positive, index from beginning
			// Position to inside the field
			while (fromIndx < from.length() && theField > 0) { 
				// The search starts after the previous dot. If fewer dots remain, indexOf returns
				// -1 and the loop ends; fromIndx++ below then parses from index 0, so a missing
				// field reads the first field, not 0.
				fromIndx = from.indexOf('.',fromIndx+1); // Start after prev dot
				theField--;
			}
		} else { // count from end
			toIndx = from.length();
			// Position to after next dot (at the number front)
			while (toIndx >= 0 && theField < 0) { 				
				fromIndx = from.lastIndexOf('.', toIndx-1); // find prev dot
				toIndx = fromIndx;
				theField++;
			}
		}

		// Parse field at this location
		int chValue;
		char nextC;
		fromIndx++; // advance past dot
		// COUNT digits
		do {
			nextC = from.charAt(fromIndx++);
			if (nextC < '0' || nextC > '9') break;
			chValue = (int)(nextC - '0');
			result = (result * 10) + chValue;
		} while (fromIndx < from.length());
		return result;
	}

	static String getNicAddress(String interfaceName) {
		InetAddress nicAddr =  getNicInetAddress(interfaceName);
		if (nicAddr == null) return "*NotFound*";
		return nicAddr.getHostAddress();
	}
	
	/** Return the names of nic's, optional with loopback */
	static String[] getLocalNicNames(boolean includeLoopback) {
		Vector<String> result = new Vector<String>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				Enumeration<InetAddress> ee = ni.getInetAddresses();
				// Only the first address of each interface decides whether the loopback filter
				// applies. Interfaces with no address are always left out.
				if (ee.hasMoreElements()) {
					InetAddress thisOne = ee.nextElement();
					if (includeLoopback || !thisOne.isLoopbackAddress())
						result.add(ni.getName());
				}
			}
		} catch (SocketException se) {
			LogWriter.addEntry(26613, "getLocalAddress() SOCKET ERROR: " + se);
		}
		// On a SocketException, the names gathered so far are still returned.
		return result.toArray(new String[result.size()]);
	}
	
	static InetAddress getNicInetAddress(String interfaceName) {
		try {
			// Only the interface's first address is returned, which may be IPv4 or IPv6.
			NetworkInterface ni1 = NetworkInterface.getByName(interfaceName);
			if (ni1 == null) {
				LogWriter.addEntry(26614, "DID NOT FIND NIC: " + interfaceName);
				return null;
			}
			Enumeration<InetAddress> ee = ni1.getInetAddresses();
			if (ee.hasMoreElements()) {
				return ee.nextElement();
			}			
		} catch (SocketException se) {
			LogWriter.addEntry(26602, "getNicIPAddr() SOCKET ERROR: " + se);
		}
		return null;
	}

	static String escapeString(String ins) {		
		StringBuilder strBldr = new StringBuilder(ins.length() + 10);
        String s = ins;
        for (int i = 0;  i < s.length();  i += 1) {
            char c = s.charAt(i);
            // '\000' here means "no escape needed". It matches d = '\0' above, so the NUL
            // character itself passes through unescaped.
            char d = '\000';
            switch (c) {
    	        case '\b':  d = 'b';  break;
    	        case '\f':  d = 'f';  break;
    	        case '\n':  d = 'n';  break;
    	        case '\r':  d = 'r';  break;
    	        case '\t':  d = 't';  break;
    	        case '\'':  d = c;  break;
    	        // A double quote becomes the numeric entity &#34; rather than a backslash escape.
    	        // Setting c to ';' with d cleared makes the shared append below add the closing
    	        // semicolon.
    	        case '"':  strBldr.append("&#34"); c = ';'; d = '\0';  break;
    	        case '\\':  d = c;  break;
    	    }
            if ( d == '\000' ) {
            	strBldr.append(c);
            } else {
            	strBldr.append('\\');
            	strBldr.append(d);
            }
        }
        return strBldr.toString();
    }
	
	static int unsignedByte(byte rawByte) {
		// The cast sign-extends, so 0xFF reads as -1, and adding 256 gives the range 0..255.
		int result = (int) rawByte; // automatic conversion
		if (result < 0) result += 256;
		return result;
	}
	
	static String removeSpaces(String from) {
		if (from == null) return "";
		if (from.indexOf(' ') < 0) return from; // quiet fast if no spaces
		StringBuffer outBuff = new StringBuffer();
		char nowC;
		for (int ii = 0; ii < from.length(); ii++) {
			nowC = from.charAt(ii);
			if (nowC == ' ') continue;
			outBuff.append(nowC);
		}
		return outBuff.toString();
	}
	
	static void initFormats() {
		// Each call replaces every shared instance. SimpleDateFormat is not thread-safe, so
		// formatDate locks the format it uses.
		shortStamp = new SimpleDateFormat("yyMMddHHmmss");
		compactStamp = new SimpleDateFormat("yyyyMMddHHmmss"); // 4-digit year for Y2K+
		slashDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		slashDate = new SimpleDateFormat("yyyy/MM/dd");
		timeOfDay = new SimpleDateFormat("HH:mm:ss");
		timeOfDayMillis = new SimpleDateFormat("HH:mm:ss.SSS");
		compactDate = new SimpleDateFormat("yyyyMMdd");
		compactTime = new SimpleDateFormat("HHmmss");
		fileStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
		dayTime = new SimpleDateFormat("(dd) HH:mm:ss");
		spacedStamp = new SimpleDateFormat("yyyyMMdd HHmmss");
		zoneDate = new SimpleDateFormat("EEE, yyyy/MM/dd zzzz");
		logStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    rfc822Date = new SimpleDateFormat("EE, d MMM yyyy HH:mm:ss Z", Locale.US);
		dashDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	}
	
	static SimpleDateFormat shortStamp;
	static SimpleDateFormat compactStamp;
	static SimpleDateFormat slashDateTime;
	static SimpleDateFormat slashDate;
	static SimpleDateFormat timeOfDay;
	static SimpleDateFormat compactDate;
	static SimpleDateFormat timeOfDayMillis;
	static SimpleDateFormat compactTime;
	static SimpleDateFormat fileStamp;
	static SimpleDateFormat dayTime;
	static SimpleDateFormat spacedStamp;
	static SimpleDateFormat zoneDate;
	static SimpleDateFormat logStamp;
	static SimpleDateFormat rfc822Date;
	static SimpleDateFormat dashDateTime;
	
	/** Sleep a number of milliseconds.
	 * Converts InterruptedException (terminate request) into MonitorThreadTerminateException
	 */
	static void sleepMillis(int millisToSleep) {
		try
		{
			Thread.sleep(millisToSleep);
		}
		catch(InterruptedException ie){
			// An interrupt becomes an unchecked termination exception, so callers don't have to
			// handle InterruptedException.
			throw new MonitorThreadTerminateException(true);
		}
	}
	
	final static char[] hexDigits = 
		{ '0', '1', '2', '3', '4', '5', '6', '7',
		  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	static byte bytesToByte(byte[] theBytes) {
		// The bytes are decoded with the platform charset and parsed as decimal text. Empty,
		// non-numeric or out-of-range text gives 0.
		String valueStr = new String(theBytes);
		byte result;
		try {
			result = Byte.parseByte(valueStr);
		} catch (NumberFormatException nfe) {
			result = 0;
		}
		return result;
	}	
	static short bytesToShort(byte[] theBytes) {
		String valueStr = new String(theBytes);
		short result;
		try {
			result = Short.parseShort(valueStr);
		} catch (NumberFormatException nfe) {
			result = 0;
		}
		return result;
	}
	
	static int bytesToInt(byte[] theBytes) {
		String valueStr = new String(theBytes);
		int result;
		try {
			result = Integer.parseInt(valueStr);
		} catch (NumberFormatException nfe) {
			result = 0;
		}
		return result;
	}	

	static long bytesToLong(byte[] theBytes) {
		String valueStr = new String(theBytes);
		long result;
		try {
			result = Long.parseLong(valueStr);
		} catch (NumberFormatException nfe) {
			result = 0;
		}
		return result;
	}	
	
	/** Copy a byte[] to another, padding with '/00'
	 */
	static int copyPadded(byte[] from, byte[] to, int toIndx, int totalChars) {
		int a = toIndx;
		for (int i = 0; i < totalChars; i++) {
			// A destination too short for toIndx+totalChars throws ArrayIndexOutOfBoundsException.
			// The return value is the index just past the copied field, so calls can be chained.
			if (i >= from.length) to[a] = '\00'; // null filler
			else to[a] = from[i];
			a++;
		}
		return toIndx+totalChars;
	}
	
	/** Copy a string to a byte array, padding with '\40'
	 */
	static int copyStringPadded(String from, byte[] to, int toIndx, int totalChars) {
		int a = toIndx;
		for (int i = 0; i < totalChars; i++) {
			if (i >= from.length()) to[a] = '\40'; // spc filler
			else to[a] = (byte)from.charAt(i);
			a++;
		}
		return toIndx+totalChars;
	}

	//======================= ========================
	/** Return 0 if null or invalid */
	static long parseLongOrZero(String from) {
		if (from == null) return 0;
		try {
			return Long.parseLong(from);
		} catch (NumberFormatException nfe) {
			return 0; // % or other non-numeric
		}
	}	
	
	/** Build XML element, no cdata, right now
	 * Adds trailing CRLF
	 */
	static String buildXmlElement(String withName, String content) {
		StringBuffer outBuff = new StringBuffer();
		outBuff.append('<').append(withName).append('>');
		outBuff.append(escapeXml(content));
		outBuff.append("</").append(withName).append(">\r\n");
		return outBuff.toString();
	}
		
	/** Convert a DataField to XML element
	 */
	static String toXml(DataField dFld) {
		// Spaces are removed because an XML element name may not contain them. Other invalid name
		// characters pass through.
		return buildXmlElement(NetUtil.removeSpaces(dFld.getName()),dFld.toString());
	}
		
	/** Check for XML chars in string and escape them if found */
	static String escapeXml(String fromStr) {
		// Only angle brackets are escaped. An existing '&' is left as is.
		char badChars[] = { '>', '<' };
		boolean doConvert = false;
		String xmlBad[] = { "&gt;", "&lt;" };
		
		// A null input returns null, and buildXmlElement would then append the text "null".
		if (fromStr == null) return fromStr;
		
		for(int i=0; !doConvert && i < badChars.length; i++) {
			if (fromStr.indexOf(badChars[i]) >= 0) {
				doConvert = true;
			} // if bad found
		} // for each, find out if anything
		
		if (!doConvert) return fromStr;
		
		StringBuffer outBuff = new StringBuffer(fromStr.length() * 2);
		char nowC;
		for(int i=0; i < fromStr.length(); i++) {
			nowC=fromStr.charAt(i);
			boolean escaped = false;
			for(int bx=0; !escaped && (bx < badChars.length); bx++) {
				if (nowC == badChars[bx]) {
					escaped = true;
					outBuff.append(xmlBad[bx]);
				}
			}
			if (!escaped) outBuff.append(nowC);			
		}
		return outBuff.toString();
	}
	
} // NetUtil
