package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Device card object for a McData/Nishan switch.
 */
final class McDataNishanCard
	extends FibreSubObject
{
	/**
	 * Not read by any code in this class.
	 */
	private static final int basePort = 52000;

	static final int cardIndexField = 0;
	static final int cardParentField = 1;
	static final int cardTypeField = 2;
	static final int cardSerialField = 3;
	static final int cardHwRevisionField = 4;
	static final int cardStatusField = 5;
	static final int cardPartNumberField = 6;
	static final int cardSpareField = 7;
	
	private static final String[] cardTypeNames =
	{
		null, "Other", "Two Dual-Mode FC/GE Connections",
		"Two UTP GE Connections", "Two 70-100km Ethernet GBICs",
		"Two Ethernet GBIC or UTP Ports with CAMS", "Two ATM Ports",
		"Two SONET Ports", "Two GE/FX Ports with Gateway Functionality",
		"Inteillgent Storage Router Module", "Two ESCON Links",
		"Two iFCP WAN Link Ports", 
		"Two UTP Fast Ethernet and Two GBIC FC/GE Ports",
	};

	private static final String[] cardStatusNames =
	{
		null, "Up", "Down", "Testing", "Unknown",
	};

	private static final int[] cardStatusValues =
	{
		2, 1, 3, 
		2, 4,
	};

	private static final int[] reportFieldIndices =
	{ 
		cardIndexField, cardTypeField, cardSerialField, 
		cardHwRevisionField, cardStatusField, cardPartNumberField
	};

	private static final String cardLabel = "Card";

	/**
	 * Card OIDs hang under the switch's root node; each entry below maps a column of the card
	 * table to a field.
	 */
	static final OidNode cardNode = new OidNode( McdNishanSys.CARD_NODE, 1 );

	static final OidNode cardTableNode =
		new ChildMap( cardNode, 1 );

	static final OidNode[] cardOidTable =
	{
		new OidEntry( cardTableNode, 2, cardTypeField ),
		new OidEntry( cardTableNode, 3, cardSerialField ),
		new OidEntry( cardTableNode, 4, cardHwRevisionField ),
		new OidEntry( cardTableNode, 5, cardStatusField ),
		new OidEntry( cardTableNode, 6, cardPartNumberField ),
	};
	
	/**
	 *  Create a new record and write it to the data-store.
	 *  @param cardId Index
	 *  @param parentId Parent ID
	 */
	McDataNishanCard( int cardId, long parentId )
	{
		// Both constructors must pass the same type character.
		super( '\u0094' );

		synchronized ( DataStore.lock )
		{
			address = DataStore.findSpace( flags );
			// Fields are created inside the lock so that the parent and index values are set
			// before the record is written.
			createFields();
			( (LongField)fields[cardParentField] ).setValue( parentId );
			( (IntField)fields[cardIndexField] ).setValue( cardId );
			DataStore.writeRecord( this );
		}

		initIdentity();

		// The parent's record ID is held in the long value of the parent field, read back through
		// getMaxLength.
		parent = (McdNishanSys)DataStore.getSpecific( 
			fields[cardParentField].getMaxLength() );
	}

	/**
	 *  Create a FC-Switch card from stored record-data.
	 *  @param fp Seeked and ready to read.  
	 */
	McDataNishanCard( RandomAccessFile fp )
		throws IOException
	{
		super( '\u0094' );
		createFields();
		DataField.readAll( fields, fp );
		initIdentity();
	}

	/**
	 * Common initialisation for object ID.
	 */
	private void initIdentity()
	{
		name = toString();
		number = ( (IntField)fields[cardIndexField] ).getValueObject();

		this.slot = 3;
	}

	/**
	 *  Create the set of fields for a card.
	 */
	private void createFields()
	{
		// Sized to 7, so the spare slot 7 itself is not allocated.
		fields = new DataField[cardSpareField];
		IntField indexField = new IntField( "Index" );
		// An offset of -1 is given to the index field only.
		indexField.setOffset( -1 );
		fields[cardIndexField] = indexField;
		fields[cardParentField] = new LongField( "Parent" );
		fields[cardTypeField] = new EnumField( "Type", cardTypeNames );
		fields[cardSerialField] = new InputField( "Serial", 24 );
		fields[cardHwRevisionField] = new InputField( "HW Revision", 24 );
		fields[cardStatusField] = new EnumField( "Status", 
			cardStatusNames, cardStatusValues );
		fields[cardPartNumberField] = new InputField( "Part Number", 24 );
	}

	/**
	 *  Extra startup actions.  Registers this card with its parent.
	 */
	void onAdded()
	{
		parent = (McdNishanSys)DataStore.getSpecific( 
			fields[cardParentField].getMaxLength() );
		// Group 3 matches the slot set in initIdentity.
		parent.addSubObject( 3, this );
	}

	/**
	 *  Contribution to reported fibre-object set.
	 */
	String toReportXml()
	{
		StringBuffer b = new StringBuffer( 1000 );
		b.append( "<" + cardLabel + ">\r\n" );

		for ( int i = 0; i < reportFieldIndices.length; i++ )
		{
			b.append( NetUtil.toXml( fields[reportFieldIndices[i]] ) );
		}

		b.append( "</" + cardLabel + ">\r\n" );
		return b.toString();
	}

	/**
	 *  No bytes are shipped for a card.
	 */
	byte[] getBytes2()
	{
		// A card contributes through toReportXml only.
		return null;
	}

	/**
	 *  As superclass.
	 */
	static String getReport( int DataType )
	{
		McDataNishanCard o = null;

		try
		{
			o = new McDataNishanCard( (RandomAccessFile)null );
		}
		catch ( Exception e )
		{ /* */ }

		if ( o == null )
			return "<p>No McData/Nishan Card (McdNishanCard) object!</p>\n";

		switch ( DataType )
		{
			case 0:
				return DataField.layoutHtmlDataStore( o.fields, o.getKey(), 
					"McData/Nishan Card" );

			case 1:
				return DataField.layoutXmlReport( o.fields, reportFieldIndices, 
					cardLabel, "Report" );

			default:
				return "<p>Bad Type: " + DataType + "</p>\n";
		}
	}

	/**
	 *  SNMP Trap handler.
	 *  @param suffix OID sub-elements
	 *  @param value
	 *  @param result Passed on to the OID lookup.
	 *  @return false if the OID is unknown or the last table entry was stored.
	 */
	boolean storeValue( int[] suffix, String value, int[] result )
	{
		int index = OidNode.indexOf( suffix, cardOidTable, result );
		if ( index < 0 )
			return false;

		modified = true;
		fields[index].setValue( value );

		// false at the last table entry ends the walk of that card's row.
		return index != cardOidTable[cardOidTable.length -1].getIndex();
	}

	/**
	 *  As superclass.
	 */
	public String toString()
	{
		return "Card [" + fields[cardIndexField] + "]";
	}
}
