/*
 * Polls a device over SNMP get-next requests, keeping its chassis values in twelve fields and its
 * voltage sensors, fans, power supplies, cards and ports in five sub-object maps keyed by instance
 * number. handleResponse requests the OID held in communityString. processData takes each reply,
 * stores the value and picks the next OID, moving through the PollState steps: model, system
 * scalars, voltages, fans, power supplies, cards and ports, until the port table ends. beginPoll
 * must run before any field is read or stored, and onClose rewinds the state so the next walk
 * starts with the model query. The gathered values feed the XML report in accepts, the status
 * report in buildReport and the log listing in onInit.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class McdNishanSys extends SnmpDeviceBase
{
private static final int LOG_ID_BASE = 52000;
static final int KIND_0 = 0;
static final int KIND_1 = 1;
static final int KIND_2 = 2;
static final int KIND_3 = 3;
static final int KIND_4 = 4;
static final int KIND_5 = 5;
static final int KIND_6 = 6;
static final int KIND_7 = 7;
static final int KIND_8 = 8;
static final int KIND_9 = 9;
static final int KIND_10 = 10;
static final int KIND_11 = 11;
static final int KIND_12 = 12;
static final int SUB_0 = KIND_0;
static final int SUB_1 = KIND_1;
static final int SUB_2 = KIND_2;
static final int SUB_3 = KIND_3;
static final int SUB_4 = KIND_4;
static final int SUB_5 = KIND_5;
static final int PART_0 = 0;
static final int PART_1 = 1;
static final int PART_2 = 2;
static final int PART_3 = 3;
static final int PART_4 = 4;
static final int PART_5 = 5;
static final int PART_6 = 6;
private enum PollState
{
	pollModel,
	pollSystem,
	pollVoltage,
	pollFans,
	pollPs,
	pollCard,
	pollPort
}
private static final String[] CHASSIS_TYPES = new String[]
{ null, "P2", "Other" };
private static final String[] MODEL_NAMES = new String[]
{ "Eclipse-1620", "Eclipse-2640", "IBM-1620", "IPS-3100", "IPS-3300",
		"IPS-3320", "Eclipse-2600" };
/**
 * Current step of the walk; processData dispatches on it, beginPoll sets it to pollSystem and
 * onClose sets it to pollModel.
 */
private PollState pollState;
/**
 * Root OID of the table being walked; a reply OID that no longer starts with it ends that table.
 */
private String lastOid;

static final String SYSTEM_AREA = "SystemArea";
static final String VOLTAGE_LIST = "VoltageList";
static final String FAN_LIST = "FanList";
static final String PS_LIST = "PSList";
static final String CARD_LIST = "CardList";
static final String PORT_LIST = "PortList";

static final int ROOT_CODE = 0x1111;
/**
 * Each OID is its parent plus one child number, so MIB_NODE is ROOT_NODE.1 and SLOT_NODE is
 * ROOT_NODE.1.9.
 */
static final OidNode ROOT_NODE = new ChildMap( OidNode.NODE_1_3_6_1_4_1, ROOT_CODE );
static final OidNode MIB_NODE = new ChildMap( ROOT_NODE, 1 );
static final OidNode SYSTEM_NODE = new ChildMap( MIB_NODE, 3 );
static final OidNode CHASSIS_NODE = new ChildMap( MIB_NODE, 5 );
static final OidNode SLOT_NODE = new ChildMap( MIB_NODE, 9 );
static final OidNode MODEL_NODE = new OidNode( CHASSIS_NODE, 1 );
static final OidNode NAME_NODE = new ChildMap( CHASSIS_NODE, 2 );
static final OidNode REV_NODE = new OidNode( CHASSIS_NODE, 3 );
static final OidNode VOLT_NODE = new OidNode( SLOT_NODE, 10 );
static final OidNode FAN_NODE = new OidNode( SLOT_NODE, 11 );
static final OidNode PS_NODE = new OidNode( SLOT_NODE, 12 );
static final OidNode CARD_NODE = new OidNode( SLOT_NODE, 13 );
// The port table (McDataPort) follows the card table under the slot node.
static final OidNode SYS_DEF = new OidNode( SLOT_NODE, 14 );

/**
 * An entry's position in this array is also its index into fields, so the order must match
 * beginPoll: a reply under NAME_NODE child 3 matches position 1 and lands in fields[1],
 * Temperature Limit.
 */
private static final OidNode[] SCALAR_ENTRIES = new OidNode[]
{
//  0
		new OidEntry( NAME_NODE, 2, 0, 1 ),
// 1
		new OidEntry( NAME_NODE, 3, 1, 1 ),
// 2
		new OidEntry( SLOT_NODE, 1, 2, 1 ),
// 3
		new OidEntry( SLOT_NODE, 2, 3, 1 ),
// 4
		new OidEntry( SLOT_NODE, 3, 4, 1 ),
// 5
		new OidEntry( SLOT_NODE, 4, 5, 1 ),
// 6
		new OidEntry( SLOT_NODE, 5, 6, 1 ),
// 7
		new OidEntry( SLOT_NODE, 6, 7, 1 ),
// 8
		new OidEntry( SLOT_NODE, 7, 8, 1 ),
// 9
		new OidEntry( SLOT_NODE, 8, 9, 1 ),
// 10
		new OidEntry( SLOT_NODE, 9, 10, 1 ) };

protected void beginPoll()
{
	// Indices 0 to 10 are filled from SCALAR_ENTRIES by position; index 11 is filled only by the
	// model step.
	fields = new DataField[12];
	fields[0] = new ShortField( "Temperature" );
	fields[1] = new ShortField( "Temperature Limit" );
	overTempReported = false;
	fields[2] = new EnumField( "Chassis Type", CHASSIS_TYPES );
	fields[3] = new InputField( "Serial", 24 );
	fields[4] = new InputField( "HW Revision", 24 );
	fields[5] = new InputField( "Part Number", 8 );
	fields[6] = new ShortField( "Slots Count" );
	fields[7] = new ShortField( "Port Count" );
	fields[8] = new ShortField( "FC Port Count" );
	fields[9] = new ShortField( "PS Count" );
	fields[10] = new ShortField( "Fans Count" );
	fields[11] = new InputField( "Model Type", 24 );
	pollState = PollState.pollSystem;
	instanceIndex = new int[1];
	// One map per sub-object kind, matching the casts in processData and accepts: KIND_0 voltage
	// sensors, KIND_1 fans, KIND_2 power supplies, KIND_3 cards and KIND_4 ports.
	subObjects = new HashMap[5];
	subObjects[KIND_0] = new HashMap<Integer,FibreSubObject>( 6, 0.75F );
	subObjects[KIND_1] = new HashMap<Integer,FibreSubObject>( 6, 0.75F );
	subObjects[KIND_2] = new HashMap<Integer,FibreSubObject>( 6, 0.75F );
	subObjects[KIND_3] = new HashMap<Integer,FibreSubObject>( 6, 0.75F );
	subObjects[KIND_4] = new HashMap<Integer,FibreSubObject>( 32, 0.75F );
}

private boolean overTempReported;

private static final OidNode SENSOR_NODE = new ChildMap( SYSTEM_NODE, 2 );
private static final OidNode ENTITY_NODE = new ChildMap( SENSOR_NODE, 1 );
private static final OidNode PART_NODE = new ChildMap( SENSOR_NODE, 3 );
/**
 * The position of the entry that matches the model reply indexes MODEL_NAMES, so ENTITY_NODE child
 * 1, at position 0, yields Eclipse-1620; both arrays hold seven items.
 */
private static final OidNode[] MODEL_ENTRIES = new OidNode[]
{
		new OidEntry( ENTITY_NODE, 1, 3 ), new OidEntry( ENTITY_NODE, 2, 4 ),
		new OidEntry( ENTITY_NODE, 3, 5 ), new OidEntry( ENTITY_NODE, 4, 0 ),
		new OidEntry( ENTITY_NODE, 5, 2 ),
		new OidEntry( PART_NODE, 1, 6 ), new OidEntry( PART_NODE, 2, 1 ) };

/**
 * Constructor for an empty record.
 * 
 */
McdNishanSys()
{
	super( '\u0090' );
	// Address allocation, field setup and the first write of the record are done together while
	// DataStore.lock is held.
	synchronized( DataStore.lock )
	{
		address = DataStore.findSpace( flags );
		beginPoll();
		DataStore.writeRecord( this );
	}
}

/**
 * Constructor using a file.
 * 
 * @param f
 *           the file
 */
McdNishanSys( RandomAccessFile f ) throws IOException
{
	super( '\u0090' );
	// The fields must exist before readAll, which fills them in array order from the file.
	beginPoll();
	DataField.readAll( fields, f );
}

/**
 * Set the serial number on the device and report an over-temperature
 * condition once.
 */
ReportBuilder buildReport( FibreDevice device )
{
	// Copies the serial number into the device's field 2 before the base report is built.
	device.setField( 2, fields[3].toString() );
	ReportBuilder report = super.buildReport( device );
	// Compares the temperature with its limit through getMaxLength. The critical entry, which
	// carries the limit text, is added at most once until beginPoll clears the flag.
	if( !(overTempReported)
			&& fields[0].getMaxLength() > fields[1].getMaxLength() )
	{
		overTempReported = true;
		report.addCritical( fields[1].toString() );
	}
	return report;
}

/**
 * Get the string value of the selected field.
 * 
 * @param index
 *           the index of the specific field
 */
public String describeField( int index )
{
	// Negative selectors return fixed identity strings or the model and serial fields; all other
	// selectors go to the base class.
	switch( index )
	{
	case -4:
		return "mcdnishan";
	case -1:
		return "McData";
	case -2:
		return fields[11].toString();
	case -3:
		return fields[3].toString();
	default:
		return super.describeField( index );
	}
}

byte getCategory()
{ return 77; }

boolean handleResponse( Snmpmgr snmp ) throws PelmeLorException
{
	// Requests the single object whose OID is in communityString; processData sets that OID after
	// each reply.
	snmp.setObjCount( 1 );
	snmp.setObjId( 1, communityString );
	snmp.sendGetNextRequest();
	return true;
}

/**
 * Render a description page of the given kind.
 * 
 * @param kind
 *           the kind of page to render
 */
static String renderPage( int kind )
{
	McdNishanSys mes = null;
	try
	{
		// A throwaway instance used only for its field layout; if construction throws, the
		// placeholder message is returned instead.
		mes = new McdNishanSys( null );
	}
	catch( Exception ex )
	{}
	if( mes == null )
	{
		return "<p>No McdNishanSys object!</p>\n";
	}
	switch( kind )
	{
	case 0:
		return DataField.layoutHtmlDataStore( mes.fields,
				mes.getKey(), "McData Nishan Sys" );
	case 1:
		return DataField.layoutXmlReport( mes.fields,
				(int[])null, SYSTEM_AREA, "Report" );
	default:
		return "<p>Bad Type: " + kind + "</p>\n";
	}
}

// write the XML report for the device
boolean accepts( FibreDevice target, char preferredExtension )
{
	// Writes the report in a fixed order: the device header, SystemArea with every non-null field,
	// then the voltage, fan, power supply, card and port lists, each in sorted key order.
	ReportFile report = new ReportFile( target, preferredExtension );
	boolean worked;
	try
	{
		report.appendText( target.buildReportXml( preferredExtension ) );
		report.setTransferOffset( target.getPreviousState() );
		report.appendText( "<" + SYSTEM_AREA + ">\r\n" );
		for( int cf = 0; cf < fields.length; ++cf )
		{
			if( fields[cf] != null )
			{
				report.appendText( NetUtil.toXml( fields[cf] ) );
			}
		}
		report.appendText( "</" + SYSTEM_AREA + ">\r\n" );
		report.appendText( "<" + VOLTAGE_LIST + ">\r\n" );
		Integer[] idx = sortedKeys( KIND_0, true );
		for( int ms = 0; ms < idx.length; ++ms )
		{
			VoltageSensor sp = (VoltageSensor)subObjects[KIND_0].get( idx[ms] );
			if( sp != null )
			{
				report.appendText( sp.buildXml() );
			}
		}
		report.appendText( "</" + VOLTAGE_LIST + ">\r\n" );
		report.appendText( "<" + FAN_LIST + ">\r\n" );
		idx = sortedKeys( KIND_1, true );
		for( int ms = 0; ms < idx.length; ++ms )
		{
			Fan sp = (Fan)subObjects[KIND_1].get( idx[ms] );
			if( sp != null )
			{
				report.appendText( sp.toXml() );
			}
		}
		report.appendText( "</" + FAN_LIST + ">\r\n" );
		report.appendText( "<" + PS_LIST + ">\r\n" );
		idx = sortedKeys( KIND_2, true );
		for( int ms = 0; ms < idx.length; ++ms )
		{
			PowerSupply sp = (PowerSupply)subObjects[KIND_2].get( idx[ms] );
			if( sp != null )
			{
				report.appendText( sp.toXml() );
			}
		}
		report.appendText( "</" + PS_LIST + ">\r\n" );
		report.appendText( "<" + CARD_LIST + ">\r\n" );
		idx = sortedKeys( KIND_3, true );
		for( int ms = 0; ms < idx.length; ++ms )
		{
			McDataNishanCard sp = (McDataNishanCard)subObjects[KIND_3].get( idx[ms] );
			if( sp != null )
			{
				report.appendText( sp.toReportXml() );
			}
		}
		report.appendText( "</" + CARD_LIST + ">\r\n" );
		report.appendText( "<" + PORT_LIST + ">\r\n" );
		idx = sortedKeys( KIND_4, true );
		for( int ms = 0; ms < idx.length; ++ms )
		{
			McDataPort sp = (McDataPort)subObjects[KIND_4].get( idx[ms] );
			if( sp != null )
			{
				report.appendText( sp.toXmlBody() );
			}
		}
		report.appendText( "</" + PORT_LIST + ">\r\n" );
		report.appendText( "</Report>\r\n" );
		worked = true;
	}
	catch( Exception ex )
	{
		LogWriter.addEntry( LOG_ID_BASE + 663, "FAILED TO CREATE REPORT [" + report
				+ "]: " + ex );
		worked = false;
	}
	// closeReport runs on both the success and the failure path, and worked tells it whether the
	// report is complete.
	report.closeReport( worked );
	return worked;
}

void onInit()
{
	LogWriter.addEntry( LOG_ID_BASE + 201, "  " + describe()
			+ " McData (Nishan) Sys" );
	// Lists each of the five sub-object kinds in sorted key order, with one log entry per
	// sub-object.
	for( int ki = 0; ki < 5; ++ki )
	{
		Integer[] idx = sortedKeys( ki, true );
		for( Integer ii : idx )
		{
			FibreSubObject sp = getSubObject( ki, ii );
			LogWriter.addEntry( LOG_ID_BASE + 202, "   " + sp.describe() + " " + sp );
		}
	}
}

void onClose()
{
	pollState = PollState.pollModel;
	// Rewinds the walk so that the next poll begins by requesting this OID for the model step.
	communityString = "1.3.6.1.2.1.1.2";
}

// true: we'll get called again
ScanOutcome processData( String source, byte[] contents )
{
	int si;
	Object keyObj;
	// communityString now holds the OID just returned; unless a step replaces it, the next
	// get-next request continues from there.
	communityString = source;
	target = new String( contents );
	oidPrefix = SnmpOid.parseOid( communityString );
	switch( pollState )
	{
	case pollCard:
		// While still inside the card table, the instance number from nextIndex keys the card,
		// which is created and added the first time it is seen.
		if( communityString.startsWith( lastOid ) )
		{
			nextIndex( oidPrefix );
			keyObj = new Integer( instanceIndex[0] );
			McDataNishanCard sp = (McDataNishanCard)subObjects[KIND_3].get( keyObj );
			if( sp == null )
			{
				sp = new McDataNishanCard( instanceIndex[0], getAddress() );
				this.addSubObject( KIND_3, sp );
			}
			sp.storeValue( oidPrefix, target, instanceIndex );
		}
		else
		{
			// The card table is done, so the port table walk starts at its root OID.
			communityString = McDataPort.ROOT_DEF.toOid();
			lastOid = communityString;
			pollState = PollState.pollPort;
			return ScanOutcome.CARRY_ON;
		}
		break;
	case pollPort:
		if( communityString.startsWith( lastOid ) )
		{
			nextIndex( oidPrefix );
			keyObj = new Integer( instanceIndex[0] );
			McDataPort sp = (McDataPort)subObjects[KIND_4].get( keyObj );
			if( sp == null )
			{
				sp = new McDataPort( instanceIndex[0], getAddress() );
				this.addSubObject( KIND_4, sp );
			}
			sp.setFieldValue( oidPrefix, target, instanceIndex );
		}
		else
		{
			// Leaving the port table is the only path that ends the scan with ALL_DONE.
			return ScanOutcome.ALL_DONE;
		}
		break;
	case pollFans:
		if( communityString.startsWith( lastOid ) )
		{
			nextIndex( oidPrefix );
			keyObj = new Integer( instanceIndex[0] );
			Fan sp = (Fan)subObjects[KIND_1].get( keyObj );
			if( sp == null )
			{
				sp = new Fan( instanceIndex[0], getAddress() );
				addSubObject( KIND_1, sp );
			}
			sp.applyStatusValue( oidPrefix, target, instanceIndex );
		}
		else
		{
			// The fan table is done, so the walk moves on to the power supply table.
			communityString = PowerSupply.PS_OBJ_ID.toOid();
			lastOid = communityString;
			pollState = PollState.pollPs;
		}
		break;
	case pollModel:
		// the model is identified by the returned value, not by the returned OID
		oidPrefix = SnmpOid.parseOid( target );
		// indexOf gives the position of the matching MODEL_ENTRIES entry; no match (negative) or a
		// position past the end of MODEL_NAMES stores Unknown.
		si = OidNode.indexOf( oidPrefix, MODEL_ENTRIES );
		if( si < 0 || si >= MODEL_NAMES.length )
		{
			fields[11].setValue( "Unknown" );
		}
		else
		{
			fields[11].setValue( MODEL_NAMES[si] );
		}
		// After the model step, the scalar walk restarts at NAME_NODE in the pollSystem step.
		communityString = NAME_NODE.toOid();
		pollState = PollState.pollSystem;
		break;
	case pollPs:
		if( communityString.startsWith( lastOid ) )
		{
			nextIndex( oidPrefix );
			keyObj = new Integer( instanceIndex[0] );
			PowerSupply sp = (PowerSupply)subObjects[KIND_2].get( keyObj );
			if( sp == null )
			{
				sp = new PowerSupply( instanceIndex[0], getAddress() );
				addSubObject( KIND_2, sp );
			}
			sp.storeField( oidPrefix, target, instanceIndex );
		}
		else
		{
			// The power supply table is done, so the walk moves on to the card table.
			communityString = McDataNishanCard.cardNode.toOid();
			lastOid = communityString;
			pollState = PollState.pollCard;
		}
		break;
	case pollSystem:
		// The matched SCALAR_ENTRIES position is also the field index. For most positions, and
		// when nothing matches, communityString stays the returned OID so that get-next keeps
		// advancing.
		si = OidNode.indexOf( oidPrefix, SCALAR_ENTRIES );
		if( si >= 0 )
		{
			fields[si].setValue( target );
			switch( si )
			{
			// After Temperature Limit, the walk jumps to SLOT_NODE and continues under the slot
			// subtree.
			case 1:
				communityString = SLOT_NODE.toOid();
				break;
			// The last scalar, fields[10], hands over to the voltage table walk.
			case 10:
				communityString = VoltageSensor.voltageRoot.toOid();
				lastOid = communityString;
				pollState = PollState.pollVoltage;
				break;
			}
		}
		break;
	case pollVoltage:
		if( communityString.startsWith( lastOid ) )
		{
			// nextIndex sets instanceIndex[0] from the reply OID, and that number keys the voltage
			// sensor map.
			nextIndex( oidPrefix );
			keyObj = new Integer( instanceIndex[0] );
			VoltageSensor vp = (VoltageSensor)subObjects[KIND_0].get( keyObj );
			if( vp == null )
			{
				vp = new VoltageSensor( instanceIndex[0], getAddress() );
				addSubObject( KIND_0, vp );
			}
			vp.applyValue( oidPrefix, target, instanceIndex );
		}
		else
		{
			// The voltage table is done, so the walk moves on to the fan table.
			communityString = Fan.parentCategory.toOid();
			lastOid = communityString;
			pollState = PollState.pollFans;
		}
		break;
	default:
		return ScanOutcome.ERROR;
	}
	return ScanOutcome.CARRY_ON;
}
}
