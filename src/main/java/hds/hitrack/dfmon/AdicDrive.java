package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* An Adic Drive.  Instances of this class represent AdicDrive records, related
* to a corresponding Adic System.
*/
final class AdicDrive extends FibreSubObject
{
	private static final int TIMEOUT_MILLIS = 90000;

	// Sort of 'enumerator' of possible Cleaning Statuses
	static final int INDEX_NONE = 0;
	static final int CLEANING_REQUIRED = 1;
	static final int CLEANING_NOT_REQUIRED = 2;
	static final int CLEANING_IMMEDIATE = 3;

	static final int FIELD_SERIAL_NR   = 4;
	static final int FIELD_MODEL       = 5;
	static final int FIELD_VENDOR      = 6;
	static final int FIELD_TYPE        = 7;
	static final int FIELD_LOCATION    = 8;
	static final int FIELD_FIRMWARE    = 9;
	static final int FIELD_PARTITION   = 10;
	static final int FIELD_STATUS      = 11;
	static final int FIELD_RAS_STATUS   = 12;
	static final int FIELD_CLEANING_STATUS   = 13;
	static final int FIELD_INTERFACE_TYPE    = 14;
	static final int FIELD_SCSI_LUN          = 15;
	static final int FIELD_SCSI_ID           = 16;

	static final String[] CLEANING_STATUS_NAMES = {
		null,
		"Required",
		"Not Required",
		"Immediate"};

	static final String[] INTERFACE_TYPE_NAMES = { null, "SCSI", "Fibre Channel", "SAS", "iSCSI"};

	// Values mapped to each cleaning status
	private static final int[] CLEANING_STATUS_VALUES = { AdicDrive.INDEX_NONE, 
		AdicDrive.CLEANING_NOT_REQUIRED, AdicDrive.CLEANING_REQUIRED, AdicDrive.CLEANING_NOT_REQUIRED};

	private static final int[] DISPLAY_FIELD_INDEXES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	private static final String TYPE_NAME = "Drive";

	static final OidNode ROOT_TYPE = new OidNode (AdicSys.DRIVE_TABLE_OID, 3);
	static final OidNode DRIVE_TYPE = new ChildMap (ROOT_TYPE, 1);
	// Each entry maps an OID sub-identifier to a field index
	static final OidNode[] ATTRIBUTE_FIELDS =
	{
		new OidEntry (DRIVE_TYPE, 2, 2),
		new OidEntry (DRIVE_TYPE, 3, 3),
		new OidEntry (DRIVE_TYPE, 4, 4),
		new OidEntry (DRIVE_TYPE, 5, 5),
		new OidEntry (DRIVE_TYPE, 6, 6),
		new OidEntry (DRIVE_TYPE, 7, 7),
		new OidEntry (DRIVE_TYPE, 8, 8),
		new OidEntry (DRIVE_TYPE, 10, 9),
		new OidEntry (DRIVE_TYPE, 11, 10),
		new OidEntry (DRIVE_TYPE, 12, 11),
		new OidEntry (DRIVE_TYPE, 13, 12),
		new OidEntry (DRIVE_TYPE, 14, 13),
		new OidEntry (DRIVE_TYPE, 15, 14),
		new OidEntry (DRIVE_TYPE, 16, 15)
	};

	/**
	* Create an Adic Drive object representing a newly detected drive.
	*/
	AdicDrive (int idx, AdicSys parent)
	{
		// Both constructors pass the same record type code.
		super ('\u0081');

		this.parent = parent;
		// Space lookup and record write run under one lock. Fields 0 and 1 are filled before the
		// write, so the stored record holds the parent address and index.
		synchronized (DataStore.lock)
		{
			address = DataStore.findSpace (flags);
			createFields();
			((LongField) fields [0]).setValue (parent.getAddress());
			((IntField) fields [1]).setValue (idx);
			DataStore.writeRecord (this);
		}
		// Must follow field setup: initState reads field 1, and toString reads fields 1 and 6.
		initState();
	}

	/**
	* Create an Adic Drive object by reading one from the DataStore.
	*/
	AdicDrive (RandomAccessFile raf) throws IOException
	{
		super ('\u0081');

		// The parent stays null until onAdded resolves it from field 0.
		parent = null;
		createFields();
		// Fields are read in array order, so createFields defines the on-disk layout for both
		// constructors.
		DataField.readAll (fields, raf);
		initState();
	}
	
	private void initState ()
	{
		number = new Integer (getFieldInt (1));
		name = toString();
		// onAdded registers the drive in the parent under this slot.
		slot = 0;
	}

	private void createFields()
	{
		// Array order is record order; reordering or inserting fields changes the stored format.
		fields = new DataField [16];
		fields [0] = new LongField ("Parent DataStore Address");
		fields [1] = new IntField ("Index");
		fields [2] = new InputField ("SerialNr", 20);
		fields [3] = new InputField ("Model", 20);
		fields [4] = new InputField ("Vendor", 20);
		fields [5] = new InputField ("Type", 20);
		fields [6] = new InputField ("Location", 20);
		fields [7] = new InputField ("Firmware", 20);
		fields [8] = new InputField ("Partition", 20);
		fields [9] = new EnumField ("Status", 
											AdicSys.DRIVE_STATE_TEXTS, 
											AdicSys.DRIVE_STATE_MAP);
		fields [10] = new EnumField ("RAS Status", 
											AdicSys.STATUS_TEXTS, 
											AdicSys.STATUS_SEVERITY);
		fields[11] = new EnumField("Cleaning Status", CLEANING_STATUS_NAMES, CLEANING_STATUS_VALUES);
		fields[12] = new EnumField("Interface Type", INTERFACE_TYPE_NAMES);	
		fields [13] = new IntField ("SCSI LUN");
		fields [14] = new IntField ("SCSI Id");
		fields [15] = new IntField ("Drive Loads");
	}

	void onAdded()
	{
		// Field 0 holds the parent's DataStore address set at creation.
		parent = (AdicSys) DataStore.getSpecific (fields [0].getMaxLength());
		parent.addSubObject (slot, this);
	}

	String toXml()
	{
		StringBuffer text = new StringBuffer (1000);

        text.append ("<Drive>\r\n");
		for (int ii = 0; ii < DISPLAY_FIELD_INDEXES.length; ++ii)
			text.append (NetUtil.toXml (fields [DISPLAY_FIELD_INDEXES[ii]]));
		text.append ("</Drive>\r\n");
		return (text.toString());
	}


	byte[] getBytes2()
	{
		return null;
	}

	static String buildPage (int type)
	{
		AdicDrive obj = null;
		try
		{
			// The prototype is only used for its field layout. If construction throws, obj stays
			// null and the fallback message is returned.
			obj = new AdicDrive (null);	// create prototype
		}
		catch (Exception ex) {}		// ignore exceptions
		if (obj == null)
			return ("<p>No AdicDrive object!</p>\n");

		// Type 0 gives the DataStore layout, 1 the XML report layout; anything else gives an error
		// paragraph.
		switch (type)
		{
		case 0:
			return (DataField.layoutHtmlDataStore (obj.fields, obj.getKey(), "Adic " + TYPE_NAME));

		case 1:
			return (DataField.layoutXmlReport (obj.fields, 
											DISPLAY_FIELD_INDEXES, 
											TYPE_NAME, 
											TYPE_NAME + "List"));

		default:
			return ("<p>Bad Type: " + type + "</p>\n");
		}
	}

	/**
	* Store a value from a device.
	* @param index The field which is to be set.
	* @param data The new field value.
	* @return <b>true</b> if the <em>Drive Loads</em> field was the one set.
	*/
	boolean storeIndexed (int[] index, String data)
	{
		// This overwrites the caller's array, so the lookup matches any instance number.
		index [index.length - 1] = 0;	// set the instance number zero
		int fieldIdx = OidNode.indexOf (index, ATTRIBUTE_FIELDS);
		if (fieldIdx < 0)
		{
			// Unknown indexes are logged only when config flag 64 is set.
			if (Config.hasFlag (64))
			{
				LogWriter.addEntry (90612, 
					"AdicDrive.store() ILLEGAL INDEX: " + fieldIdx);
			}
			return (false);
		}
		// Marked modified only when a known field is stored.
		modified = true;
		fields [fieldIdx].setValue (data);

		// Field 15 is Drive Loads.
		return (fieldIdx == 15);   // update if drive loads stored
	}

	/**
	* Return a name for this object suitable for use in a GUI list.
	*
	* @return The device name.
	*/
	public String toString()
	{
		// Field 1 is the Index, field 6 the Location.
		return ("Adic " + TYPE_NAME + " [" + fields[1] + "] " + fields[6]);
	}
}
