/*
 * Polls a Brocade fibre switch over SNMP through a state machine and writes its system data and
 * its sensor, FRU and port sub-objects into an XML report. handleResponse sends the request for
 * the current pollState, and processData reads each reply, stores the value and moves the state
 * on. The two methods share pollState, oidPrefix and the instance index, so each reply must be
 * processed before the next request is built. A poll runs FIND_FC_MIB, DEVICE_TYPE_DISCOVERY and
 * SYSTEM, then walks sensors, FRUs and ports, and ends with ALL_DONE when the port walk runs out;
 * onClose resets the state for the next poll. The model name comes from a code looked up first in
 * an XML model file and then in a built-in prefix table.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class BrocadeSys extends SnmpDeviceBase
{
	/**
	 * Log codes are LOG_BASE plus an offset; for example, 40000 + 401 gives 40401 for the state
	 * trace in handleResponse.
	 */
	private static final int LOG_BASE = 40000;
//	40401 =	Brocade: Perform: <state>
//	40402 =	Brocade: Discovery: <oid>
//	40404 =	Brocade: Model Code To Model: <code> To <model>
//	40499 =	Brocade: Read <count> Brocade Models
//	40505 =	Brocade: Expected Hardware Version: <value>
//	40506 =	Brocade: Unexpected Field: <oid>

	private enum PollState
	{
		/**
		 * Declaration order is not run order: processData goes from the system poll to sensors,
		 * then FRUs, then ports. The label is what toString returns, so it is the text the state
		 * log shows.
		 */
		FIND_FC_MIB			("findFCMib"),
		DEVICE_TYPE_DISCOVERY("deviceTypeDiscovery"),
		SYSTEM				("system"),
		FRU_DISCOVERY		("fruDiscovery"),
		FRU					("fru"),
		SENSOR_DISCOVERY	("sensorDiscovery"),
		SENSOR				("sensor"),
		PORT_DISCOVERY		("portDiscovery"),
		PORT				("port");
		
		
		private final String label;
		
		private PollState(String aLabel)
		{
			this.label = aLabel;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	// Field indexes
	final static int FIELD_CURRENT_DATE = 0;
	final static int FIELD_BOOT_DATE = 1;
	final static int FIELD_LAST_UPDATED = 2;
	final static int FIELD_FLASH_UPDATED = 3;
	final static int FIELD_BOOTPROM_UPDATED = 4;
	final static int FIELD_FIRMWARE_VERSION = 5;
	final static int FIELD_MODEL = 6;
	final static int FIELD_OPERATING_STATUS = 7;
	final static int FIELD_ADMIN_STATUS = 8;
	final static int FIELD_TELNET_STATUS = 9;
	final static int FIELD_SERIAL_NUMBER = 10;
	final static int FIELD_BEACON_STATUS = 11;
	final static int FIELD_BEACON_ADMIN_STATUS = 12;
	final static int FIELD_DIAGNOSTIC_RESULT = 13;
	final static int FIELD_SENSOR_COUNT = 14;
	final static int FIELD_PORT_COUNT = 15;
	final static int FIELD_COUNT2 = 16;					// Size of fields array
	
	// ...Sub-object categories
	final static int KIND_SENSOR = 0;
	/**
	 * KIND_SENSOR, KIND_PORT and KIND_FRU index the three maps built in beginPoll; KIND_SYSTEM has
	 * no slot in that array.
	 */
	final static int KIND_PORT = 1;
	final static int KIND_FRU = 2;
	final static int KIND_SYSTEM = 3;
	
	// Codes and names, in MIB
	private final static String [] OPERATING_STATUS_NAMES =
		{ null, "Online", "Offline", "Testing", "Faulty" };
	
	private final static String [] ADMIN_STATUS_NAMES =
		{ null, "Online", "Offline", "Testing", "Faulty", "Reboot", "Fastboot"};
	
	private final static String [] TELNET_STATUS_NAMES =
		{ "Unknown", "Terminated"};
	
	private final static String [] BEACON_STATUS_NAMES =
		{ null, "On", "Off"};
	
	private final static String [] DIAGNOSTIC_RESULT_NAMES =
		{ null, "Ok", "Central Memory Fault", "Embedded Port Fault"};
	
	private final static String [] REDUNDANCY_NAMES =
		{ "Redundant", "Non-redundant" };										
	
	/**
	 * Same length as OPERATING_STATUS_NAMES (five entries); beginPoll passes the two arrays
	 * together to EnumField.
	 */
	private final static int [] OPERATING_STATUS_CODES = { 0, 1, 2, 2, 3 };
	
	/**
	 * Four entries, one for each of the four DIAGNOSTIC_RESULT_NAMES.
	 */
	private final static int [] DIAGNOSTIC_RESULT_CODES = { 0, 1, 3, 3 };
	
	// Timings	
	private static long POLL_INTERVAL_MS = 1800000L;
	
	/**
	 * Static, so one table loaded by modelFromFile serves every instance; modelsLoaded is set only
	 * after a successful read, so a failed load is tried again on the next lookup.
	 */
	private static XmlNode [] modelTable = null;
	private static boolean modelsLoaded = false;
	
	private static final int BROCADE_ENTERPRISE = 1588;
	
	/**
	 * Neither constructor sets this; onClose sets it to FIND_FC_MIB and processData moves it
	 * along.
	 */
	private PollState pollState;		// Current polling state
	
	final static OidNode OID_ENTERPRISE = new OidNode(OidNode.NODE_1_3_6_1_4_1, BROCADE_ENTERPRISE);	// .1.3.6.1.4.1.1588
	final static OidNode OID_BROCADE = new OidNode(OID_ENTERPRISE, 2);							// .1.3.6.1.4.1.1588.2
	final static OidNode OID_SYSTEM = new ChildMap(OID_BROCADE, 1);								// .1.3.6.1.4.1.1588.2.1
	final static OidNode OID_SYSTEM_INFO = new OidNode(OID_SYSTEM, 1);							// .1.3.6.1.4.1.1588.2.1.1
	final static OidNode OID_FRU_INFO = new OidNode(OID_SYSTEM, 2);								// .1.3.6.1.4.1.1588.2.1.2
	final static OidNode OID_FRU = new ChildMap(OID_FRU_INFO, 1);								// .1.3.6.1.4.1.1588.2.1.2.1
	final static OidNode OID_SENSOR_INFO = new ChildMap(OID_SYSTEM_INFO, 1);					// .1.3.6.1.4.1.1588.2.1.1.1
	final static OidNode OID_SENSOR = new ChildMap(OID_SENSOR_INFO, 1);							// .1.3.6.1.4.1.1588.2.1.1.1.1
	final static OidNode OID_PORT = new ChildMap(OID_SENSOR_INFO, 6);							// .1.3.6.1.4.1.1588.2.1.1.1.6

	// Used by handleResponse() to populate system data.
	// Field 15 (port count) is the last one; receiving it ends the system poll.
	private final static OidNode [] SYSTEM_OIDS = new OidNode[]
	{
		// Dates
		new OidEntry(OID_SENSOR, 1, FIELD_CURRENT_DATE, 1),
		new OidEntry(OID_SENSOR, 2, FIELD_BOOT_DATE, 1),
		new OidEntry(OID_SENSOR, 3, FIELD_LAST_UPDATED, 1),
		new OidEntry(OID_SENSOR, 4, FIELD_FLASH_UPDATED, 1),
		new OidEntry(OID_SENSOR, 5, FIELD_BOOTPROM_UPDATED, 1),
		// Various status fields
		new OidEntry(OID_SENSOR, 6, FIELD_FIRMWARE_VERSION, 1),
		new OidEntry(OID_SENSOR, 7, FIELD_OPERATING_STATUS, 1),
		new OidEntry(OID_SENSOR, 8, FIELD_ADMIN_STATUS, 1),
		new OidEntry(OID_SENSOR, 9, FIELD_TELNET_STATUS, 1),
		new OidEntry(OID_SENSOR, 10, FIELD_SERIAL_NUMBER, 1),
		new OidEntry(OID_SENSOR, 18, FIELD_BEACON_STATUS, 1),
		new OidEntry(OID_SENSOR, 19, FIELD_BEACON_ADMIN_STATUS, 1),
		new OidEntry(OID_SENSOR, 20, FIELD_DIAGNOSTIC_RESULT, 1),
		// Counts/Templates
		new OidEntry(OID_SENSOR, 21, FIELD_SENSOR_COUNT, 1),
		new OidEntry(OID_PORT, 1, FIELD_PORT_COUNT, 1)
	};
	
	/**
	 * These element names appear both in the XML that accepts writes and in the layout that
	 * renderHtml builds.
	 */
	final static String SYSTEM_AREA = "SystemArea";
	final static String SENSOR_LIST = "SensorList";
	final static String PORT_LIST = "PortList";
	final static String FRU_LIST = "FruList";
	
	/**
	 * Holding the DataStore lock keeps finding space and writing the new record together.
	 * beginPoll runs before writeRecord, so the record is written with a fresh field set.
	 */
	BrocadeSys()
	{
		super('0');
		synchronized (DataStore.lock)
		{
			address = DataStore.findSpace(flags);
			beginPoll();
			DataStore.writeRecord(this);
		}
	}
	
	/**
	 * Restores a saved device without taking DataStore space. beginPoll must come first, because
	 * it allocates the field array that readAll then fills from the report file.
	 */
	BrocadeSys(RandomAccessFile aReport) throws IOException
	{
		super('0');
		beginPoll();
		DataField.readAll(fields, aReport);
	}

	/**
	 * Replaces the field array and the three sub-object maps, so any earlier values are dropped.
	 * Each field sits at its FIELD_ slot, because processData and the report code reach fields
	 * through those constants.
	 */
	@Override
	protected void beginPoll()
	{
		// Every slot below FIELD_COUNT2 is filled, so the loops over fields in accepts and
		// renderHtml see the full set.
		fields = new DataField[FIELD_COUNT2];
		fields[FIELD_CURRENT_DATE] = new InputField("Current Date", 64);
		fields[FIELD_BOOT_DATE] = new InputField("Boot Date", 64);
		fields[FIELD_LAST_UPDATED] = new InputField("Last Updated", 64);
		fields[FIELD_FLASH_UPDATED] = new InputField("Flash Updated", 64);
		fields[FIELD_BOOTPROM_UPDATED] = new InputField("BootProm Updated", 64);
		fields[FIELD_FIRMWARE_VERSION] = new InputField("Firmware Version", 24);
		fields[FIELD_MODEL] = new InputField("Model", 20);
		fields[FIELD_OPERATING_STATUS] = new EnumField("Operating Status", OPERATING_STATUS_NAMES, OPERATING_STATUS_CODES);
		fields[FIELD_ADMIN_STATUS] = new EnumField("Admin Status", ADMIN_STATUS_NAMES);
		fields[FIELD_TELNET_STATUS] = new EnumField("Telnet Status", TELNET_STATUS_NAMES);
		fields[FIELD_SERIAL_NUMBER] = new InputField("Serial Number", 128);
		fields[FIELD_BEACON_STATUS] = new EnumField("Beacon Status", BEACON_STATUS_NAMES);
		fields[FIELD_BEACON_ADMIN_STATUS] = new EnumField("Beacon Admin Status", BEACON_STATUS_NAMES);
		fields[FIELD_DIAGNOSTIC_RESULT] = new EnumField("Diagnostic Result", DIAGNOSTIC_RESULT_NAMES, DIAGNOSTIC_RESULT_CODES);
		fields[FIELD_SENSOR_COUNT] = new IntField("Sensor Count");
		fields[FIELD_PORT_COUNT] = new IntField("Port Count");
		
		// Three maps, one for each KIND_ constant from 0 to 2; onInit loops over the same three.
		subObjects = new HashMap[3];
		subObjects[KIND_SENSOR] = new HashMap(20, 0.75f);
		subObjects[KIND_PORT] = new HashMap(16, 0.75f);
		subObjects[KIND_FRU] = new HashMap(8, 0.75f);
	}

	/**
	 * Starts from the base report and then adjusts the count fields and the device serial from the
	 * sub-objects and fields gathered while polling.
	 */
	@Override
	ReportBuilder buildReport(FibreDevice aDevice)
	{
		ReportBuilder r = super.buildReport(aDevice);
		Integer [] keys;
		
		keys = sortedKeys(KIND_SENSOR, false);
		// The casts rely on beginPoll having built these slots as IntField; when the compared
		// values differ, the count is set to the number of stored sub-objects.
		if (keys.length != fields[FIELD_SENSOR_COUNT].getMaxLength())
			((IntField) fields[FIELD_SENSOR_COUNT]).setValue(keys.length);
		
		keys = sortedKeys(KIND_PORT, false);
		if (keys.length != fields[FIELD_PORT_COUNT].getMaxLength())
			((IntField) fields[FIELD_PORT_COUNT]).setValue(keys.length);
		
		// Field 2 of the device is filled only when it is empty. The value is built from this
		// switch's serial number field and is stored, with a status update, only when the result
		// is non-empty.
		if (aDevice.getField(2).length() < 1)
		{
			// Make a serial number
			String serial = createSerialNumber(describeField(FIELD_SERIAL_NUMBER), aDevice);
			if (serial.length() > 0)
			{
				aDevice.setField(2, serial);
				aDevice.updateStatus(0, 524288);
			}
		}		
		
		return r;
	}

	/**
	 * Negative selectors return vendor-level text: -4 gives a lowercase vendor key, -1 the vendor
	 * name, -2 the current Model field and -3 the fixed text Unknown. Any other index goes to the
	 * base class.
	 */
	@Override
	String describeField(int aFieldIndex)
	{
		switch (aFieldIndex)
		{
			case -4:	return "brocade";
			case -1:	return "Brocade";
			case -2:	return fields[FIELD_MODEL].toString();
			case -3:	return "Unknown";
		}
		
		return super.describeField(aFieldIndex);
	}

	@Override
	byte getCategory()
	{
		return 66;
	}

	/**
	 * Builds and sends one SNMP request for the current pollState, using the oidPrefix and
	 * instance index left by the last processData call. Returns true when a request was sent, and
	 * false for a state that no case handles.
	 */
	@Override
	boolean handleResponse(Snmpmgr aSm) throws PelmeLorException
	{
		// This handles the actual SNMP protocol chatter from the overrided method in the base class.

		OidNode [] ids = null;
		
		if (Config.hasFlag(64))
			LogWriter.addEntry(LOG_BASE + 401, "performPoll state: " + pollState);
		
		// Picks the column table for the sub-object states; the other states leave ids null and
		// never read it.
		switch (pollState)
		{
			case SENSOR_DISCOVERY: ids = BrocadeSensor.SENSOR_MIB_OBJECTS; break;
			case SENSOR: ids = BrocadeSensor.SENSOR_MIB_OBJECTS; break;
			case PORT_DISCOVERY:
			case PORT:
				ids = BrocadePort.PORT_ITEMS;
				break;
			case FRU:
			case FRU_DISCOVERY:
				ids = BrocadeFru.FIELD_OBJ_IDS;
				break;
		}
	
		switch (pollState)
		{
			// A GetNext from the first column plus the current instance index makes the agent
			// return the first column of the next instance, which processData then checks with
			// nextIndex.
			case SENSOR_DISCOVERY:
			case PORT_DISCOVERY:
			case FRU_DISCOVERY:
				aSm.setObjCount(1);
				aSm.setObjId(1, ids[0].toOid() + formatOidIndex());
				if (Config.hasFlag(1088))
					LogWriter.addEntry(LOG_BASE + 402, "Discovery: " + aSm.getObjId(1));
				aSm.sendGetNextRequest();			
				break;
				
			// Starts the poll by walking the table under 1.3.6.1.3.94.1.7; whatever OID comes back
			// is kept in oidPrefix for the next state.
			case FIND_FC_MIB:
				aSm.setObjCount(1);
				aSm.setObjId(1, "1.3.6.1.3.94.1.7");
				aSm.sendGetNextRequest();
				break;
				
			// Requests every SYSTEM_OIDS entry with an empty instance suffix.
			case SYSTEM:
				sendSnmpGet(oidPrefix, SYSTEM_OIDS, aSm, "");
				break;

			case SENSOR:
			case PORT:
			case FRU:
				// Fetches every column of the instance found by the last GetNext.
				sendSnmpGet(oidPrefix, ids, aSm, formatOidIndex());
				break;
				
			// Rebuilds the OID returned in the previous state with component 9 swapped. For
			// example, a reply of 1.3.6.1.3.94.1.7.1.2.5 gives 1.3.6.1.3.94.1.7.1.3.5 and
			// 1.3.6.1.3.94.1.7.1.4.5, and one Get fetches both. Dots go between components only,
			// never after the last one.
			case DEVICE_TYPE_DISCOVERY:
				aSm.setObjCount(2);
				StringBuilder [] sb =
				{ new StringBuilder(120), new StringBuilder(120) } ;
				
				for (int i = 0; i < oidPrefix.length; i++)
				{
					switch (i)
					{
						case 9:
							// Column 3 holds the model code, column 4 its description
							sb[0].append(3);
							sb[1].append(4);
							break;
						
						default:
							sb[0].append(oidPrefix[i]);
							sb[1].append(oidPrefix[i]);
							break;
					}
					
					if (i + 1 < oidPrefix.length)
					{
						sb[0].append('.');
						sb[1].append('.');
					}
				}
				
				aSm.setObjId(1, sb[0].toString());
				aSm.setObjId(2, sb[1].toString());
				aSm.sendGetRequest();
				break;
				
			default:
				return false;
		}
		
		return true;
	}

	/**
	 * Writes the device report in this order: the device's own XML, a SystemArea block with every
	 * non-null field, then SensorList, FruList and PortList. Each list's count attribute is the
	 * map size, while entries follow sortedKeys order and null lookups are skipped.
	 */
	@Override
	boolean accepts(FibreDevice aDevice, char aLevel)
	{
		Integer [] keys;
		BrocadeFru fru;
		BrocadePort port;
		BrocadeSensor sensor;
		
		// As with other devices, write out the XML for this guy.
		ReportFile report = null;
		boolean good = false;

		// The ReportFile is created outside the try, so a failure here propagates. Any exception
		// inside the try is logged, the report is closed as not good, and false is returned.
		report = new ReportFile(aDevice, aLevel);
		try
		{
			report.appendText(aDevice.buildReportXml(aLevel));
			report.setTransferOffset(aDevice.getPreviousState());
			
			report.appendText("<" + SYSTEM_AREA + ">\r\n");
			for (int i = 0; i < fields.length; i++)
				if (fields[i] != null)
					report.appendText(NetUtil.toXml(fields[i]));
			
			report.appendText("</" + SYSTEM_AREA + ">\r\n");
			
			// Now each list of sub-objects, with its count.
			report.appendText("<" + SENSOR_LIST + " count=\"" + subObjects[KIND_SENSOR].size() + "\">\r\n");
			keys = sortedKeys(KIND_SENSOR, true);
			for (int i = 0; i  < keys.length; i++)
			{
				sensor = (BrocadeSensor) subObjects[KIND_SENSOR].get(keys[i]);
				if (sensor != null)
					report.appendText(sensor.toXml());
			}
			
			report.appendText("</" + SENSOR_LIST + ">\r\n");
			report.appendText("<" + FRU_LIST + " count=\"" + subObjects[KIND_FRU].size() + "\">\r\n");
			keys = sortedKeys(KIND_FRU, true);
			for (int i = 0; i  < keys.length; i++)
			{
				fru = (BrocadeFru) subObjects[KIND_FRU].get(keys[i]);
				if (fru != null)
					report.appendText(fru.toXml());
			}
			
			report.appendText("</" + FRU_LIST + ">\r\n");
			report.appendText("<" + PORT_LIST + " count=\"" + subObjects[KIND_PORT].size() + "\">\r\n");
			keys = sortedKeys(KIND_PORT, true);
			for (int i = 0; i  < keys.length; i++)
			{
				port = (BrocadePort) subObjects[KIND_PORT].get(keys[i]);
				if (port != null)
					report.appendText(port.buildXml());
			}
			
			report.appendText("</" + PORT_LIST + ">\r\n");
			report.appendText("</Report>\r\n");
			good = true;
		}
		catch (Exception e)
		{
			LogWriter.addEntry(LOG_BASE + 603,
				"FAILED TO CREATE REPORT [" + report + "]: " + e);
		}
		
		report.closeReport(good);			
		return good;
	}
	
	/**
	 * Maps a model code to a name by the first matching string prefix. Longer prefixes are tested
	 * before the shorter ones they contain, so 55.2.1 gives 7600 rather than FA4-18, and 12 gives
	 * 3900 rather than 1000; new entries must keep that order. An empty code, or one starting with
	 * a digit not listed, such as 8 or 0, returns null.
	 */
	private static String modelFromCodePrefix(String aCode)
	{
		int i;
		
		for (i = 0; i < 1; i++)
		{
			if (aCode.startsWith("71")) return "300";
			if (aCode.startsWith("66")) return "5100";
			if (aCode.startsWith("64")) return "5300";
			if (aCode.startsWith("62")) return "DCX";
			if (aCode.startsWith("58")) return "5000";
			if (aCode.startsWith("55.2")) return "7600";
			if (aCode.startsWith("55")) return "FA4-18";
			if (aCode.startsWith("51")) return "4018";
			if (aCode.startsWith("47")) return "FC4-16IP";
			if (aCode.startsWith("46")) return "7500";
			if (aCode.startsWith("44")) return "4900";
			if (aCode.startsWith("43")) return "4024";
			if (aCode.startsWith("42")) return "48000";
			if (aCode.startsWith("38")) return "7420";
			if (aCode.startsWith("37")) return "4020";
			if (aCode.startsWith("36")) return "FR4-18i";
			if (aCode.startsWith("34")) return "200e";
			if (aCode.startsWith("33")) return "3014";
			if (aCode.startsWith("32")) return "4100";
			if (aCode.startsWith("29")) return "4012";
			if (aCode.startsWith("27")) return "3250";
			if (aCode.startsWith("26")) return "3850";
			if (aCode.startsWith("22")) return "3016";
			if (aCode.startsWith("21")) return "24000";
			if (aCode.startsWith("18")) return "3000";
			if (aCode.startsWith("17")) return "Value Line 3800";
			if (aCode.startsWith("16")) return "3200";
			if (aCode.startsWith("12")) return "3900";
			if (aCode.startsWith("10")) return "12000";
			if (aCode.startsWith("9")) return "3800";
			if (aCode.startsWith("7")) return "2000";
			if (aCode.startsWith("6")) return "2800e";
			if (aCode.startsWith("5")) return "22x0";
			if (aCode.startsWith("4")) return "20x0";
			if (aCode.startsWith("3")) return "2400,2100";
			if (aCode.startsWith("2")) return "2800";
			if (aCode.startsWith("1")) return "1000";
		}
		
		return null;
	}

	/**
	 * Looks the code up in the XML file named by the BrocadeModelFile setting, with
	 * BrocadeModels.xml as the default. Entries are tried in file order and the first hit wins:
	 * match="all" needs an exact code, and any other match value means a prefix test. If the file
	 * does not load, null is returned.
	 */
	private static String modelFromFile(String aCode)
	{
		try
		{
			if (!modelsLoaded)
			{
				XmlTreeReader xtr = new XmlTreeReader(Config.getStringValueOrDefault("BrocadeModelFile", "BrocadeModels.xml"));
				if (!xtr.isLoaded()) return null;
				modelTable = xtr.getRoot().getChildrenByName("Model");
				LogWriter.addEntry(LOG_BASE + 499, "Read " + modelTable.length + " Brocade Models");
				modelsLoaded = true;
			}
			
			for (XmlNode model : modelTable)
			{
				// Logged for every entry examined, under the same code as the load count.
				LogWriter.addEntry(LOG_BASE + 499, "Brocade XML: code: " + 
					model.getAttribute("code") + ", match: " + model.getAttribute("match") +
					", text: " + model.text);
				
				if ("all".equalsIgnoreCase(model.getAttribute("match")))
				{
					if (aCode.equals(model.getAttribute("code")))
						return model.text;
				}
				else
				{
					// Default behaviour is prefix match
					if (aCode.startsWith(model.getAttribute("code")))
						return model.text;
				}
			}
		}
		catch (NullPointerException npe)
		{
			LogWriter.addEntry(LOG_BASE + 599, "Could Not Read Brocade Model File!");
		}
		
		return null;
	}
	
	/**
	 * Tries the file table, then the built-in prefixes, then the literal unknown, so the Model
	 * field always gets a non-null value.
	 */
	private void setModelFromCode(String aCode)
	{
		String model = null;
		
		if ((model = modelFromFile(aCode)) == null)
			if ((model = modelFromCodePrefix(aCode)) == null)
				model = "unknown";
				
		if (Config.hasFlag(64))
			LogWriter.addEntry(LOG_BASE + 404, "Model Code " + aCode + " --> " + model);
		
		fields[FIELD_MODEL].setValue(model);
	}
	
	/**
	 * Builds an instance from a null report file only to lay out its fields; any exception while
	 * building it gives the fallback message. Type 0 gives the data-store layout, type 1 the XML
	 * report layout, and any other value an error paragraph.
	 */
	static String renderHtml(int aType)
	{
		BrocadeSys prototype = null; 
		try { prototype = new BrocadeSys(null); } catch (Exception e) { }
		if (prototype == null)
			return "<p>No BrocadeSys object!</p>\n";
		
		switch (aType)
		{
			default:
				return "<p>Bad Type: " + aType + "</p>\n";
				
			case 0:
				return DataField.layoutHtmlDataStore(prototype.fields,
					prototype.getKey(), "Brocade Sys");
				
			case 1:
				// The two slots beyond the field array hold the SensorList and PortList count
				// entries.
				DataField [] allFields = new DataField[prototype.fields.length + 2];
				int at = 0;
				for (int i = 0; i < prototype.fields.length; i++)
					allFields[at++] = prototype.fields[i]; 
				
				allFields[at++] = new IntField(SENSOR_LIST);
				allFields[at++] = new IntField(PORT_LIST);
				
				return DataField.layoutXmlReport(allFields, null, SYSTEM_AREA, "Report");
		}
	}
	
	/**
	 * Logs this device, then each sub-object of the three kinds in sortedKeys order.
	 */
	@Override
	void onInit()
	{
		LogWriter.addEntry(LOG_BASE + 201, "  " + this.describe() + " Brocade Sys");
		Integer [] iArray;
		FibreSubObject fso;

		for (int i = 0; i < 3; i++)
		{
			iArray = sortedKeys(i, true);
			for (Integer j : iArray)
			{
				fso = getSubObject(i, j);
				LogWriter.addEntry(LOG_BASE + 202, "   " + fso.describe() + " " + fso);
			}
		}								
	}
	
	/**
	 * Puts the state back to the first step, so the next poll finds the device type again and
	 * walks every table again.
	 */
	@Override
	void onClose()
	{
		pollState = PollState.FIND_FC_MIB;
	}
	
	/**
	 * Handles one reply value. The text, decoded with the platform default charset, goes into
	 * target and the parsed OID into oidPrefix, both read by the next handleResponse; fields or
	 * sub-objects are then updated and pollState moves on. Returns CARRY_ON to keep polling,
	 * ALL_DONE once the port walk runs out, and ERROR for an unexpected device-type OID or a state
	 * with no case.
	 */
	@Override
	ScanOutcome processData(String aOid, byte [] aData)
	{
		int j = -1;
		
		target = new String(aData);
		oidPrefix = SnmpOid.parseOid(aOid);
		
		// Discovery OIDs
		switch (pollState)
		{
			case SYSTEM:
				// indexOf returns the matched entry's index, used directly as the fields index, so
				// every entry's index must equal its FIELD_ constant. FIELD_MODEL has no entry here;
				// it is filled from the model code.
				j = OidNode.indexOf(oidPrefix, SYSTEM_OIDS);
				if (j >= 0)
				{
					fields[j].setValue(target);
					// The port count ends the system poll and starts the sensor walk at instance
					// 1.
					if (j == FIELD_PORT_COUNT)
					{
						pollState = PollState.SENSOR_DISCOVERY;
						initIndex(1);
					}
				}
				break;
			
			// When nextIndex rejects the returned OID, the sensor walk is over and the FRU walk
			// starts at instance 1. Otherwise the reply already holds the first column of a new
			// instance, so control falls into SENSOR to store it.
			case SENSOR_DISCOVERY:
				if (!nextIndex(oidPrefix))
				{
					initIndex(1);
					pollState = PollState.FRU_DISCOVERY;
					break;
				}
				else
					pollState = PollState.SENSOR;
				// Falls thru
					
			case SENSOR:
			{
				BrocadeSensor sensor;
				
				// A sensor is created the first time its instance appears and reused on later
				// replies; store returning true means the instance is complete and the next
				// GetNext is due.
				j = instanceIndex[0];
				sensor = (BrocadeSensor) subObjects[KIND_SENSOR].get(new Integer(j));
				if (sensor == null)
				{
					sensor = new BrocadeSensor(j, this);
					addSubObject(KIND_SENSOR, sensor);
				}
				
				if (sensor.store(oidPrefix, target))
					pollState = PollState.SENSOR_DISCOVERY;
				break;
			}
			
			// Ports are the last walk, so running out here ends the whole poll.
			case PORT_DISCOVERY:
				if (!nextIndex(oidPrefix))
				{
					return ScanOutcome.ALL_DONE;
				}
				else
					pollState = PollState.PORT;
				// Falls thru
				
			case PORT:
			{
				BrocadePort port;
				
				// Same pattern as sensors: create on first sight, and return to discovery once
				// storeValue reports the port complete.
				j = instanceIndex[0];
				port = (BrocadePort) subObjects[KIND_PORT].get(new Integer(j));
				if (port == null)
				{
					port = new BrocadePort(j, this);
					addSubObject(KIND_PORT, port);
				}
				
				if (port.storeValue(oidPrefix, target))
					pollState = PollState.PORT_DISCOVERY;
				
				break;
			}
			
			// When the FRU walk runs out, the port walk starts at instance 1.
			case FRU_DISCOVERY:
				if (!nextIndex(oidPrefix))
				{
					initIndex(1);
					pollState = PollState.PORT_DISCOVERY;
					break;
				}
				else
					pollState = PollState.FRU;
				// Fall thru
				
			case FRU:
			{
				BrocadeFru fru;
			
				j = instanceIndex[0];
				fru = (BrocadeFru) subObjects[KIND_FRU].get(new Integer(j));
				if (fru == null)
				{
					fru = new BrocadeFru(j, this);
					addSubObject(KIND_FRU, fru);
				}
				
				if (fru.storeField(oidPrefix, target))
				{
					// All fields set
					pollState = PollState.FRU_DISCOVERY;
				}
				
				break;
			}
			
			// Any reply to the first GetNext moves the poll on; its OID, now in oidPrefix, is the
			// template for the device-type Get.
			case FIND_FC_MIB:
				pollState = PollState.DEVICE_TYPE_DISCOVERY;
				break;
			
			case DEVICE_TYPE_DISCOVERY:
				// A reply outside the row prefix 1.3.6.1.3.94.1.7.1 stops the poll with ERROR.
				if (!aOid.startsWith("1.3.6.1.3.94.1.7.1"))
				{
					LogWriter.addEntry(LOG_BASE + 506, "Unexpected field: " + aOid);
					return ScanOutcome.ERROR;
				}
				
				switch (oidPrefix[9])
				{
					case 3:
						setModelFromCode(target);
						break;
						
					// Column 4 moves the poll to SYSTEM and clears oidPrefix before the system
					// Get. A description other than hardware version is only logged, and the poll
					// goes on.
					case 4:
						pollState = PollState.SYSTEM;
						if (!"hardware version".equalsIgnoreCase(target))
							LogWriter.addEntry(LOG_BASE + 505, "Expected Hardware Version: " + target);
						
						oidPrefix = null;
						break;
						
					default:
						LogWriter.addEntry(LOG_BASE + 506, "Unexpected field: " + aOid);
						break;
				}
				
				break;
				
			default:
				return ScanOutcome.ERROR;
		}
		
		return ScanOutcome.CARRY_ON;
	}
}
