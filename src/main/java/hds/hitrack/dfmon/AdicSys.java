/*
 * Polls an ADIC tape library over SNMP and keeps the results as a stored record with two maps of
 * sub-objects: drives in map 0 and partitions in map 1. The poll is a state machine held in
 * pollState. handleResponse sends the request for the current state, and processData stores each
 * reply and chooses the next state. The system state GETs every ALL_OIDS entry, and the reply for
 * FIELD_21 starts drive discovery. Drive discovery walks the drive table row by row with GetNext,
 * then partition discovery walks the partition table until no row is left and the scan ends with
 * ALL_DONE. accepts then writes everything out as an XML report.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;


/**
 * ADIC library system, polled over SNMP below 1.3.6.1.4.1.3764.1
 */
final class AdicSys extends SnmpDeviceBase
{
    private static final int POLL_INTERVAL = 90*1000;

    // indices into our data field list
    static final int FIELD_0 = 0;
    static final int FIELD_1 = 1;
    static final int FIELD_2 = 2;
    static final int FIELD_3 = 3;
    static final int FIELD_4 = 4;
    static final int FIELD_5 = 5;
    static final int FIELD_6 = 6;
    static final int FIELD_7 = 7;
    static final int FIELD_8 = 8;
    static final int FIELD_9 = 9;
    static final int FIELD_10 = 10;
    static final int FIELD_11 = 11;
    static final int FIELD_12 = 12;
    static final int FIELD_13 = 13;
    static final int FIELD_14 = 14;
    static final int FIELD_15 = 15;
    static final int FIELD_16 = 16;
    static final int FIELD_17 = 17;
    static final int FIELD_18 = 18;
    static final int FIELD_19 = 19;
    static final int FIELD_20 = 20;
    static final int FIELD_21 = 21;
    static final int FIELD_22 = 22;

    static final int CODE_0 = 0;
    static final int CODE_1 = 1;
    static final int CODE_2 = 2;

    /**
     * Enum texts are indexed by the raw SNMP integer, so slot 0 is null and, for example, value 3
     * reads as Degraded.
     */
    static final String[] STATUS_TEXTS =
	   { null, "Good", "Failed", "Degraded", "Warning", "Informational", "Unknown", "Invalid" };
    static final String[] YES_NO_TEXTS =  { null, "Yes", "No" };
    static final String[] DRIVE_STATE_TEXTS =  { null, "Online", "Online Pending",
												"Offline", "Offline Pending", "Shutdown Pending" };
    private static final String[] DOOR_TEXTS =
	   { null, "Open", "Closed", "Unknown" };
    private static final String[] IMPORT_DOOR_TEXTS =
	   { null, "Open", "Closed Locked", "Closed Unlocked" };
    private static final String[] ROBOT_TEXTS =
	   { null, "Ready", "Not Ready" };

    /**
     * These arrays run parallel, index by index, to the text arrays: STATUS_SEVERITY to
     * STATUS_TEXTS (value 2, Failed, gives 3), DRIVE_STATE_MAP to DRIVE_STATE_TEXTS, and
     * OPERATOR_MAP to YES_NO_TEXTS (Yes gives 2, No gives 1). A new text needs a matching entry
     * here.
     */
    static final int[] STATUS_SEVERITY = { 0, 1, 3, 3, 2, 1, 4, 2 };
    static final int[] DRIVE_STATE_MAP = { 0, 1, 4, 4, 4, 4 };
    static final int[] OPERATOR_MAP = { 0, 2, 1 };

	//XML report tags...
    static final String SYSTEM_AREA = "SystemArea";
    static final String PARTITION_LIST = "PartitionList";
    static final String DRIVE_LIST = "DriveList";

	// OID tree of : sysAdic { iso(1) org(3) dod(6) internet(1) private(4) 3764 1 }
    private static final int ROOT_ARC = 3764;
    /**
     * Each node below is built from a parent node and one arc, so the drive table, for example,
     * hangs off SYSTEM_OID by arc 10 and then arc 10 again.
     */
    static final OidNode ROOT_OID = new OidNode(OidNode.NODE_1_3_6_1_4_1, ROOT_ARC);

    static final OidNode SYSTEM_OID = new ChildMap(ROOT_OID, 1);
    static final OidNode CHASSIS_OID = new ChildMap(SYSTEM_OID, 1);

    static final OidNode DRIVE_BASE_OID = new OidNode(SYSTEM_OID, 10);
    static final OidNode DRIVE_TABLE_OID = new ChildMap(DRIVE_BASE_OID, 10);
    static final OidNode DRIVE_STATUS_OID = new ChildMap(DRIVE_TABLE_OID, 11);
    static final OidNode DRIVE_CONTROL_OID = new ChildMap(DRIVE_TABLE_OID, 12);
    static final OidNode DRIVE_DATA_OID = new OidNode(DRIVE_TABLE_OID, 13);
    static final OidNode DRIVE_STATE_OID = new ChildMap(DRIVE_TABLE_OID, 14);
    static final OidNode DRIVE_INFO_OID = new OidNode(DRIVE_TABLE_OID, 15);
    static final OidNode DRIVE_INDEX_OID = new ChildMap(DRIVE_TABLE_OID, 1);
    static final OidNode DRIVE_STATE_DETAIL_OID = new OidNode(DRIVE_STATE_OID, 30);

    static final OidNode PARTITION_OID = new ChildMap(CHASSIS_OID, 10);
    static final OidNode PARTITION_TABLE_OID = new ChildMap(CHASSIS_OID, 20);
    static final OidNode ENCLOSURE_OID = new OidNode(CHASSIS_OID, 30);
    static final OidNode ENCLOSURE_EXT_OID = new OidNode(CHASSIS_OID, 100);
    static final OidNode CONTROLLER_OID = new OidNode(CHASSIS_OID, 200);
    static final OidNode CONTROLLER_INFO_OID = new ChildMap(CONTROLLER_OID, 200);

    /** Indeces in the X array match the indeces in the fields array for attributes */
    private static final OidNode[] ALL_OIDS = {
		new OidEntry(DRIVE_INDEX_OID, 2, FIELD_0, CODE_1),
		new OidEntry(DRIVE_INDEX_OID, 5, FIELD_1, CODE_1),
		new OidEntry(DRIVE_INDEX_OID, 6, FIELD_2, CODE_1),
		new OidEntry(DRIVE_INDEX_OID, 7, FIELD_3, CODE_1),
		new OidEntry(DRIVE_INDEX_OID, 8, FIELD_4, CODE_1),
		new OidEntry(DRIVE_INDEX_OID, 11, FIELD_5, CODE_1),
		new OidEntry(DRIVE_STATUS_OID, 1, FIELD_6, CODE_1),
		new OidEntry(DRIVE_STATE_OID, 1, FIELD_7, CODE_1),
		new OidEntry(DRIVE_STATE_OID, 2, FIELD_8, CODE_1),
        new OidEntry(DRIVE_STATE_OID, 3, FIELD_9, CODE_1),
		new OidEntry(DRIVE_STATE_OID, 4, FIELD_10, CODE_1),
		new OidEntry(DRIVE_STATE_OID, 5, FIELD_11, CODE_1),
		new OidEntry(DRIVE_STATE_OID, 6, FIELD_12, CODE_1),

		new OidEntry(DRIVE_STATE_DETAIL_OID, 2, FIELD_13, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 1, FIELD_14, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 2, FIELD_15, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 3, FIELD_16, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 4, FIELD_17, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 5, FIELD_18, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 6, FIELD_19, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 7, FIELD_20, CODE_1),
		new OidEntry(DRIVE_CONTROL_OID, 8, FIELD_21, CODE_1)
	};

	/**
	 * Current step of the poll, whose code 0 to 4 is tested by handleResponse and processData;
	 * onClose resets it to SYSTEM.
	 */
	private PollState pollState;

	/**
	 * A fixed set of five singleton states with equality and hash by identity, so clone is refused
	 * to keep each state unique, and getCode gives the ordinal that the switch statements test.
	 */
	private static final class PollState implements Serializable, Comparable
        {
            public static final PollState SYSTEM=new PollState("system",0);;
            public static final PollState DRIVE_DISCOVERY=new PollState("driveDiscovery",1);
			public static final PollState DRIVE=new PollState("drive",2);
			public static final PollState DISCOVERY=new PollState("partitionDiscovery",3);
            public static final PollState PARTITION=new PollState("partition",4);
            private final int ordinal;
            private final java.lang.String label;
			private PollState(String label,int ordinal)
                {
                    this.ordinal=ordinal;
                    this.label=label;
                }
			protected final Object clone() throws CloneNotSupportedException
                {
                    throw new CloneNotSupportedException();
                }
			public int compareOrdinal(PollState other)
                {
                    return (ordinal-other.ordinal);
                }
			public final boolean equals(Object other)
                {
                    return(this==other);
                }

			/**
			 * Returns the superclass when this state's class has one other than Object, otherwise
			 * the state's own class.
			 */
			public final Class getDeclaringClass()
                {
                    Class clazz=getClass();
                    Class sup=clazz.getSuperclass();
                    return((sup==Object.class) ? clazz : sup);
                }
			public final int hashCode()
                {
                    return System.identityHashCode(this);
                }
			public final java.lang.String getLabel()
                {
                    return label;
                }
			public final int getCode()
                {
                    return ordinal;
                }
			/**
			 * Orders states by ordinal; an argument of any other type throws ClassCastException at
			 * the cast.
			 */
			public int compareTo(Object other)
                {
                    return compareOrdinal((PollState)other);
                }
			public java.lang.String toString()
                {
                    return label;
                }
        }


    AdicSys()
    {
        super('\u0080');
        // Holding the lock keeps the space allocation, the building of fields and the record write
        // together as one step.
        synchronized(DataStore.lock)
        {
            address = DataStore.findSpace(flags);
            beginPoll();
            DataStore.writeRecord(this);
        }
    }
    /**
     * Fields are read back in the order beginPoll creates them, so that order must match the
     * stored record layout.
     */
    AdicSys(RandomAccessFile file) throws IOException
    {
        super('\u0080'); // 0x80
        // The fields must exist before readAll can fill them from the file.
        beginPoll();
        DataField.readAll(fields, file);
    }
    /**
     * Rebuilds all 22 fields and both sub-object maps, dropping any drives or partitions already
     * held; map 0 holds drives and map 1 holds partitions, keyed by their table index.
     */
    protected void beginPoll()
    {
        fields = new DataField[22];
        fields[FIELD_0] = new InputField("SNMP Version", 20);
        fields[FIELD_1] = new InputField("Serial Nr", 20);
        fields[FIELD_2] = new InputField("Description", 40);
        fields[FIELD_3] = new InputField("Model Name", 40);
        fields[FIELD_4] = new EnumField("Status", STATUS_TEXTS, STATUS_SEVERITY);
        fields[FIELD_5] = new InputField("Firmware", 20);
        fields[FIELD_6] = new EnumField("Overall Drive State", DRIVE_STATE_TEXTS, DRIVE_STATE_MAP);
        fields[FIELD_7] = new EnumField("Library State", DRIVE_STATE_TEXTS, DRIVE_STATE_MAP);
        fields[FIELD_8] = new EnumField("MainDoor State", DOOR_TEXTS);
        fields[FIELD_9] = new EnumField("Import Export Door State", IMPORT_DOOR_TEXTS);
        fields[FIELD_10] = new ShortField("Storage Slots Count");
        fields[FIELD_11] = new ShortField("Import Export Slots Count");
        fields[FIELD_12] = new ShortField("Drive Count");
        fields[FIELD_13] = new EnumField("Robot Status", ROBOT_TEXTS);
        fields[FIELD_14] = new EnumField("Power", STATUS_TEXTS, STATUS_SEVERITY);
        fields[FIELD_15] = new EnumField("Cooling", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_16] = new EnumField("Control", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_17] = new EnumField("Connectivity", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_18] = new EnumField("Robotics", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_19] = new EnumField("Media", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_20] = new EnumField("Drive", STATUS_TEXTS, STATUS_SEVERITY);
		fields[FIELD_21] = new EnumField("Operator Intervention", YES_NO_TEXTS, OPERATOR_MAP);
		subObjects = new HashMap[2];
		subObjects[0] = new HashMap<Integer, FibreSubObject>(8, 0.75f);
		subObjects[1] = new HashMap<Integer, FibreSubObject>(2, 0.75f);
	}

    ReportBuilder buildReport(FibreDevice parent)
    {
        // Copies this library's serial number (FIELD_1) into field 2 of the parent device before
        // the base report is built.
        parent.setField(FIELD_2, fields[FIELD_1].toString());
        return super.buildReport(parent);
    }
    /** replace super.describeField() */
    String describeField(int code)
    {
        // Negative codes are answered here: -4 and -1 give fixed names, -3 gives Unknown and -2
        // gives the model name. Every other code goes to the base class.
        switch(code)
            {
			case -4:
                return "adic";

			case -3:
                return "Unknown";

			case -2:
                return fields[FIELD_3].toString();

			case -1:
                return "Adic";
			}
        return super.describeField(code);
    }
    byte getCategory()
    {
        return 65;
    }

	/** Sends out our polling requests for the current poll state. */
	boolean handleResponse(Snmpmgr snmpMgr) throws PelmeLorException
    {
		// Stays null in the system state, which uses ALL_OIDS instead.
		OidNode[] attributes = null;
		if (Config.hasFlag(64))
            LogWriter.addEntry(90401, "performPoll state: "+pollState);
		switch (pollState.getCode())
        {
        case 1: // driveDiscovery
        case 2: // drive
            attributes = AdicDrive.ATTRIBUTE_FIELDS;
            break;
        case 3: // partitionDiscovery
        case 4: // partition
            attributes = AdicPartition.FIELD_TYPES;
            break;
        default:
            break;
		}

		switch (pollState.getCode())
        {
        case 1: // driveDiscovery
        case 3: // partitionDiscovery
            // Discovery asks for a single object by GetNext on the first drive or partition
            // attribute plus the current index suffix, so the agent answers with the following
            // row; processData passes that reply's OID to nextIndex.
            snmpMgr.setObjCount(1);
            snmpMgr.setObjId(1, attributes[0].toOid() + formatOidIndex());
            if ( Config.hasFlag(1088) )
                LogWriter.addEntry(90402, "Discovery: "+ snmpMgr.getObjId(1));
            snmpMgr.sendGetNextRequest();
            break;
        case 2: // drive
        case 4: // partition
            // A known row: GET every attribute of that row at the index from formatOidIndex.
            sendSnmpGet(oidPrefix, attributes, snmpMgr, formatOidIndex());
			break;
		case 0: // system
            // System values carry no row index, hence the empty suffix.
            sendSnmpGet(oidPrefix, ALL_OIDS, snmpMgr, "");
            break;
        default:
            // Any other state code means nothing was sent.
            return false;
		}
		return true;
	}

	/**
	 * Builds the XML report with the system area, the partition list and the drive list.
	 * Returns pass/fail.
	 */
	boolean accepts(FibreDevice item, char strType)
    {
		boolean isValid;
		int r,s;
		s=0;
		r=0;
		ReportFile report=new ReportFile(item, strType);
		try
        {
			// The item's header comes first, then the transfer offset taken from its previous
			// state.
			report.appendText(item.buildReportXml(strType));
            report.setTransferOffset(item.getPreviousState());
			report.appendText("<" + SYSTEM_AREA + ">\r\n");
			for (r=0; r < this.fields.length; r++)
			{
				// Null field slots are skipped.
				if (this.fields[r] != null)
				{
					report.appendText(NetUtil.toXml(this.fields[r]));
				}
			}
			report.appendText("</" + SYSTEM_AREA + ">\r\n");

			// The count is the map size, written even when a key maps to null and that entry is
			// skipped below.
			report.appendText("<" + PARTITION_LIST + " count=\"" + this.subObjects[1].size() + "\">\r\n");
			// Partitions and then drives are written in the order sortedKeys returns.
			Integer[] pKeys = sortedKeys(1, true);
			for (r=0; r < pKeys.length; r++)
			{
				AdicPartition adicPartition = (AdicPartition)this.subObjects[1].get(pKeys[r]);
				if(adicPartition != null)
				{
					report.appendText(adicPartition.toXml());
				}
			}
			report.appendText("</" + PARTITION_LIST + ">\r\n");

			report.appendText("<" + DRIVE_LIST + " count=\"" + this.subObjects[0].size() + "\">\r\n");
			Integer[] objKeys = sortedKeys(0, true);
			for (s=0; s < objKeys.length; s++)
			{
				AdicDrive adicDrive = (AdicDrive)this.subObjects[0].get(objKeys[s]);
				if(adicDrive != null)
				{
					report.appendText(adicDrive.toXml());
				}
			}
			report.appendText("</" + DRIVE_LIST + ">\r\n");
			report.appendText("</Report>\r\n");
			isValid = true;
		} catch(Exception e)
            {
                // Any failure is logged along with the report and marks it invalid; closeReport is
                // still called below with that outcome.
                LogWriter.addEntry(90603, "FAILED TO CREATE REPORT ["+report+"]: "+e);
                isValid = false;
            };
		report.closeReport(isValid);
		return isValid;
    }//end accepts
	/** Describes the layout of this object's fields. */
    static String reportFor(int which)
    {
        AdicSys s1 = null;
        try
        {
            // A throwaway instance built from a null file serves only to supply the field layout;
            // if construction throws, the error is dropped and a placeholder paragraph is
            // returned.
            s1 = new AdicSys((RandomAccessFile)null);
        }
        catch(Exception e)
        {
        }
        if(s1 == null)
            return "<p>No AdicSys object!</p>\n";


        // Type 0 gives the stored record layout as HTML, and type 1 gives the XML report layout
        // with the system fields under SystemArea.
        switch(which)
        {
        case 0: // html table
            return DataField.layoutHtmlDataStore(s1.fields, s1.getKey(), "Adic Sys");

        case 1:
            return DataField.layoutXmlReport(s1.fields, (int[])null, "SystemArea", "Report");

        default:
            return "<p>Bad Type: "+ which +"</p>\n";
		}
    }

    void onInit()
    {
        // Logs this device, then each drive (map 0) and partition (map 1) in the order sortedKeys
        // gives.
        LogWriter.addEntry(90201, "  "+ describe() +" ADIC Sys");
        for(int ix=0; ix<2; ++ix)
        {
            Integer[] keys = sortedKeys(ix, true);
            for(Integer key: keys)
            {
                FibreSubObject obj = getSubObject(ix, key);
                LogWriter.addEntry(90202, "   "+ obj.describe() +" "+ obj);

            }
        }
    }
    void onClose()
    {
        // Resets the state so the next poll starts with the system GET and no saved OID.
        pollState = PollState.SYSTEM;
        oidPrefix = null;
    }

    ScanOutcome processData(String oid, byte[] data)
    {
		int adicDriveKey=-1;
		Integer integerKey;
        // The reply text and its parsed OID are kept in instance fields shared with the rest of
        // the poll.
        target = new String(data);
        oidPrefix = SnmpOid.parseOid(oid);

        // Example walk with drive rows 1 and 2: state 1 finds row 1, creates AdicDrive 1 and
        // stores the value read. When storeIndexed returns true, state 1 resumes and the next
        // GetNext finds row 2. Once nextIndex fails, the index is reset and partition discovery
        // begins.
        switch(pollState.getCode())
        {
        case 1: // driveDiscovery
            if(!nextIndex(oidPrefix))
            {
                // Resets the index so the partition walk starts from the first row.
                initIndex(1);
                pollState = pollState.DISCOVERY;
                break;
            }
            else
                pollState = pollState.DRIVE;
            // falls through to store the value just read
        case 2: // drive
            {
                // The drive is keyed by instanceIndex[0]; a drive not yet in map 0 is created and
                // added before the value is stored.
                final int driveIndex = instanceIndex[0];
                integerKey = new Integer(driveIndex);
                AdicDrive adicDrive = (AdicDrive)subObjects[0].get(integerKey);
				if(adicDrive == null)
				{
					adicDriveKey = driveIndex;
					adicDrive  = new AdicDrive(adicDriveKey, this);
					addSubObject(0, adicDrive);
				}
				// True from storeIndexed ends this row and returns to discovery for the next one.
				if (adicDrive.storeIndexed(oidPrefix, target))
					pollState = PollState.DRIVE_DISCOVERY;
				break;
			}
		case 3: // partitionDiscovery
            if(!nextIndex(oidPrefix))
                return ScanOutcome.ALL_DONE;
            else
                pollState = pollState.PARTITION;
            // falls through to store the value just read
        case 4: // partition
            {
                final int param = instanceIndex[0];
                integerKey = new Integer(param);
                AdicPartition pt=(AdicPartition)subObjects[1].get(integerKey);
                if(pt == null)
				{
					pt = new AdicPartition(param, this);
					addSubObject(1, pt);
                }
				// True from storeField ends this partition and returns to partition discovery.
				if (pt.storeField(oidPrefix, target))
					pollState = PollState.DISCOVERY;
				break;
            }
        case 0: // system
			{
				// Matches the reply OID against ALL_OIDS, and the result is used directly as the
				// field slot, which holds because entry i carries FIELD_i. An unknown OID gives a
				// negative value and is ignored.
				final int adicSysKey = OidNode.indexOf(oidPrefix, ALL_OIDS);
				if (adicSysKey >= 0)
				{
					fields[adicSysKey].setValue(target);
					// FIELD_21 is the value that moves the poll on: its arrival starts drive
					// discovery from a reset index.
					if (adicSysKey == FIELD_21)
					{
						pollState = PollState.DRIVE_DISCOVERY;
						initIndex(1);
					}
				}
				break;
			}
        default:
            // An unknown state code stops the scan with ERROR.
            return ScanOutcome.ERROR;
		}
		// Carry on.
		return ScanOutcome.CARRY_ON;
	}
}//end class
