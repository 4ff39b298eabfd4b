package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/*******************************<br>
 * A stored IP entry together with the local interface
 * used to reach it and its status.
 */
final class LocalAddressEntry extends DataStoreEntry {


    /********************************<br>
	 * Base for event codes
	 */
    private static final int BASE_CODE = 90000;


    /********************************<br>
     * Max length of IpName
	 *
     * @see #ipName
     */
    private static final int ADDRESS_LENGTH = 40;


    /********************************<br>
	 * Max length of interface name
	 *
     * @see #interfaceName
     */
    private static final int INTERFACE_LENGTH = 30;


    /********************************<br>
	 * Mask of the lower nibble of the status bits.
     */
    public static final int MASK_LOW_NIBBLE = 15;

    /********************************<br>
     * Type values kept in the lower nibble.
     */

    public static final int TYPE_ONE = 0x1;
    public static final int TYPE_TWO = 0x2;
    public static final int TYPE_THREE = 0x3;

    /********************************<br>
     * Mask of the higher nibble of the status bits.
     */

    public static final int MASK_HIGH_NIBBLE = 0xf0;

    /********************************<br>
     * Status bit: not responding.
     */
    public static final int FLAG_NOT_RESPONDING = 0x10;

    /********************************<br>
     * Status bit: successful.
     */
    public static final int FLAG_SUCCESSFUL = 0x20;

    /********************************<br>
     * Status bit: set on new entries.
     */
    public static final int FLAG_INITIAL = 0x40;

    /********************************<br>
     * Status bit 256.
     */
    public static final int FLAG_BIT_256 = 0x100;

    /********************************<br>
     * Status bit 512, set when the kind is changed.
     */
    public static final int FLAG_BIT_512 = 0x200;

    /********************************<br>
     * Status bit 1024.
     */
    public static final int FLAG_BIT_1024 = 0x400;


    /********************************<br>
     * Boolean indicates localhost included in selection.
     */
    private static boolean includeLoopback = false;


    /********************************<br>
     * Boolean indicates the configuration has been read.
     */
    private static boolean configLoaded = false;


    /**
	 * ip address or name
	 */
	private String ipName;

	/**
	 * interface local name or name:address
	 */
	private String interfaceName;


	/**
	 * Raw resolved address - may be null.
	 */
	private InetAddress resolved;

	/**
	 *  index of last/current interface used
	 * @see #interfaceName
	 */
	private int ipIndex;


	/**
	 * Kind of this entry.
	 */
	private byte kind;


	/**
	 * Last write time.
	 */
	private Date timestamp;


	/**
	 * Status bits describing attributes and history.
	 */
	private int status;



/*****************************************<br>
 * LocalAddressEntry constructor: acquires a new DataStore
 * record using DataStore to generate the
 * appropriate id.
 *
 * @param newIp    Ip as a String
 * @param assburger Type bits kept in the lower nibble of the status
 */
LocalAddressEntry( String newIp, int assburger ) {
    super( '\u0002' );

	// lock the store and create a new record
	synchronized ( DataStore.lock ) {
		// get new address from store and initiallize fields
		this.address = DataStore.findSpace( flags );

		this.ipName = newIp;
		this.interfaceName = Config.getStringValueOrDefault( "DefaultIFace", "" );
		this.kind = 0;
		this.ipIndex = -1;
		this.timestamp = new Date( 0L );

		this.status = FLAG_INITIAL | (assburger & 0x0f);

		DataStore.writeRecord( this );
	}

}


/*****************************************<br>
 * LocalAddressEntry constructor: Populates
 * this object based on an input stream.
 * NOTE: we expect that the stream
 * has been positioned at the start of the correct record.
 *
 * @param   data   An input stream to load from
 * 
 */
LocalAddressEntry( java.io.RandomAccessFile data ) throws IOException {
    super( '\u0002' );

	// Read the fixed-length fields first; the Strings after!
	kind = data.readByte();
	status = data.readInt();
    this.ipIndex = data.readInt();
    this.timestamp = new Date( data.readLong() );
	this.ipName =  readFixedString( data, ADDRESS_LENGTH );

	// NOTE:
	//  Older data files don't have data for the interface
	//  name. Check defaultKind for version data.
	if ( defaultKind >= 518 )
		this.interfaceName = readFixedString( data, INTERFACE_LENGTH );
	else
		this.interfaceName = Config.getStringValueOrDefault( "DefaultIFace", "" );
} 


/*********************************<br>
 * Returns an XML-formatted
 * <code>&ltIP
 *  index=&quot;entryIndex&quot;
 *  localPort=&quot;interfaceName&quot;&gt;
 *  IP Name value
 * &lt/IP&gt;</code>
 *
 * @param entryIndex An index to use
 * @return String data to represent this entry within a XML block.
 *  The data is expected to be used within a parent node block...
 */
String getHtmlEntry( int entryIndex ) {
    StringBuffer result = new StringBuffer();

    result.append( "<IP index=\"" ).append( entryIndex );
    result.append( "\" localPort=\"" ).append( interfaceName );
    result.append( "\">" ).append( ipName );
    result.append( "</IP>").append( "\r\n" );

    return result.toString();
}


/*********************************<br>
 * Getter
 */
String getResolvedAddress() {
	if ( resolved == null )
		return "Unresolved";
	else
		return resolved.getHostAddress();
}


/*********************************<br>
 * Getter
 *
 * @see #kind
 */
byte getKind() {
	return kind;
}


/*********************************<br>
 * Getter
 *
 * @see #timestamp
 */
Date getTimestamp() {
	return timestamp;
}


/*********************************<br>
 * Getter
 *
 * @see #interfaceName
 */
String getInterfaceName() {
	return interfaceName;
}


/*********************************<br>
 * Getter
 *
 * @see #ipName
 */
String getIpName() {
	return ipName;
}


/*********************************<br>
 * Getter
 *
 * @see #ipIndex
 */
int getIpIndex() {
	return ipIndex;
}


/*********************************<br>
 * Getter
 *
 * @see #status
 */
int getStatus() {
	return status;
}


/*********************************<br>
 * Returns the first address associated with
 * the interface identified by <code>interfaceName</code>.
 *
 * @return Empty <code>String</code> or first address. 
 */
String getLocalAddress() {
    NetworkInterface src = null;

    try {
        src = NetworkInterface.getByName( interfaceName );

    } catch ( SocketException se ) {
        // if exception swallowed, src == null and the remainder of this method
        // is effectively skipped.
    }

    if ( src == null )
        return "";

    Enumeration srcAddr = src.getInetAddresses();

    if ( srcAddr.hasMoreElements() )
        return ((InetAddress)srcAddr.nextElement()).getHostAddress();

    else
        return "";
}


/************************************<br>
 * Getter
 *
 * @see #status
 */
String getStatusText() {

	if ( ( status & FLAG_NOT_RESPONDING ) != 0 )
		return "Not Responding";

	if ( ( status & FLAG_SUCCESSFUL ) != 0 )
		return "Successful";

	return "New Entry";
}


/*********************************<br>
 * Translates an interface definition into the local addresses
 * that may be used.
 *
 * @param  interfaceName name of an interface;
 * &quot;-any-&quot;, [ifaceName] or [ifaceName]:[hostIp].
 * @param  remoteAddr the previously selected address, may be null.
 * If found among several addresses, it is moved to the top of the result.
 * @return InetAddress[] never null; possibly zero length.
 */
static InetAddress[] selectAddresses( String interfaceName, InetAddress remoteAddr ) {
	Object selectedIface = null;
	InetAddress[] result = new InetAddress[ 0 ];
	Vector legalAddresses = new Vector();

    // NOTE: the configuration values are read
    // on first use.
    if ( ! configLoaded ) {
        configLoaded = true;

    	includeLoopback = Config.getStringValueOrDefault(
                        "IncludeLoopBack", "no" ).equalsIgnoreCase( "yes" );
    }

	try {

		// "-any-" takes the addresses of all interfaces.
		if ( "-any-".equals( interfaceName ) ) {

			Enumeration enumNetif = NetworkInterface.getNetworkInterfaces();
			while ( enumNetif.hasMoreElements() ) {
				NetworkInterface netIface = (NetworkInterface)enumNetif.nextElement();
				Enumeration enumInetAddr = netIface.getInetAddresses();
				while ( enumInetAddr.hasMoreElements() ) {
					InetAddress iAddr = (InetAddress)enumInetAddr.nextElement();
					if ( ! iAddr.isLoopbackAddress() || includeLoopback )
						legalAddresses.add( iAddr );
				}
			}

		} else if ( interfaceName.indexOf( ':' ) >= 0  ) {
			// interfaceName is of the form ifaceName:ip
			// we confirm that the interface has the specified IP
			// and use only that address

			int offBreak = interfaceName.indexOf( ':' );
			String ifaceName = interfaceName.substring( 0, offBreak );
			String localAddr = interfaceName.substring( offBreak + 1 );

			selectedIface = NetworkInterface.getByName( ifaceName );
			if ( selectedIface == null ) {
				LogWriter.addEntry( BASE_CODE + 601, "SELECTED INTERFACE NULL: " + ifaceName );
				return result;
			}

			boolean found = false;
			Enumeration enumInetAddr = ((NetworkInterface)selectedIface).getInetAddresses();
			while ( enumInetAddr.hasMoreElements() ) {
				InetAddress iAddr = (InetAddress)enumInetAddr.nextElement();
				if ( iAddr.getHostAddress().equals( localAddr ) ) {
					found = true;
					legalAddresses.add( iAddr );
					break;
				}
			}
			if ( ! found ) {
				LogWriter.addEntry( BASE_CODE + 602, "INTERFACE " + localAddr + " DOES NOT EXIST AT " + ifaceName );
				return new InetAddress[] { };
			}

		} else {

			selectedIface = NetworkInterface.getByName( interfaceName );
			if ( selectedIface == null ) {
				LogWriter.addEntry( BASE_CODE + 601, "SELECTED INTERFACE NULL: " + interfaceName );
				return result;
			}
			Enumeration enumInetAddr = ((NetworkInterface)selectedIface).getInetAddresses();
			while ( enumInetAddr.hasMoreElements() ) {
				InetAddress iAddr = (InetAddress)enumInetAddr.nextElement();
				if ( ! iAddr.isLoopbackAddress() || includeLoopback )
					legalAddresses.add( iAddr );
			}
		}

	} catch ( SocketException exc ) {
		LogWriter.addEntry( BASE_CODE + 603, "FAILED TO ITERATE THROUGH NETWORK INTERFACES" );
		return result;
	}

	switch ( legalAddresses.size() ) {
	case 0:
		LogWriter.addEntry( BASE_CODE + 104, "No Local Addresses Match: " + interfaceName );
		return result;

	case 1: result = new InetAddress[] { (InetAddress)legalAddresses.elementAt( 0 ) };
		break;

	default:
		result = (InetAddress[])legalAddresses.toArray( new InetAddress[ legalAddresses.size() ] );
		// place the previously selected local interface at the top of the list of available interfaces

		// 1) find the previous address index or -1 for none in result array
		// 2) if not first and not none then place at first and swap with the first entry
		int indexFound = -1;
		for ( int i = 0; remoteAddr != null && indexFound < 0 && i < result.length; i++ ) {
			if ( result[ i ].getHostAddress().equals( remoteAddr.getHostAddress() ) )
				indexFound = i;
		}

		switch ( indexFound ) {
		case -1:
			if ( remoteAddr != null )
				LogWriter.addEntry( LocalAddressEntry.BASE_CODE + 105, "Did not find previously selected interface: " + remoteAddr.getHostAddress() );
			break;

		case 0: // nothing
			break;

		default: InetAddress hold = result[ 0 ];
			result[ 0 ] = result[ indexFound ];
			result[ indexFound ] = hold;
			break;
		}
	}

	return result;
}


/*****************************************<br>
 * Selects the local addresses for the interface name,
 * preferring the resolved address.
 *
 * @return Resulting addresses; never null, possibly empty
 */
InetAddress[] resolveAddresses() {

	return selectAddresses( interfaceName, resolved );
}


/*****************************************<br>
 * Refresh <code>timestamp</code> To <code>now</code>.
 */
void refreshTimestamp( ) {
	this.timestamp = new Date();
}



/*****************************************<br>
 * Setter: also sets <code>FLAG_BIT_512</code> in the status.
 * @param newKind The new state to assign
 */
void setKind( byte newKind ) {
	this.kind = newKind;
	this.status |= FLAG_BIT_512;
}


/*********************************<br>
 * Setter: If the newName value is <code>null</code>,
 * old value will remain; otherwise the new value will
 * be set and <code>resolved</code> set to null!
 *
 * @see #interfaceName
 * @see #resolved
 */
void setInterfaceName( String newName ) {

	if ( newName != null && ( ! newName.equals( this.interfaceName ) ) ) {
		this.interfaceName = newName;
		this.resolved = null;
	}
}


/*********************************<br>
 * Setter
 * @see #resolved
 */
void setResolved( InetAddress newAddress ) {
	this.resolved = newAddress;
}



/*****************************************<br>
 * Setter
 * @param newOid The new name to assign
 */
void setIpName( String newOid ) {

	this.ipName = newOid;
	DataStore.writeRecord( this );
}


/*****************************************<br>
 * Setter
 *@see #ipIndex
 */
void setIpIndex( int newIndex ) {
	this.ipIndex = newIndex;
}


/*****************************************<br>
 * Setter
 *
 * @param removeBits Bits to turn off
 * @param addBits Bits to turn on
 * @see #status
 */
void setStatusBits( int removeBits, int addBits ) {

	this.status &= ~removeBits;
	this.status |= addBits;
}


/*****************************************<br>
 * Makes an note in the application log
 * of a simple state event.
 * The log entry will be in the form:
 * <code><br>
 * 	Description EventText IpName</code> <br>
 *
 * @param eventText A message to show.
 */
void logEvent( String eventText ) {

	LogWriter.addEntry( BASE_CODE + 201
			, "  " + describe() + " " + eventText + " " + ipName );
}


/*****************************************<br>
 * LocalAddressEntry writeData method.
 * @param data An output stream to write to.
 */
void writeData( RandomAccessFile data ) throws IOException {

	data.writeByte( kind );
	data.writeInt( status );
	data.writeInt( ipIndex );
	data.writeLong( timestamp.getTime() );

	writeFixedString( data, ipName, ADDRESS_LENGTH );
	writeFixedString( data, interfaceName, INTERFACE_LENGTH );
}


}
