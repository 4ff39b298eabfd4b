package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;

/**
 *  Data store for NetApp devices.
 */
final class NetAppDevice extends SnmpDeviceBase
{
	/**
	 * Not read by any code in this class.
	 */
	private static final int timeoutMillis = 90000;

	/**
	 * Slots into the fields array; beginPoll sizes it to 34, so only indices 0 to 33 exist on the
	 * device itself.
	 */
	static final int autoCallsFailedIndex = 0 ;
	static final int autoStatusIndex = 1 ;
	static final int autoCallsSucceededIndex = 2 ;
	static final int autoDetailIndex = 3 ;
	static final int cfInterconnectIndex = 4 ;
	static final int cfSettingsIndex = 5 ;
	static final int cfNoTakeoverIndex = 6 ;
	static final int cfStateIndex = 7 ;
	static final int spareIndex8 = 8 ;
	static final int spareIndex9 = 9 ;
	static final int spareIndex10 = 10 ;
	static final int failedFansIndex = 11 ;
	static final int failedPowerSuppliesIndex = 12 ;
	static final int fanDetailIndex = 13 ;
	static final int firmwareIndex = 14 ;
	static final int globalStatusIndex = 15 ;
	static final int globalDetailIndex = 16 ;
	static final int lastUpdateIndex = 17 ;
	static final int machineChecksIndex = 18 ;
	static final int modelIndex = 19 ;
	static final int nvramStatusIndex = 20 ;
	static final int envOverTempIndex = 21 ;
	static final int cfPartnerIndex = 22 ;
	static final int partnerNameIndex = 23 ;
	static final int partnerSysIdIndex = 24 ;
	static final int psDetailIndex = 25 ;
	static final int systemIdIndex = 26 ;
	static final int productTypeIndex = 27 ;	
	static final int vendorIndex = 28 ;	
	static final int versionIndex = 29 ;
	static final int serialIndex = 30 ;
	static final int partnerSerialIndex = 31 ;
	static final int miscStatusIndex = 32 ;
	static final int triggerIndex = 33 ;
	/**
	 * Report-only slots, filled by buildReportFields after the device's own 34 fields. The alias
	 * shares slot 34 with the last-update entry.
	 */
	static final int reportLastUpdateIndex = 34;
	static final int reportLastUpdateAliasIndex = 34;
	static final int reportPartnerIdIndex = 35;
	static final int reportSpareIndex36 = 36;
	
	private static final String deviceTypeKey = "NETA";

	/**
	 * Order in which report fields are serialised, given as raw slot numbers: 27 is product type,
	 * 34 the report last-update date, 35 the report partner ID. Slots 8 to 10, 17 and 24 are left
	 * out, and so are misc status 32 and trigger 33.
	 */
	private static final short[] reportFieldOrder = 
	{
		27, 28, 15, 5, 7, 6, 22, 
		4, 21, 20, 1, 11, 12, 34, 
		35, 18, 2, 0, 29, 26, 30, 31, 
		19, 14, 16, 23, 13, 25, 3,
	};

	/**
	 * Each names table starts with null so that the array index matches the value numbering, which
	 * starts at 1.
	 */
	private static final String[] autoStatusNames =
	{
		null, "Ok", "SMTP failure", "Post failure", "SMTP-post failure",
		"Unknown",
	};

	private static final String[] cfInterconnectNames =
	{
		null, "Not present", "Down", "Partial failure", "Up",
	};

	private static final String[] cfNoTakeoverNames = 
	{
		null, "Ok", "Unknown reason", "Disabled by operator",
		"Interconnect offline", "Disabled by partner", "Takeover failed",
	};
	
	private static final String[] cfPartnerNames =
	{
		null, "Maybe down", "Ok", "Dead",
	};
	
	private static final String[] cfSettingsNames = 
	{
		null, "Not configured", "Enabled", "Disabled", "Takeover disabled",
		"This node dead",
	};
	
	private static final String[] cfStateNames =
	{
		null, "Dead", "Can takeover", "Cannot takeover", "Takeover",
	};

	private static final String[] envOverTempNames =
	{
		null, "No", "Yes",
	};

	private static final String[] globalStatusNames =
	{
		null, "Other", "Unknown", "Ok", "NonCritical", "Critical",
		"NonRecoverable",
	};

	private static final String[] nvramStatusNames =
	{
		null, "Ok", "Partially discharged", "Fully discharged",
		"Not present", "Near end of life", "At end of life",
		"Unknown",
	};
	
	private static final String[] volumeStateNames = 
	{
		null, "Active", "Reconstruction in progress",
		"Parity reconstruction in progress", "Parity verification in progress",
		"Scrubbing in progress", "Failed",
	};

	private static final String[] productTypeNames =
	{
		null, "EISA-based", "PCI-based",
	};
	
	private static final String[] vendorNames =
	{
		null, "Netapp", "Dell",
	};
	
	/**
	 * Status grade for each label, one to one with the names table of the same prefix. Judging by
	 * NumericChoiceField's styling, 1 is good, 2 warning, 3 error and 4 neutral.
	 */
	private final int[] autoStatusValues =
	{
		4, 1, 2,
		2, 2, 2,
	};

	private final int[] globalStatusValues =
	{
		4, 2, 2,
		1, 3, 3, 
		3,
	};

	private final int[] cfStateValues =
	{
		4, 2, 1,
		2, 2,
	};

	private final int[] envOverTempValues =
	{
		4, 1, 3,
	};

	private final int[] nvramStatusValues =
	{
		4, 1, 2,
		3, 2, 2,
		3, 2,
	};

	private static final int netappEnterpriseId = 789;

	/**
	 * The OID tree is built under the root node with enterprise number 789. The nodes below are
	 * either ChildMap or plain OidNode, depending on how their children are looked up.
	 */
	private static final OidNode enterpriseRoot = 
		new OidNode( OidNode.NODE_1_3_6_1_4_1, netappEnterpriseId );

	private static final OidNode netappBranch = 
		new ChildMap( enterpriseRoot, 1 );
		
	private static final OidNode systemNode = 
		new ChildMap( netappBranch, 1 );

	private static final OidNode clusterNode = 
		new ChildMap( netappBranch, 2 );

	private static final OidNode volumeNode = new OidNode( netappBranch, 6 );

	private static final OidNode clusterTable =
		new ChildMap( clusterNode, 2 );
		
	private static final OidNode clusterPartnerNode =
		new ChildMap( clusterNode, 3 );

	private static final OidNode clusterDiskNode = 
		new ChildMap( clusterNode, 4 );
	
	private static final OidNode clusterFanNode =
		new OidNode( clusterNode, 5 );

	private static final OidNode clusterPowerNode =
		new ChildMap( clusterNode, 7 );

	/**
	 * Each entry maps an OID leaf under its node to a field slot. processData treats the last
	 * entry as the end of a scan, so reordering this table changes when a poll finishes.
	 */
	static final OidNode[] oidTable =
	{
		new OidEntry( systemNode, 1, productTypeIndex, 1 ),
		new OidEntry( systemNode, 2, versionIndex, 1 ),
		new OidEntry( systemNode, 3, systemIdIndex, 1 ),
		new OidEntry( systemNode, 4, vendorIndex, 1 ),
		new OidEntry( systemNode, 5, modelIndex, 1 ),
		new OidEntry( systemNode, 6, firmwareIndex, 1 ),
		new OidEntry( systemNode, 9, serialIndex, 1 ),
		new OidEntry( systemNode, 10, partnerSerialIndex, 1 ),
		new OidEntry( clusterTable, 4, globalStatusIndex, 1 ),
		new OidEntry( clusterTable, 24, machineChecksIndex, 1 ),
		new OidEntry( clusterTable, 25, globalDetailIndex, 1 ),
		new OidEntry( clusterPartnerNode, 1, cfSettingsIndex, 1 ),
		new OidEntry( clusterPartnerNode, 2, cfStateIndex, 1 ),
		new OidEntry( clusterPartnerNode, 3, cfNoTakeoverIndex, 1 ),
		new OidEntry( clusterPartnerNode, 4, cfPartnerIndex, 1 ),
		new OidEntry( clusterPartnerNode, 5, lastUpdateIndex, 1 ),
		new OidEntry( clusterPartnerNode, 6, partnerNameIndex, 1 ),
		new OidEntry( clusterPartnerNode, 7, partnerSysIdIndex, 1 ),
		new OidEntry( clusterPartnerNode, 8, cfInterconnectIndex, 1 ),
		new OidEntry( clusterDiskNode, 1, envOverTempIndex, 1 ),
		new OidEntry( clusterDiskNode, 2, failedFansIndex, 1 ),
		new OidEntry( clusterDiskNode, 3, fanDetailIndex, 1 ),
		new OidEntry( clusterDiskNode, 4, failedPowerSuppliesIndex, 1 ),
		new OidEntry( clusterDiskNode, 5, psDetailIndex, 1 ),
		new OidEntry( clusterFanNode, 1, nvramStatusIndex, 1 ),
		new OidEntry( clusterPowerNode, 1, autoStatusIndex, 1 ),
		new OidEntry( clusterPowerNode, 2, autoDetailIndex, 1 ),
		new OidEntry( clusterPowerNode, 3, autoCallsSucceededIndex, 1 ),
		new OidEntry( clusterPowerNode, 4, autoCallsFailedIndex, 1 ),
	};

	/**
	 *  Create a new record and write it to the data store.
	 */
	NetAppDevice()
	{
		super( '@' );
		// The fields must exist before findSpace and writeRecord use this record.
		beginPoll();

		// Reserving space and writing happen under one lock so that two new records cannot claim
		// the same space.
		synchronized( DataStore.lock )
		{
			address = DataStore.findSpace( flags );
			DataStore.writeRecord( this );
		}
	}

	/**
	 *  Construct a NetAppRecord by reading it from
	 *  a store file.
	 * 
	 *  @param fp DataStore file, seeked into existing record.
	 */
	NetAppDevice( RandomAccessFile fp )
		throws IOException
	{
		super( '@' );

		beginPoll();
		// Fields are read in slot order, so the layout built by beginPoll must match what was
		// stored.
		DataField.readAll( fields, fp );
	}

	/**
	 *  Initialise the Data-Fields array.
	 */
	protected void beginPoll()
	{
		// Sized to 34 (reportLastUpdateIndex), so slots 34 and above exist only in the report
		// array. Slots 8, 9, 10 and 24 stay null.
		DataField[] f = new DataField[reportLastUpdateIndex];

		fields = f;
		
		f[productTypeIndex] = new EnumField( "Product Type", productTypeNames );
		f[vendorIndex] = new EnumField( "Vendor", vendorNames );
		f[globalStatusIndex] = 
			new EnumField( "Global Status",	globalStatusNames, globalStatusValues );
		f[cfSettingsIndex] = new EnumField( "CF Settings", cfSettingsNames );
		f[cfStateIndex] = 
			new EnumField( "CF State", cfStateNames, cfStateValues );
		f[cfNoTakeoverIndex] = new EnumField( "CF No takeover", cfNoTakeoverNames );
		f[cfPartnerIndex] = new EnumField( "CF Partner", cfPartnerNames );
		f[cfInterconnectIndex] = 
			new EnumField( "CF Interconnect", cfInterconnectNames );
		f[envOverTempIndex] = 
			new EnumField( "Env OverTemp", envOverTempNames, envOverTempValues );
		f[nvramStatusIndex] = 
			new EnumField( "NVRAM Status", nvramStatusNames, nvramStatusValues );
		f[autoStatusIndex] = new EnumField( "Auto Status", 
				autoStatusNames, autoStatusValues );
		f[failedFansIndex] = new ShortField( "Count Failed Fans", true );
		f[failedPowerSuppliesIndex] = 
			new ShortField( "Count Failed Power Supplies", true );
		f[lastUpdateIndex] = new LongField( "Last Update" );
		f[autoCallsSucceededIndex] = new IntField( "AutoCalls Succeeded" );
		f[autoCallsFailedIndex] = new IntField( "AutoCalls Failed" );
		f[machineChecksIndex] = new IntField( "Machine Checks" );
		f[versionIndex] = new InputField( "Version", 80 );
		f[systemIdIndex] = new InputField( "System ID.", 40 );
		f[modelIndex] = new InputField( "Model", 40 );
		f[firmwareIndex] = new InputField( "Firmware", 80 );
		f[serialIndex] = new InputField( "Serial", 20 );
		f[partnerSerialIndex] = new InputField( "Partner Serial", 20 );
		f[miscStatusIndex] = new InputField( "Misc. Status", 80 );
		f[partnerNameIndex] = new InputField( "Partner Name", 40 );
		f[partnerSysIdIndex] = new InputField( "Partner SysID", 40 );
		f[fanDetailIndex] = new InputField( "Fan Detail", 80 );
		f[psDetailIndex] = new InputField( "PS Detail", 80 );
		f[autoDetailIndex] = new InputField( "Auto Detail", 80 );
		f[globalDetailIndex] = new InputField( "Global Detail", 80 );
		f[triggerIndex] = new InputField( "Trigger", 40 );

		// No sub-object groups for this device type.
		subObjects = new HashMap[0];
	}

	/**
	 *  Build an array of DataFields which contains both
	 *  this object's own fields and the extra fields which are
	 *  added when we generate a report.
	 */
	private DataField[] buildReportFields()
	{
		// Sized to 36, which covers the own fields plus report slots 34 and 35.
		DataField[] result = new DataField[reportSpareIndex36];

		// Copy own fields.
		for ( int i = 0; i < fields.length; i++ )
			result[i] = fields[i];
			
		result[reportPartnerIdIndex] = 
			new IntField( "Report Partner ID", 0 );

		// The long held by the last-update field is used as milliseconds since the epoch for the
		// report date.
		result[reportLastUpdateIndex] = new DateField( 
			"Report Last Update", new Date( fields[lastUpdateIndex].getMaxLength() ),
				NetUtil.spacedStamp );
				
		return result;
	}

	/**
	 *  Build the report for the given device, first filling
	 *  field 2 with a generated serial number if it is empty.
	 *  @param master Device to report on.
	 *  @return the result of the superclass method.
	 */
	ReportBuilder buildReport( FibreDevice master )
	{
		// An empty field 2 is replaced with a generated serial number before the report is built,
		// and status 0 is updated with flag 524288.
		if ( master.getField( 2 ).length() < 1 )
		{
			master.setField( 2, 
				createSerialNumber( null, master ) );
			master.updateStatus( 0, 524288 );
		}
		
		return super.buildReport( master );		
	}

	/**
	 *  Describe yourself in a hopefully meaningful manner for
	 *  the purpose of constructing lists, messages, etc. 
	 */
	String describeField( int id )
	{
		String result;

		switch( id )
		{
			case -3: 
				result = "unknown";
				break;
				
			case -4:
				result = "netapp";
				break;
				
			case -1:
				result = "NetApp";
				break;
			
			case -2:
				result = fields[modelIndex].toString();
				break;
				
			default:
				result = super.describeField( id );
				break;
		}
		
		return result;
	}

	/**
	 *  Return a character which indicates over which
	 *  protocol we should be communicating with the device.
	 */
	byte getCategory()
	{
		// 78 is the ASCII code for 'N'.
		return 78;
	}

	/**
	 *  Send a get-next request for the current OID.
	 *  @return always true.
	 */
	boolean handleResponse( Snmpmgr snmpmgr )
		throws PelmeLorException
	{
		// Asks for one object only, the OID currently held in communityString, so each response
		// moves the walk one step.
		snmpmgr.setObjCount( 1 );
		snmpmgr.setObjId( 1, communityString );
		snmpmgr.sendGetNextRequest();		
		return true;
	}

	/**
	 *  Write a report file holding the device's own record
	 *  followed by the NetApp record.
	 *  @param data DFM scanner's own record for this device.
	 *  @param flag Passed on to the report file and record.
	 *  @return true means the report was written.
	 */
	boolean accepts( FibreDevice data, char flag )
	{
		boolean result = false;
		ReportFile file = null;

		// Built outside the try block so that closeReport always runs; result tells it whether
		// writing succeeded.
		file = new ReportFile( data, flag );

		try
		{
			// Write own record to file.
			file.appendBytes( data.buildRecord( flag ) );
			// The transfer offset is set after the device's own record is appended and before the
			// NetApp part is added.
			file.setTransferOffset( data.getPreviousState() );

			// Append NetApp Record
			file.appendBytes( buildReportBytes() );

			result = true;
		}
		catch ( Exception e )
		{
			LogWriter.addEntry( 90601, 
				"(NetApp) FAILED TO WRITE REPORT [" + file + "]: " + e );
		}

		file.closeReport( result );

		return result;
	}

	/**
	 *  Asssemble the content for the extra part of
	 *  the device report which is specific to NetApp devices.
	 *  @return ready-built "raw" bytes
	 */
	byte[] buildReportBytes() 
	{
		return DataField.buildRecord( deviceTypeKey, buildReportFields(), reportFieldOrder );
	}

	/**
	 *  Retrieve an HTML obeject for display to user.
	 *  @param DataType 0 for the data-store layout, 1 for the report layout.
	 *  @return html to show properties of stored object(s). 
	 */
	static String getReport( int DataType )
	{
		NetAppDevice o = null;

		try
		{
			// A null file gives a template whose fields are only used for the layout. getReport
			// needs no real record.
			o = new NetAppDevice( (RandomAccessFile)null );
		}
		catch ( Exception e )
		{ /* */ }

		if ( o == null )
			return "<p>No NetApp object!</p>\n";

		switch ( DataType )
		{
			case 0:
				return DataField.layoutHtmlDataStore( o.fields, o.getKey(), 
					"NetApp" );

			case 1:
				return DataField.layoutHtmlReport( o.buildReportFields(), 
					reportFieldOrder, deviceTypeKey, "NetApp" );

			default:
				return "<p>Bad Type: " + DataType + "</p>\n";
		}
	}

	/**
	 *  Write a log-entry about ourselves.
	 */
	void onInit()
	{
		LogWriter.addEntry( 90201,
			"  " + describe() + " NetApp Sys" );
	}

	/**
	 *  Reset the current OID to the NetApp enterprise root.
	 */
	void onClose()
	{
		// Resets the walk cursor so that the next get-next starts at the enterprise root.
		this.communityString = enterpriseRoot.toOid();
	}

	/**
	 *  Store the value received for an OID in the matching field.
	 *  @return ALL_DONE once the last table entry has been stored.
	 */
	ScanOutcome processData( String brief, byte[] data )
	{
		ScanOutcome result = ScanOutcome.CARRY_ON;
		
		// Decoded with the platform's default charset.
		target = new String( data );
		this.communityString = brief;
		// The returned OID becomes the next starting point of the walk.
		oidPrefix = SnmpOid.parseOid( brief );

		// The lookup result is used directly as a slot in fields.
		int i = OidNode.indexOf( oidPrefix, oidTable );
		if ( i >= 0 )
		{
			fields[i].setValue( target );

			// Compares the slot with the slot of the last table entry (auto calls failed, 0), not
			// with the table position.
			if ( i == oidTable[oidTable.length - 1].getIndex() )
				result = ScanOutcome.ALL_DONE;
		}

		return result;
	}
}
