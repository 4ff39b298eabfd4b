package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Collection of methods for analyzing the DiskArrayStatus Pages
 */
class DiskArrayStatusPage extends DataStoreEntry
{
	private static final int BASE_ERROR_CODE = 90000;
	
	// Component ordinals; each one indexes COMPONENT_NAMES.
	public final static int CONTROLLER = 1;
	public final static int BATTERY = CONTROLLER+1;
	public final static int AC_POWER = BATTERY+1;
	public final static int POWER = AC_POWER+1;
	public final static int FAN = POWER+1;
	public final static int CACHE = FAN+1;
	public final static int DRIVE = CACHE+1;
	public final static int ENCLOSURE = DRIVE+1;
	public final static int MICROCODE = ENCLOSURE+1;
	public final static int LOOP = MICROCODE+1;
	public final static int BK_VOLTAGE = LOOP+1;
	public final static int UPS = BK_VOLTAGE+1;
	public final static int NAS = UPS+1;
	public final static int TRUE_COPY = NAS+1;
	public final static int NNC = TRUE_COPY+1;
	public final static int HOST_PORT = NNC+1;
	public final static int DF800SA = HOST_PORT+1;
	public final static int INTERFACE_BOARD = DF800SA+1;

	/**
	 * Entry 0 is a filler so that each ordinal from CONTROLLER (1) to INTERFACE_BOARD (18) indexes
	 * its own name.
	 */
	public final static String[] COMPONENT_NAMES = 
	{
		"0", 
		"controller",
		"battery",
		"ac",
		"power",
		"fan",
		"cache",
		"drive",
		"enclosure",
		"microcode",
		"loop",
		"BK Voltage",
		"UPS",
		"NAS",
		"True-Copy"
		, "NNC"
		, "HostPort"
		, "DF800SA", "I/F Board"
	};
	
	public final static int FIELD_MASK_F = 0x0F;
	public final static int FLAG_ONE = 1;
	public final static int FLAG_TWO = 2;
	public final static int FLAG_THREE = 3;
	public final static int FLAG_FOUR = 4;
	public final static int FLAG_FOURTEEN = 14;
	
	public final static int MASK_FF0 = 0xFF0;
	
	public final static int LEVEL_SIXTEEN = 0x10;
	public final static int BIT_MASK_20 = 0x20;
	public final static int BIT_MASK_64 = 0x40;
	public final static int BIT_MASK_80 = 0x80;

	public final static int CODE_544 = 0x220;
	public final static int CODE_1088 = 0x440;

	public final static int CODE_48 = 0x30;
	public final static int CODE_64 = 0x40;
	public final static int CODE_96 = 0x60;
	public final static int CODE_112 = 0x70;
	public final static int CODE_192 = 0x0C0;
	
	public final static int LEVEL_16 = 16;
	public final static int LEVEL_32 = 32;
	public final static int LEVEL_48 = 48;
	protected final static int DEFAULT_LEVEL = LEVEL_32;

	// indexed by the upper nibble of a status byte
	public final static String[] STATUS_NAMES = 
	{
		""
		, "Blocked"
		, "Defined Not Installed"
		, "Detached"
		, "Recovering"
		, "Standby"
		, "Single"
		, "Backup Available"
		, "Installed"
		, "Not Installed"
	};
	
	/**
	 * @param base value to interpret
	 * @return length of item at this value
	 */
	protected int getFieldSize( int base )
	{
		int size = 1;
		byte testByte = pageBody[ base ];
		// With the top bit clear the size is always 0x61; with it set, bits 5 and 6 choose it, and
		// 0x00 there keeps the size at 1.
		if( (testByte & 0x80) == 0 )
		{
			size = 0x61;
		}
		else
		{
			switch( testByte & 0x60 )
			{
			case 0x20: size = 0x80; break;
			case 0x40: size = 0x40; break;
			case 0x60: size = 0x32; break;
			default: break;
			}
		}
		return size;
	}

	/**
	 * @param base value to interpret
	 * @return indicator of validity for item at this value
	 */
	protected int getBitCondition( int element, int code, int base )
	{
		int size = FLAG_TWO;
		// element is 1-based relative to base, so element 1 reads pageBody[base].
		byte testByte = pageBody[ base-1+element ];
		if( code == 1 )
		{
			// With code 1 the top three bits choose the result; 0x40 and 0xE0 are not listed and
			// give 0x03.
			switch( testByte & 0xE0 )
			{
				case 0x00: size = 0x83; break;
				case 0x20: size = 0x203; break;
				case 0x60: size = 0x803; break;
				case 0x80: size = 0x1003; break;
				case 0xA0: size = 0x2003; break;
				case 0xC0: size = 0x4003; break;
				default: size = 0x03; break;
			}
		}
		else
		{
			// Otherwise bits 3 and 4 choose the result; 0x10 falls to the default 0x442.
			switch( testByte & 0x18 )
			{
				case 0x00: size = 0x21; break;
				case 0x08: size = 0x22; break;
				case 0x18: size = 0x221; break;
				default: size = 0x442; break;
			}
		}
		return size;
	}

	/**
	 * Compares this page against the stored record, copies the page data into that record and writes it.
	 * @param object stored record to update
	 * @param entry associated .NDX entry to update
	 * @param base status bytes of the stored record
	 * @param statusBits status bytes of this page
	 * @return true if a component reports status 2 that the stored record did not already report
	 */
	public boolean updateFrom( DiskArrayStatusPage object, LocalAddressEntry entry, byte[] base, byte[] statusBits )
	{
		int[] validArray = getComponentIndices();

		int value = FLAG_TWO;
		boolean changed = false;
		int statusByte = 0;
		StringBuffer result = new StringBuffer();
		StringBuffer summary = new StringBuffer();
		errorMessage = "No Error";

		int offset = 2;

		// position of the status byte depends on the page code
		switch( pageCode )
		{
			case 0x40:
				offset = 3;
				break;
			case 0x90:
			case 0xA0:
				offset = 176;
				break;
			case 0xB0:
				offset = 308;
				break;
			case 0xC0:
				offset = 400;
				break;
			default:
				offset = 2;
				break;
		}
		// When flag 0x200 is set, the top three bits of the stored record's status byte, the baseline
		// this page is compared with, are taken from the entry (this port's last status byte), and
		// its low five bits are kept; the entry then gets this page's full status byte.
		if( object != null && (entry.getStatus() & 0x200) != 0 )				// transplant status
		{
			object.pageBody[ offset ] &= 0x1F;
			object.pageBody[ offset ] |= entry.getKind() & 0xE0;
		}
		entry.setKind( pageBody[ offset ] );

		for( int nX = 0; nX < validArray.length; nX++ )
		{
			int componentOrdinal = validArray[ nX ];
			int feedback = 0;
			IntPair componentLevels = getComponentInfo( componentOrdinal );

			for( int level = 1; level <= componentLevels.first; level++ )
			{
				for( int section = 1; section <= componentLevels.second; section++ )
				{
					// Only a lower nibble of 2 counts as a problem; the upper nibble is ignored,
					// so 0x12 and 0x22 both match.
					if( (getStatus( componentOrdinal, level, section, statusBits ) & FIELD_MASK_F) == FLAG_TWO )
					{
						// feedback makes each component name appear once in the message, however
						// many of its level/section cells report status 2.
						if( feedback == 0 )
						{
							feedback = 1;
							if( result.length() > 0 )
							{
								result.append( ", " );
							}
							// The component name gets an upper-case first letter in the message,
							// so "drive" becomes "Drive".
							StringBuffer interim = new StringBuffer( COMPONENT_NAMES[ componentOrdinal ] );
							interim.setCharAt( 0, Character.toUpperCase( interim.charAt( 0 ) ) );
							result.append( interim );
						}

						// A cell counts as new when there is no stored record, when the stored
						// body does not start with 0x33 (51), or when the stored cell is not
						// already status 2; only new cells set the return value and go into the
						// summary.
						boolean searchAlarm = false;
						int _object2 = 0;
						if( object == null )
						{
							searchAlarm = true;
						}
						else if( object.getPageBody()[ 0 ] != 51 )
						{
							searchAlarm = true;
						}
						else if( (object.getStatus( componentOrdinal, level, section, base ) & FIELD_MASK_F) != FLAG_TWO )
						{
							searchAlarm = true;
						}
						if( searchAlarm )
						{
							changed = true;
							if( summary.length() > 0 )
							{
								summary.append( ", and " );
							}

							summary.append( describe( componentOrdinal, level, section ) );
						}
					}
				}
			}
		}

		// The stored record takes over this page's arrays by reference, not by copy, so later
		// changes to either page show in both.
		if( object != null )
		{
		object.pageHeader = pageHeader;
		object.pageBody = pageBody;
		object.headerLength = headerLength;
		object.bodyLength = bodyLength;
		object.deviceCode = deviceCode;
		// Page code 0xC0 (CODE_192) expects the stored record to be a Df800Record; any other class
		// throws ClassCastException.
		switch( pageCode )
		{
			case CODE_192:
				( (Df800Record) object ).computeLimits();
				break;
			default: break;
		}

		// The record is written even when nothing changed; errorMessage and problemDetails keep
		// their previous values when nothing was found.
		DataStore.writeRecord( object );
		}
		if( result.length() > 0 )
		{
			errorMessage = result.toString();
		}
		if( summary.length() > 0 )
		{
			problemDetails = summary.toString();
		}
		return changed;
	}

	public void writeData( RandomAccessFile fd ) throws IOException
	{
		fd.writeShort( headerLength );
		fd.writeShort( bodyLength );
		fd.write( pageHeader );
		fd.write( pageBody );
		fd.writeLong( page30Key );
		fd.writeLong( page3AKey );
		fd.writeLong( page3EKey );
		// Forty zero bytes follow the three keys as padding in every written record.
		fd.write( new byte[ 40 ] );
	}

	// controls
	protected int pageCode;
	protected int minLength;
	protected boolean valid;
	protected DfDevice owner;
	protected String errorMessage = "No Error";
	protected String problemDetails;
	/**
	 * Device Type code
	 */
	char deviceCode;
	// data carriers
	protected byte pageBody[];
	protected byte pageHeader[];
	protected short headerLength;
	protected short bodyLength;
	// keys of the related page code records
	protected long page30Key = 0L;
	protected long page3AKey = 0L;
	protected long page3EKey = 0L;

	/**
	 * Splits space-separated name:value pairs and stores each value at the index of its name
	 * @param names names to seek
	 * @param values to fill in
	 */
	protected static void parseAssignments( String source, String[] names, String[] values )
	{
		// Pieces are split on single spaces only; an empty piece or one with no name before the
		// colon (":x") is logged as not used.
		String pieces[] = source.split( " " );
		for( int x = 0; x < pieces.length; x++ )
		{
			int offset = pieces[ x ].indexOf( ':' );
			if( offset< 1 )
			{
				LogWriter.addEntry( 90600, "NOT USED: " + pieces[ x ] );
			}
			else
			{
				String lead = pieces[ x ].substring( 0, offset );
				String trail = pieces[ x ].substring( offset + 1 );
				boolean found = false;
				// Names match without regard to case, and only the first matching name is filled;
				// a later duplicate piece overwrites the earlier value.
				for( int y = 0; ! found && y < names.length; y++ )
				{
					if( names[ y ].equalsIgnoreCase( lead ) )
					{
						values[ y ] = trail;
						found = true;
					}
				}
				if( ! found )
				{
					LogWriter.addEntry( 90600, "FAILED TO MATCH " + lead + '=' + trail );
				}
			}
		}
	}

	DiskArrayStatusPage( char typeChar )
	{
		super( typeChar );
		minLength = 0;
	}

	public void delete()
	{
		ByteRecord auxPage = null;
		// Each related page record is deleted before its key is cleared, and this record is
		// deleted last.
		auxPage = (ByteRecord) DataStore.getSpecific( page30Key );
		if( auxPage != null )
		{
			auxPage.delete();
		}
		page30Key = 0;

		auxPage = (ByteRecord) DataStore.getSpecific( page3AKey );
		if( auxPage != null )
		{
			auxPage.delete();
		}
		page3AKey = 0;

		auxPage = (ByteRecord) DataStore.getSpecific( page3EKey );
		if( auxPage != null )
		{
			auxPage.delete();
		}
		page3EKey = 0;
		
		super.delete();
	}

	/**
	 * Used by subclasses to create and retrieve the subordinate page records
	 * @param pp01CL page code
	 * @return size of the page code record
	 */
	int fetchPageCodeSize( int pp01CL )
	{
		LogWriter.addEntry( 90601, "BASE PageCode33.fetchPageCodeSize()" );
		return 0;
	}

	/**
	 * @return array of ordinals of the components reported by this page
	 */
	public int[] getComponentIndices()
	{
		int[] validArray =  new int[ 1 ];
		validArray[ 0 ] = 0;
		return validArray;
	}

	/**
	 * Retrieves a status array element
	 * @param componentIndex component ordinal, starting with 1
	 * @param level 1-based subordinate part
	 * @param section 1-based refinement
	 * @param nCL bytes being decoded from an array response
	 * @return status code; its lower nibble is compared with FLAG_TWO
	 */
	public int getStatus( int componentIndex, int level, int section, byte[] nCL )
	{
		int offset = 0;
		return offset;
	}

	/**
	 * Convenience wrapper without data bytes
	 * @param componentIndex
	 * @param level 1-based suchlike
	 * @param section 1-based refinement
	 * @return status code
	 * @see #getStatus(int, int, int, byte[])
	 */
	public int getStatusWithoutData( int componentIndex, int level, int section )
	{
		return getStatus( componentIndex, level, section, null );
	}

	/**
	 * Provide explanatory text for a subcomponent entry
	 * @param componentIndex
	 * @param level 1-based suchlike
	 * @param section # 1-based as suchlike
	 * @return String description
	 */
	public String describe( int componentIndex, int level, int section )
	{
		String result = "";
		// level and section become 0-based here, so the text shows 0-based numbers; the battery
		// switch adds 1 back to match the 1-based cases.
		level--;
		section--;																// provide expected 0-based index
		String component = COMPONENT_NAMES[ componentIndex ];
		switch( componentIndex )
		{
		case BATTERY:
			switch( section+1 )
			{
			case 1: result = component + "[Voltage Condition]"; break;
			case 2: result = component + "[Mount Condition]"; break;
			case 3: result = component + "[SW Condition]"; break;
			case 4: result = component + "[Charging Condition]"; break;
			case 5: result = component + "[BK Voltage Condition #0]"; break;
			case 6: result = component + "[BK Voltage Condition #1]"; break;
			default: result = component + "*UNKNOWN [" + (section+1) + "]"; break;
			}
			break;
		case ENCLOSURE:
		case POWER:
			// Enclosure and power print section before level, unlike drive.
			result =component + " (Unit: " + section + '/' + level + ')';
			break;
		case DRIVE:
			result = component +"[ Unit: " + level + " HDU: " + section + "]";
			break;
		case CACHE:
			result = component + " [" + level + "]";
			break;
		case LOOP:
			result = component + " (Path: " + level + ", Loop: " + section + ")";
			break;
		case TRUE_COPY:
			result = component + " (Path: " + level + ")";
			break;
		default:
			result = component;
			break;
		}
		return result;
	}

	/**
	 * access ranges of a component
	 * @param subClass as numeric array index
	 * @return level,section
	 */
	public IntPair getComponentInfo( int subClass )
	{
		return new IntPair(0, 0);
	}

	/**
	 * @return identification
	 */
	public int getFixedKey()
	{
		// Every instance returns the same value, the hash of the literal text.
		return "hashCode".hashCode();
	}
	
	/**
	 * Provide name for a status byte
	 * @param nCL byte to examine; the upper nibble selects the name
	 * @return sensible name
	 */
	public String getStatusName( int nCL )
	{
		// A negative argument gives a negative index and an upper nibble above 9 overruns
		// STATUS_NAMES; both throw ArrayIndexOutOfBoundsException.
		return STATUS_NAMES[ nCL >> 4  ];
	}
	
	/**
	 * @return the error message
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * @return the headerless byte array of the response
	 */
	public byte[] getPageBody()
	{
		return pageBody;
	}

	/**
	 * Derive length and offset values from a byte
	 * @param nLimit
	 * @return numeric length code
	 */
	int getByteLength( byte nLimit )
	{
		int nn = 0;
		return nn;
	}

	/**
	 * @return the header bytes of the response
	 */
	public byte[] getPageHeader()
	{
		return pageHeader;
	}

	/**
	 * Retrieves a specific pagecode record, creating it if absent or of another size
	 * @param pp01CL pagecode (0x30, 0x3A, 0x3E)
	 * @return the record, or null
	 */
	public ByteRecord fetchPageCodeRecord( int pp01CL )
	{
		long	pt01CL;
		switch( pp01CL )
		{
			case 0x30:
				pt01CL = page30Key;
				break;
			case 0x3A:
				pt01CL = page3AKey;
				break;
			case 0x3E:
				pt01CL = page3EKey;
				break;
			default:
				return null;
		}

		ByteRecord result = null;
		int len = fetchPageCodeSize( pp01CL );

		// replaces a record of a different length
		if( pt01CL != 0 )
		{
			result = (ByteRecord) DataStore.getSpecific( pt01CL );
			// check length
			if( result.getLength() == len )
			{
				return result;
			}
			LogWriter.addEntry( 90500, "PageCode" + NetUtil.toHex( pp01CL, 2 ) + " size change from " + result.getLength() + " to " + len );
			result.delete();
			pt01CL = 0;
		}
		
		// A size below 1 means no record is made; the key stays 0 only if a mismatched record was
		// removed above.
		if( len < 1 )
		{
			LogWriter.addEntry( 90602, "LOGIC ERROR! Bad fetchPageCodePointer: 0x" + NetUtil.toHex( pp01CL, 2 ) );
			return null;
		}
		else
		{
			// The new record and this record's updated key are written under DataStore.lock so the
			// key is stored with the record that holds it.
			synchronized( DataStore.lock )
			{
				result = new ByteRecord( len );
				pt01CL = result.getAddress();
	
				// store new pointer with this record
				switch( pp01CL )
				{
					case 0x30:
						page30Key = pt01CL;
						break;
					case 0x3A:
						page3AKey = pt01CL;
						break;
					case 0x3E:
						page3EKey = pt01CL;
						break;
					default:
						return null;
				}
	
				DataStore.writeRecord( this );
			}
		}

		return result;
	}

	public String getProblemDetails()
	{
		return problemDetails;
	}

	public String getDescription()
	{
		String result = "";
		return result;
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Reads a single bit of the page body
	 * @param level 1-based byte offset
	 * @param bit 1-based bit number
	 * @param offset start of the bytes in the page body
	 * @return 0x21 for a clear bit, 0x22 for a set bit
	 */
	protected int getBitValue( int level, int bit, int offset )
	{
		int result = -1;
		int height = level-1;
		bit--;
		// Out-of-range level or bit falls back to the first byte or bit instead of failing; bit 1
		// is the least significant bit.
		if( height < 0 || height > 3 )
		{
			height = 0;
		}
		if( bit < 0 || bit > 7 )
		{
			bit = 0;
		}
		// The shift keeps the sign of the byte, but masking with 0x01 leaves only the wanted bit.
		int nB = pageBody[ offset + height ] >> bit;
		nB &= 0x01;
		result = nB == 0 ? 0x21 : 0x22;
		return result;
	}

	// support for construction

	/**
	 * @param pageCodeIn
	 */
	public void setPageCode( int pageCodeIn )
	{
		pageCode = pageCodeIn;
	}

	/**
	 * Stores the key of a related page code record
	 * @see #fetchPageCodeRecord(int)
	 */
	public void setPageCodeKey( int code, long key )
	{
		switch( code )
		{
			case 0x30:
				page30Key = key;
				break;
			case 0x3A:
				page3AKey = key;
				break;
			case 0x3E:
				page3EKey = key;
				break;
			default: break;
		}
	}

	/**
	 * Log this record and the keys of its page code records
	 * @param text message to log
	 */
	void logDetails( String text )
	{
		LogWriter.addEntry( 90201, "  " + describe() + " " + text );
		if( page30Key > 0 )
		{
			LogWriter.addEntry( 90202, "  0x"+NetUtil.toHex( page30Key, 8 )+" PageCode 30" );
		}
		if( page3AKey > 0 )
		{
			LogWriter.addEntry( 90203, "  0x"+NetUtil.toHex( page3AKey, 8 )+" PageCode 3A" );
		}
		if( page3EKey > 0 )
		{
			LogWriter.addEntry( 90204, "  0x"+NetUtil.toHex( page3EKey, 8 )+" PageCode 3E" );
		}
	}

	/**
	 * Load response into header and body
	 * @param source
	 * @see #getPageHeader()
	 * @see #getPageBody()
	 */
	public void readPage( byte[] source )
	{
		// split
		int checkSum = 0;
		// The first four bytes of the response are skipped; header bytes run until the first 0x33
		// byte, which starts the body.
		int idx1 = 4;							// skip head
		int idx2 = 0;
		// Copying stops at the end of the source or of the preallocated arrays; headerLength and
		// bodyLength add to their previous values, so the page is expected to be read once.
		while( idx1 < source.length && source[ idx1 ] != 0x33 && idx2 < pageHeader.length )
		{
			pageHeader[ idx2++ ] = source[ idx1++ ];
			headerLength++;
		}
		idx2 = 0;
		while( idx1 < source.length && idx2 < pageBody.length )
		{
			pageBody[ idx2++ ] = source[ idx1++ ];
			bodyLength++;
		}

		// analysis of contents
		checkSum = idx2;
		// The page is valid only if at least minLength bytes reached the body and the two-byte
		// length at body offset 1, plus 3, equals minLength exactly.
		valid = checkSum >= minLength;
		if( valid )
		{
			valid = NetUtil.bytesToLongRange( pageBody, 1, 2 )+3 == minLength;
		}
	}

	/**
	 * Store a byte in the page body
	 * @param element 0..
	 * @param datum
	 */
	void storeByte( int element, byte datum )
	{
		if( pageBody == null )
		{
			return;
		}
		// Writes past the end of the body or into a missing body are silently ignored.
		if( element >= pageBody.length )
		{
			return;
		}
		pageBody[ element ] = datum;
		LogWriter.addEntry( 90403, "Store 0x" + NetUtil.toHex( datum, 2 ) + " at " + element );
	}

}
