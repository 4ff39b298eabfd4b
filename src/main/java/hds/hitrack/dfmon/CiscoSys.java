/*
 * Polls a switch over SNMP through a state machine and keeps what it finds as stored sub-objects:
 * entity rows in slot 0 and port rows in slot 1. handleResponse sends the request for the current
 * pollState. processData then reads each reply, moves instanceIndex on, creates or updates the
 * matching sub-object and picks the next state. A cycle runs entity discovery, sensors, thresholds
 * (only while fetchAll is set), FRU data and ports, and ends by returning ALL_DONE. onClose resets
 * the state and index for the next cycle; accepts and saveAll walk both slots to write the report
 * and the DataStore records.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

final class CiscoSys extends SnmpDeviceBase {
	final private static int EVENT_BASE = 27000;

	final static int KIND_ENTITY = 0;
	final static int KIND_SENSOR = 1;
	final static int KIND_SENSOR_THRESHOLD = 2;
	final static int KIND_FRU = 3;
	final static int KIND_PORT = 4;

	final static int DETAIL_NONE = 0;
	final static int DETAIL_LOW = 1;
	final static int DETAIL_HIGH = 2;

	private static boolean defaultsLoaded = false;
	/**
	 * Full-scan period in milliseconds; the default 10800000 is three hours. beginPoll replaces it
	 * once from the SNMPFullscanPeriod setting, which is given in seconds.
	 */
	private static long fullScanPeriod = 10800000L;

	private final static int MAX_INDEX = 9;

	final static OidNode ENTITY_MIB_TYPE = new OidNode(OidNode.NODE_1_3_6_1_4_1, 9);

	/**
	 * The three type nodes below all hang off this ChildMap, which itself sits under
	 * ENTITY_MIB_TYPE.
	 */
	final static OidNode SENSOR_MIB_TYPE = new ChildMap(ENTITY_MIB_TYPE, 9);

	final static OidNode SENSOR_TYPE = new OidNode(SENSOR_MIB_TYPE, 91);
	final static OidNode SENSOR_THRESHOLD_TYPE = new OidNode(SENSOR_MIB_TYPE, 117);

	final static OidNode PORT_TYPE = new OidNode(SENSOR_MIB_TYPE, 289);

	/**
	 * Current step of the poll cycle; it is read by both handleResponse and processData, so they
	 * must alternate on the same instance.
	 */
	private CiscoSys.PollState pollState;
	private short[] orderIndex;
	private boolean discoveryEnabled;
	private int pollCounter;
	/**
	 * Entity keys minus one, in the order sortedKeys returns them; they are rebuilt each time
	 * entity discovery ends.
	 */
	private int[] discoveredIndexes;

	/**
	 * Stamps the epoch as the last full scan, then takes a DataStore slot and writes the record
	 * while holding DataStore.lock, so findSpace and writeRecord happen as one step.
	 */
	CiscoSys() {
		super((char) 80);
		this.beginPoll();
		((DateField) this.fields[0]).setDate(new Date(0L));
		synchronized (DataStore.lock) {
			this.address = DataStore.findSpace(this.flags);
			DataStore.writeRecord(this);
		}

	}

	CiscoSys(RandomAccessFile raf) throws IOException {
		super((char) 80);
		this.beginPoll();
		DataField.readAll(this.fields, raf);
	}

	/**
	 * Sets up four fields and two sub-object maps (entities sized 100, ports sized 32) and starts
	 * in full-scan mode. The first call in the process converts the config value, e.g. the default
	 * 10800 s becomes 10800000 ms.
	 */
	protected void beginPoll() {
		this.fields = new DataField[4];
		this.fields[0] = new DateField("Last Full Scan", new Date(0L), NetUtil.slashDateTime);
		this.fields[1] = new IntField("Max. Default Inline Power");
		this.fields[2] = new InputField("Model Type", 20);
		this.fields[3] = new InputField("Serial Number", 20);
		this.subObjects = new HashMap[2];
		this.subObjects[0] = new HashMap(100, 0.75F);
		this.subObjects[1] = new HashMap(32, 0.75F);
		this.discoveryEnabled = true;
		this.fetchAll = true;
		if (!defaultsLoaded) {
			defaultsLoaded = true;
			fullScanPeriod = (long) Config.getIntValueOrDefault("SNMPFullscanPeriod", (int) (fullScanPeriod / 1000L)) * 1000L;
		}

	}

	/**
	 * Report layout is last full scan, a 1-char pad, inline power and a 40-char pad. orderIndex
	 * becomes the identity 0..3, so the fields are emitted in array order; callers must run this
	 * before reading orderIndex.
	 */
	private DataField[] buildReportFields() {
		DataField[] rpt = new DataField[4];
		rpt[0] = this.fields[0];
		rpt[1] = new InputField("pad", 1);
		rpt[2] = this.fields[1];
		rpt[3] = new InputField("pad", 40);
		this.orderIndex = new short[rpt.length];

		for (int i = 0; i < rpt.length; ++i) {
			this.orderIndex[i] = (short) i;
		}

		return rpt;
	}

	/**
	 * On a full scan, the first entity whose field 3 reads "Chassis" supplies the model (its field
	 * 14) and serial (its field 12), and the serial is copied to the device's field 2. With no
	 * such entity, the previous values stay.
	 */
	ReportBuilder buildReport(FibreDevice fd) {
		ReportBuilder rb = super.buildReport(fd);
		if (!this.fetchAll) {
			return rb;
		} else {
			Integer[] indexes = this.sortedKeys(0, true);

			for (int i = 0; i < indexes.length; ++i) {
				EntityMib em = (EntityMib) this.getSubObject(0, indexes[i]);
				if (em.getFieldText(3).equals("Chassis")) {
					this.fields[2].setValue(em.getFieldText(14));
					this.fields[3].setValue(em.getFieldText(12));
					fd.setField(2, this.fields[3].toString());
					break;
				}
			}

			return rb;
		}
	}

	void discardUnscanned() {
		super.discardUnscanned();
		// Pruning of entity children only happens when snmpDiscard is "yes" in any case and the
		// last cycle was a full scan.
		if ("yes".equalsIgnoreCase(this.snmpDiscard)) {
			if (this.fetchAll) {
				Integer[] indexes = this.sortedKeys(0, false);

				for (int i = 0; i < indexes.length; ++i) {
					((EntityMib) this.getSubObject(0, indexes[i])).deleteUnscanned();
				}

			}
		}
	}

	/**
	 * Negative codes return fixed identifiers: -4 and -1 are the vendor name in lower and
	 * capitalised form, -3 the serial and -2 the model. All other codes go to the superclass.
	 */
	String describeField(int i) {
		switch (i) {
			case -4:
				return "cisco";
			case -3:
				return this.fields[3].toString();
			case -2:
				return this.fields[2].toString();
			case -1:
				return "Cisco";
			default:
				return super.describeField(i);
		}
	}

	/**
	 * Returns null for an unknown id. The callers in processData then leave success false, which
	 * sends the walk back to its discovery state.
	 */
	private EntityMib findEntity(int id) {
		EntityMib em = (EntityMib) this.subObjects[0].get(new Integer(id));
		if (em == null && Config.hasFlag(64)) {
			LogWriter.addEntry(27407, "Invalid EntityMib reference: " + id);
		}

		return em;
	}

	Date getLastFullScan() {
		return ((DateField) this.fields[0]).getDate();
	}

	byte getCategory() {
		return 67;
	}

	/**
	 * The first switch picks the column table for the state; the second builds the request.
	 * Discovery states send a get-next to find the next row, value states send a get for every
	 * column at the current index, and the method returns false on every path.
	 */
	boolean handleResponse(Snmpmgr manager) throws PelmeLorException {
		OidNode[] prefixes = null;
		if (Config.hasFlag(64)) {
			LogWriter.addEntry(27408, "performPoll state: " + this.pollState);
		}

		switch (this.pollState) {
			case ENTITY_MIB_DISCOVERY:
			case ENTITY_MIB:
				prefixes = EntityMib.SENSOR_TABLE;
				break;
			case SENSOR_DISCOVERY:
			case SENSOR:
				prefixes = CiscoMdsSensor.THRESHOLD_TABLE;
				break;
			case SENSOR_THRESHOLD_DISCOVERY:
			case SENSOR_THRESHOLD:
				prefixes = CiscoSensorThreshold.TYPES;
				break;
			case PORT_DISCOVERY:
			case PORT:
				prefixes = CiscoPortRecord.fieldDefinitions;
				break;
			default:
				break;
		}

		switch (this.pollState) {
			case SENSOR_DISCOVERY:
			case SENSOR_THRESHOLD_DISCOVERY:
				// When discoveryEnabled is false, this case falls through to the plain get-next
				// below. Example: with discoveredIndexes {4, 9, 21} and current index 6, next is
				// 9, so get-next from prefix.9 lands on entity row 10 or later.
				if (this.discoveryEnabled) {
					// Look up the first known entity index past the current one; past the last
					// one the get-next starts at the current index and leaves the table.
					int currIdx = this.instanceIndex[0];
					int next = currIdx;

					for (int i = 0; i < this.discoveredIndexes.length; ++i) {
						if (this.discoveredIndexes[i] >= currIdx) {
							next = this.discoveredIndexes[i];
							break;
						}
					}

					manager.setObjCount(1);
					manager.setObjId(1, prefixes[0].toOid() + "." + next);
					if (Config.hasFlag(64)) {
						LogWriter.addEntry(27409, "Restricted Discovery: " + manager.getObjId(1));
					}

					manager.sendGetNextRequest();
					return false;
				}
			case ENTITY_MIB_DISCOVERY:
			case PORT_DISCOVERY:
				manager.setObjCount(1);
				manager.setObjId(1, prefixes[0].toOid() + this.formatOidIndex());
				if (Config.hasFlag(1088)) {
					LogWriter.addEntry(27409, "Discovery: " + manager.getObjId(1));
				}

				manager.sendGetNextRequest();
				break;
			case ENTITY_MIB:
			case SENSOR:
			case SENSOR_THRESHOLD:
			case PORT:
				// Asks for all columns of the row identified by the current instance index in one
				// get.
				this.sendSnmpGet(this.oidPrefix, prefixes, manager, this.formatOidIndex());
				break;
			case FRU_START:
				manager.setObjCount(1);
				manager.setObjId(1, CiscoMdsFru.FRU_POWER_OID.toOid());
				manager.sendGetNextRequest();
				break;
			case FRU:
				manager.setObjCount(1);
				// communityString holds the OID string of the previous reply (set in processData),
				// so each FRU request continues the walk from the last OID seen.
				manager.setObjId(1, this.communityString);
				manager.sendGetNextRequest();
				break;
			default:
				LogWriter.addEntry(27610, "(performPoll) Unhandled State: " + this.pollState);
		}

		return false;
	}

	byte[] buildReportData() {
		// Java evaluates arguments left to right, so buildReportFields runs and sets orderIndex
		// before this.orderIndex is read.
		return DataField.buildRecord("CSYA", this.buildReportFields(), this.orderIndex);
	}

	/**
	 * Report order is the device record, the transfer offset, this record, then for each entity
	 * its bytes, FRU data, sensor and thresholds, then every port record. Any exception logs the
	 * failure, and closeReport runs in both cases with the outcome.
	 */
	boolean accepts(FibreDevice fd, char sequence) {
		boolean success = true;
		ReportFile rpt = new ReportFile(fd, sequence);

		try {
			rpt.appendBytes(fd.buildRecord(sequence));
			rpt.setTransferOffset(fd.getPreviousState());
			rpt.appendBytes(this.buildReportData());
			Integer[] indexes = this.sortedKeys(0, true);

			int index;
			for (index = 0; index < indexes.length; ++index) {
				EntityMib em = (EntityMib) this.subObjects[0].get(indexes[index]);
				if (em != null) {
					rpt.appendBytes(em.getBytes2());
					CiscoMdsFru fru = em.getDataEntity(false);
					CiscoMdsSensor sensor = em.getSensorEntity(false);
					if (fru != null) {
						rpt.appendBytes(fru.getBytes2());
					}

					if (sensor != null) {
						rpt.appendBytes(sensor.getBytes2());
						Collection threshold = sensor.getThresholds();
						if (threshold != null) {
							Iterator j = threshold.iterator();

							while (j.hasNext()) {
								CiscoSensorThreshold t = (CiscoSensorThreshold) j.next();
								rpt.appendBytes(t.getBytes2());
							}
						}
					}
				}
			}

			indexes = this.sortedKeys(1, true);

			for (index = 0; index < indexes.length; ++index) {
				CiscoPortRecord cpr = (CiscoPortRecord) this.subObjects[1].get(indexes[index]);
				if (cpr != null) {
					rpt.appendBytes(cpr.getBytes2());
				}
			}
		} catch (Exception e) {
			LogWriter.addEntry(27602, "FAILED TO WRITE REPORT [" + rpt + "]: " + e);
			success = false;
		}

		rpt.closeReport(success);
		return success;
	}

	/**
	 * Entities save themselves through their own saveAll; records in other slots are written
	 * directly, skipping nulls. allocate runs only after everything is written.
	 */
	public void saveAll() {
		DataStore.writeRecord(this);

		for (int i = 0; i < this.subObjects.length; ++i) {
			Integer[] indexes = this.sortedKeys(i, false);

			for (int j = 0; j < indexes.length; ++j) {
				switch (i) {
					case 0:
						((EntityMib) this.subObjects[i].get(indexes[j])).saveAll();
						break;
					default:
						FibreSubObject m = (FibreSubObject) this.subObjects[i].get(indexes[j]);
						if (m != null) {
							DataStore.writeRecord(m);
						}
				}
			}
		}

		this.allocate();
	}

	/**
	 * Builds a throwaway instance only to lay out its fields: type 0 shows the DataStore layout,
	 * type 1 the "CSYA" report layout, and any other type gives an error paragraph.
	 */
	static String getReport(int type) {
		CiscoSys cisco = null;

		try {
			cisco = new CiscoSys((RandomAccessFile) null);
		} catch (Exception e) {
			;
		}

		if (cisco == null) {
			return "<p>No CiscoSys object!</p>\n";
		} else {
			switch (type) {
				case 0:
					return DataField.layoutHtmlDataStore(cisco.fields, cisco.getKey(), "Cisco Sys");
				case 1:
					return DataField.layoutHtmlReport(cisco.buildReportFields(), cisco.orderIndex, "CSYA", "Cisco Sys");
				default:
					StringBuffer sb = new StringBuffer();
					sb.append("<p>Bad Type: ").append(type).append("</p>\n");
					return sb.toString();
			}
		}
	}

	void onInit() {
		LogWriter.addEntry(27201, "  " + this.describe() + " Cisco Sys");

		// Logs both slots in sorted order; only entities (slot 0) also print their status.
		for (int i = 0; i < 2; ++i) {
			Integer[] indexes = this.sortedKeys(i, true);

			for (Integer index : indexes) {
				FibreSubObject m = this.getSubObject(i, index);
				LogWriter.addEntry(27202, "   " + m.describe() + " " + m);
				if (i == 0) {
					((EntityMib) m).printStatus();
				}
			}
		}

	}

	void onClose() {
		this.pollCounter = 0;
		Date d = new Date();
		// The countdown computed here only reaches the partial-scan log line, since fetchAll is
		// overridden just below.
		long lastFullScan = d.getTime() - this.fields[0].getMaxLength();
		int minutesTillNextFullscan = (int) (fullScanPeriod - lastFullScan) / 60000;
		// More than a day (86400000 ms) forces the countdown to -1, meaning a full scan is due.
		if (lastFullScan > 86400000L) {
			minutesTillNextFullscan = -1;
		}

		this.fetchAll = minutesTillNextFullscan <= 0;
		// A full scan is always performed.
		this.fetchAll = true;
		// A full scan stamps now as the last full scan and turns restricted discovery back on. A
		// partial scan instead marks every entity dirty.
		if (this.fetchAll) {
			((DateField) this.fields[0]).setDate(d);
			LogWriter.addEntry(27105, "Perform Full Scan");
			this.discoveryEnabled = true;
		} else {
			LogWriter.addEntry(27106, "Perform Partial Scan; Next Full Scan Due in " + minutesTillNextFullscan + " minutes");
			Integer[] indexes = this.sortedKeys(0, false);

			for (int i = 0; i < indexes.length; ++i) {
				((EntityMib) this.subObjects[0].get(indexes[i])).markDirty();
			}
		}

		// Resets to a one-part index at entity discovery, so the next handleResponse starts the
		// walk from the beginning.
		this.initIndex(1);
		this.pollState = CiscoSys.PollState.ENTITY_MIB_DISCOVERY;
	}

	/**
	 * Takes the OID string (named communityString) and the value bytes of one reply. Discovery
	 * states that find another row fall through into their value state, so the same reply is
	 * stored without a further request.
	 */
	ScanOutcome processData(String communityString, byte[] dataIn) {
		int index = 0;
		boolean success = false;
		Object em = null;
		this.communityString = communityString;
		this.oidPrefix = SnmpOid.parseOid(communityString);
		this.target = new String(dataIn);
		switch (this.pollState) {
			case ENTITY_MIB_DISCOVERY:
				if (this.nextIndex(this.oidPrefix)) {
					this.pollState = CiscoSys.PollState.ENTITY_MIB;
				} else {
					this.initIndex(1);
					this.pollState = CiscoSys.PollState.SENSOR_DISCOVERY;
					Integer[] indexes = this.sortedKeys(0, true);
					// Keys are stored one lower so that a get-next from a stored value returns
					// that entity's own row first.
					this.discoveredIndexes = new int[indexes.length];

					for (int i = 0; i < indexes.length; ++i) {
						this.discoveredIndexes[i] = indexes[i] - 1;
					}
					break;
				}
			// The first column of a new index creates its EntityMib. A false result from
			// setColumnValue means the row is done, so the next request is a discovery get-next.
			case ENTITY_MIB:
				index = this.instanceIndex[0];
				em = (EntityMib) this.subObjects[0].get(new Integer(index));
				if (em == null) {
					em = new EntityMib(index, this);
					this.addSubObject(0, (FibreSubObject) em);
				}

				if (!((EntityMib) em).setColumnValue(this.oidPrefix, this.target, this.instanceIndex)) {
					this.pollState = CiscoSys.PollState.ENTITY_MIB_DISCOVERY;
				}
				break;
			case SENSOR_DISCOVERY:
				if (!this.nextIndex(this.oidPrefix)) {
					// Partial scans skip the threshold walk and go straight to the FRU data.
					// Threshold discovery starts with initIndex(2), whereas the other walks use
					// initIndex(1).
					if (!this.fetchAll) {
						this.initIndex(1);
						this.pollState = CiscoSys.PollState.FRU_START;
					} else {
						this.initIndex(2);
						this.pollState = CiscoSys.PollState.SENSOR_THRESHOLD_DISCOVERY;
					}
					break;
				} else {
					this.pollState = CiscoSys.PollState.SENSOR;
				}
			case SENSOR:
				// Rows whose entity was never discovered leave success false and return to
				// discovery, so they are skipped.
				if ((em = this.findEntity(this.instanceIndex[0])) != null) {
					success = ((EntityMib) em).processSensor(this.oidPrefix, this.target, this.instanceIndex);
				}

				if (!success) {
					this.pollState = CiscoSys.PollState.SENSOR_DISCOVERY;
				}
				break;
			case SENSOR_THRESHOLD_DISCOVERY:
				if (!this.nextIndex(this.oidPrefix)) {
					this.initIndex(1);
					this.pollState = CiscoSys.PollState.FRU_START;
					break;
				} else {
					this.pollState = CiscoSys.PollState.SENSOR_THRESHOLD;
				}
			case SENSOR_THRESHOLD:
				if ((em = this.findEntity(this.instanceIndex[0])) != null) {
					success = ((EntityMib) em).processSensorRow(this.oidPrefix, this.target, this.instanceIndex);
				}

				if (!success) {
					this.pollState = CiscoSys.PollState.SENSOR_THRESHOLD_DISCOVERY;
				}
				break;
			case PORT_DISCOVERY:
				// This is the only place the cycle reports ALL_DONE.
				if (!this.nextIndex(this.oidPrefix)) {
					return ScanOutcome.ALL_DONE;
				}

				this.pollState = CiscoSys.PollState.PORT;
			case PORT:
				index = this.instanceIndex[0];
				CiscoPortRecord cpr = (CiscoPortRecord) this.subObjects[1].get(new Integer(index));
				if (cpr == null) {
					cpr = new CiscoPortRecord(index, this);
					this.addSubObject(1, cpr);
				}

				if (!cpr.handleFieldValue(this.oidPrefix, this.target, this.instanceIndex)) {
					this.pollState = CiscoSys.PollState.PORT_DISCOVERY;
				}
				break;
			case FRU_START:
				this.pollState = CiscoSys.PollState.FRU;
			case FRU:
				// An OID outside CiscoMdsFru.ROOT_OID ends the FRU walk and starts port discovery.
				if (!CiscoMdsFru.ROOT_OID.isUnder(this.oidPrefix)) {
					this.initIndex(1);
					this.pollState = CiscoSys.PollState.PORT_DISCOVERY;
					break;
				} else {
					this.nextIndex(this.oidPrefix);
					index = this.instanceIndex[0];
					// Index 0 rows are device-wide values: they map through FAN_MAPPINGS to this
					// device's own fields. success is set true even when nothing maps, so an
					// unmapped value does not end the walk.
					if (index == 0) {
						index = OidNode.indexOf(this.oidPrefix, CiscoMdsFru.FAN_MAPPINGS, this.instanceIndex);
						if (index >= 0) {
							this.fields[index].setValue(this.target);
						}

						success = true;
					} else if ((em = this.findEntity(index)) != null) {
						success = ((EntityMib) em).processDataEntity(this.oidPrefix, this.target, this.instanceIndex);
					}

					if (!success) {
						this.initIndex(1);
						this.pollState = CiscoSys.PollState.PORT_DISCOVERY;
					}
					break;
				}
			default:
				LogWriter.addEntry(27601, "Invalid PollState: " + this.pollState);
		}

		return ScanOutcome.CARRY_ON;
	}

	/**
	 * toString returns the label, so log lines show names such as "sensorDiscovery"; the explicit
	 * ordinals follow declaration order.
	 */
	private static enum PollState {
		ENTITY_MIB_DISCOVERY("entityMibDiscovery", 0),
		ENTITY_MIB("entityMib", 1),
		SENSOR_DISCOVERY("sensorDiscovery", 2),
		SENSOR("sensor", 3),
		SENSOR_THRESHOLD_DISCOVERY("sensorThresholdDiscovery", 4),
		SENSOR_THRESHOLD("sensorThreshold", 5),
		FRU_START("fruStart", 6),
		FRU("fru", 7),
		PORT_DISCOVERY("portDiscovery", 8),
		PORT("port", 9),
		COMPLETE("complete", 10);

		private final String label;
		private final int ordinal;

		private PollState(String label, int ordinal) {
			this.ordinal = ordinal;
			this.label = label;
		}

		public int ordinalDifference(CiscoSys.PollState other) {
			return this.ordinal - other.ordinal;
		}

		public String getLabel() {
			return this.label;
		}

		public int getOrdinal() {
			return this.ordinal;
		}

		public String toString() {
			return this.label;
		}
	}
}
