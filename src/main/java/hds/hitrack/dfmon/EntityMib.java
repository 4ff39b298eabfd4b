/*
 * Holds one Entity MIB row for a CiscoSys parent as a DataStore record of 16 fields, plus an
 * optional FRU object (CiscoMdsFru) and an optional sensor object (CiscoMdsSensor). SNMP responses
 * reach the row through setColumnValue, which maps OIDs to columns via SENSOR_TABLE, or are passed
 * to the children by processDataEntity, processSensor and processSensorRow. One constructor
 * allocates and writes a new record; the other reads one from a stream, after which onAdded
 * reconnects it to its parent. deleteUnscanned drops children that were not refreshed, saveAll
 * persists the row and its children, and getBytes2 produces the report form with an extra pad
 * column.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Entity MIB Data */
final class EntityMib extends FibreSubObject
{
  /**
   * Error codes are offsets from this base: 90103 for unscanned deletions, 90401 for unknown OIDs,
   * 90602 for a missing sensor.
   */
  private static final int ENTITY_ERROR_BASE = 90000;

  // Column selectors
  static final int PARENT_ADDRESS_COLUMN = 0;
  /**
   * These are indexes into fields, 0–15. Index 16 exists only in the 17-slot array from
   * getColumnsWithPad, where it holds the pad.
   */
  static final int PARENT_NUMBER_COLUMN = 1;
  static final int INDEX_COLUMN = 2;
  static final int CLASS_COLUMN = 3;// MIB Columns
  static final int IS_FRU_COLUMN = 4;
  static final int STATUS_COLUMN = 5;
  static final int RELATIVE_POSITION_COLUMN = 6;
  static final int DESCRIPTION_COLUMN = 7;
  static final int NAME_COLUMN = 8;
  static final int HARDWARE_REVISION_COLUMN = 9;
  static final int FIRMWARE_REVISION_COLUMN = 10;
  static final int SOFTWARE_REVISION_COLUMN = 11;
  static final int SERIAL_NUMBER_COLUMN = 12;// String
  static final int MANUFACTURER_COLUMN = 13;
  static final int MODEL_NAME_COLUMN = 14;
  static final int ASSET_ID_COLUMN = 15;
  static final int PAD_COLUMN_ONE = 16;
  static final int PAD_COLUMN_TWO = 16;
  static final int PAD_COLUMN_THREE = 17;

  /**
   * Record tag used for the report bytes and for the report layout HTML.
   */
  private static final String CEMA_TAG = "CEMA";
  static final String CHASSIS_LABEL = "Chassis";


  /**
   * Report column order: 16 entries that omit the parent address and place the pad after the
   * status.
   */
  private static final short[] COLUMN_ORDER = {
    INDEX_COLUMN, PARENT_NUMBER_COLUMN, RELATIVE_POSITION_COLUMN, CLASS_COLUMN,
    IS_FRU_COLUMN, STATUS_COLUMN, PAD_COLUMN_ONE, DESCRIPTION_COLUMN,
    NAME_COLUMN, HARDWARE_REVISION_COLUMN, FIRMWARE_REVISION_COLUMN,
    SOFTWARE_REVISION_COLUMN, SERIAL_NUMBER_COLUMN, MANUFACTURER_COLUMN,
    MODEL_NAME_COLUMN, ASSET_ID_COLUMN
  };

  /**
   * Listed so that each position matches the numeric value, e.g. position 3 is "Chassis".
   */
  private static final String[] CLASS_NAMES = {
    null, "Other", "Unknown", "Chassis", "Backplane", "Container", "Power Supply",
    "Fan", "Sensor", "Module", "Port", "Stack",
  };

  private static final String[] YES_NO_NAMES = { null, "no", "yes" };

  private static final String[] STATUS_NAMES = {
    null, "Other", "Supported", "Unsupported", "Incompatible"
  };

  /**
   * Parallel to STATUS_NAMES and passed with it to the status EnumField; position 3
   * ("Unsupported") pairs with 3.
   */
  static final int[] STATUS_BITS = {
    2, 2, 1, 3, 3
  };


  /** dummy grouping OID for Sensor objects */
  static final OidNode ROOT_OID =
    new OidNode(OidNode.NODE_1_3_6_1_2_1, 47);

  // dummy OIDs for specific objects

  static final OidNode CHASSIS_OID =
    new ChildMap(ROOT_OID, 1);

  /**
   * OID chain: chassis, container, module and port each append sub-identifier 1 to the node above.
   */
  static final OidNode CONTAINER_OID =
    new ChildMap(CHASSIS_OID, 1);

  static final OidNode MODULE_OID
    = new OidNode(CONTAINER_OID, 1);

  static final OidNode PORT_OID
    = new ChildMap(MODULE_OID, 1);

  /**
   * Searched by setColumnValue through OidNode.indexOf. Thirteen entries pair a sub-identifier
   * under PORT_OID with a column. The last entry maps a node under the FRU module-change-time OID
   * to STATUS_COLUMN and ends a row.
   */
  static final OidNode[] SENSOR_TABLE = {
    // These are child objects of PORT_OID
    new OidEntry(PORT_OID, 2, DESCRIPTION_COLUMN, 2),
    new OidEntry(PORT_OID, 4, PARENT_NUMBER_COLUMN, 2),
    new OidEntry(PORT_OID, 5, CLASS_COLUMN, 2),
    new OidEntry(PORT_OID, 6, RELATIVE_POSITION_COLUMN, 2),
    new OidEntry(PORT_OID, 7, NAME_COLUMN, 2),
    new OidEntry(PORT_OID, 8, HARDWARE_REVISION_COLUMN, 2),
    new OidEntry(PORT_OID, 9, FIRMWARE_REVISION_COLUMN, 2),
    new OidEntry(PORT_OID, 10, SOFTWARE_REVISION_COLUMN, 2),
    new OidEntry(PORT_OID, 11, SERIAL_NUMBER_COLUMN, 2),
    new OidEntry(PORT_OID, 12, MANUFACTURER_COLUMN, 2),
    new OidEntry(PORT_OID, 13, MODEL_NAME_COLUMN, 2),
    new OidEntry(PORT_OID, 15, ASSET_ID_COLUMN, 2), // Not 14 !?!?
    new OidEntry(PORT_OID, 16, IS_FRU_COLUMN, 2),
    new OidEntry(CiscoMdsFru.MODULE_CHANGE_TIME_OID, 1, STATUS_COLUMN),
    };

  /**
   * Null until created by getSensorEntity(true), processSensor or setSensorEntity; reset and
   * clearSensorEntity set it back to null.
   */
  private CiscoMdsSensor sensorEntity;
  private CiscoMdsFru dataEntity;


  /**
   * Holding DataStore.lock keeps space allocation, field setup and the first write together.
   * Column 0 stores the parent's address so onAdded can find the parent again after a reload.
   */
  EntityMib(int index, CiscoSys parent) {
    super('R');
    this.parent = parent;
    synchronized(DataStore.lock) {
      address = DataStore.findSpace(flags);
      initColumns();
      ((LongField)fields[PARENT_ADDRESS_COLUMN]).setValue(this.parent.getAddress());
      ((IntField)fields[INDEX_COLUMN]).setValue(index);
      DataStore.writeRecord(this);
      }
    reset();
    }


  /** Constructor for reading Database */
  EntityMib(RandomAccessFile stream)
  throws IOException
    {
    // Fields are read from the stream in array order; parent stays unset until onAdded runs.
    super('R');
    initColumns();
    DataField.readAll(fields, stream);
    reset();
    }


  /**
   * Drops both child links and derives the display name and number from the index column, so an
   * index of 22 gives number 22. slot is 0.
   */
  private void reset() {
    sensorEntity = null;
    dataEntity = null;
    name = new StringBuffer().append("Entity [").append(getFieldValue(INDEX_COLUMN))
      .append(']').toString();
    number = new Integer(getFieldInt(INDEX_COLUMN));
    slot = 0;
    }


  private void initColumns() {
    // All 16 indexes 0–15 are filled; no pad is stored.
    fields = new DataField[16];
    
    // Range of non-calculated fields stored in DB
    fields[PARENT_ADDRESS_COLUMN]
      = new LongField("Parent DataStore Address");

    fields[PARENT_NUMBER_COLUMN]
      = new IntField("Parent Number");

    fields[INDEX_COLUMN]
      = new IntField("Index");

    fields[CLASS_COLUMN]
      = new EnumField("Class", CLASS_NAMES);

    fields[IS_FRU_COLUMN]
      = new EnumField("Is FRU", YES_NO_NAMES);

    fields[STATUS_COLUMN]
      = new EnumField("Status", STATUS_NAMES, STATUS_BITS);

    fields[RELATIVE_POSITION_COLUMN]
      = new IntField("Relative Position");

    fields[DESCRIPTION_COLUMN] 
      = new InputField("Description", 40);

    fields[NAME_COLUMN] 
      = new InputField("Name", 40);

    fields[HARDWARE_REVISION_COLUMN] 
      = new InputField("Hardware Revision", 40);

    fields[FIRMWARE_REVISION_COLUMN] 
      = new InputField("Firmware Revision", 40);

    fields[SOFTWARE_REVISION_COLUMN] 
      = new InputField("Software Revision", 40);

    fields[SERIAL_NUMBER_COLUMN] 
      = new InputField("Serial Number", 40);

    fields[MANUFACTURER_COLUMN] 
      = new InputField("Manufacturer", 40);

    fields[MODEL_NAME_COLUMN] 
      = new InputField("Model Name", 40);

    fields[ASSET_ID_COLUMN] 
      = new InputField("Asset Id.", 40);
    }


  /** Get fields for output */
  private DataField[] getColumnsWithPad() {
    // Copies the 16 stored fields and puts a 61-wide pad at index 16, because COLUMN_ORDER refers
    // to index 16.
    DataField[] array = new DataField[17];
    for ( int i=0; i<16; i++ ) array[i] = fields[i];
    array[PAD_COLUMN_ONE] = new InputField("pad", 61);
    return array;
    }


  /** Overridden to write sensors */
  void writeTo(ReportBuilder rb) {
    // The entity's own row comes first, followed by the sensor's rows.
    super.writeTo(rb);
    if ( sensorEntity != null ) {
      sensorEntity.writeTo(rb);
      }
    }


  /**
   * Children are deleted before this record.
   */
  void delete() {
    if ( dataEntity != null )
     dataEntity.delete();

    if ( sensorEntity != null )
      sensorEntity.delete();

    super.delete();
    }


  /** Drop the reference to the data entity */
  void clearDataEntity() { dataEntity = null; }

  /** Drop the reference to the sensor */
  void clearSensorEntity() { sensorEntity = null; }


  /**
   * A child whose consumeModified returns false was not refreshed since the last call; it is
   * deleted and logged as 90103. A refreshed sensor instead prunes its own unscanned entries. This
   * record is rewritten only when a child was removed.
   */
  void deleteUnscanned() {
    boolean modified = false;
    if ( dataEntity != null
     && dataEntity.consumeModified() == false ) {
      LogWriter.addEntry(ENTITY_ERROR_BASE + 103, "Delete " + dataEntity + ": Not Scanned");
      dataEntity.delete();
      modified = true;
      }

    if ( sensorEntity != null ) {
      if ( sensorEntity.consumeModified() == false ) {
        LogWriter.addEntry(ENTITY_ERROR_BASE + 103, "Delete " + sensorEntity + ": Not Scanned");
        sensorEntity.delete();
        modified = true;
        }
      else {
        sensorEntity.removeUnscanned();
        }
      }
    if ( modified ) DataStore.writeRecord(this);
    }


  /** Get or possibly create the Data Entity associated with this entity */
  CiscoMdsFru getDataEntity(boolean create) {
    // With create false this never creates anything and may return null.
    if ( create == false ) return dataEntity;

    if ( dataEntity != null ) return dataEntity;
    // The new FRU takes this entity's index and this entity as its parent.
    dataEntity = new CiscoMdsFru(getFieldInt(INDEX_COLUMN), this);
    return dataEntity;
    }


  /** Get or possibly create the Sensor associated with this entity */
  CiscoMdsSensor getSensorEntity(boolean create) {
    if ( create == false ) return sensorEntity;

    if ( sensorEntity != null ) return sensorEntity;
    sensorEntity = new CiscoMdsSensor(getFieldInt(INDEX_COLUMN), this);
    return sensorEntity;
    }


  /** Overridden to set parent */
  void onAdded() {
    // Looks up the parent by the address held in column 0, then registers this entity at slot,
    // which reset set to 0.
    parent = (CiscoSys)DataStore.getSpecific(fields[PARENT_ADDRESS_COLUMN].getMaxLength());
    parent.addSubObject(slot, this);
    }


  /** Eliminate the difference in field counts between DB and report */
  byte[] getBytes2() {
    return DataField.buildRecord(CEMA_TAG, getColumnsWithPad(), COLUMN_ORDER);
    }


  void saveAll() {
    // Writes this record first, then the sensor's thresholds, then the FRU record.
    DataStore.writeRecord(this);

    if ( sensorEntity != null ) {
      sensorEntity.saveThresholds();
      }

    if ( dataEntity != null ) {
      DataStore.writeRecord(dataEntity);
      }
    }


  void setDataEntity(CiscoMdsFru obj) { dataEntity = obj; }


  void setSensorEntity(CiscoMdsSensor obj) { sensorEntity = obj; }


  /** Mark the record as modified */
  void markDirty() { modified = true; }


  /** Display DB fields */
  static String getReportHtml(int type) {
    // Builds a throwaway instance only to lay out field descriptions. Type 0 gives the DataStore
    // layout, type 1 gives the report layout, and any other value yields a "Bad Type" paragraph.
    // If construction throws, a "No EntityMib object" paragraph is returned instead.
    EntityMib obj = null;
    try {
      obj = new EntityMib(null);
      }
    catch(Exception ex) {}

    if ( obj == null ) return "<p>No EntityMib object!</p>\n";

    switch ( type ) {
      case 0:
        return DataField.layoutHtmlDataStore(obj.fields, obj.getKey(), "Entity MIB");

      case 1:
        return DataField.layoutHtmlReport(obj.fields, COLUMN_ORDER,
          CEMA_TAG, "Entity MIB");

      default:
        return new StringBuffer()
          .append("<p>Bad Type: ").append(type).append("</p>\n")
          .toString();
      }
    }


  /** Log status of this item and any children */
  void printStatus() {
    // Logs the FRU description under code 202, then the sensor tree.
    if ( dataEntity != null )
      LogWriter.addEntry(202, "      "
        + dataEntity.describe() + " " + dataEntity);

    if ( sensorEntity != null )
      sensorEntity.logSensorTree();
    }


  /** Set data field from an OID response */
  boolean setColumnValue(int[] oid, String val, int[] prefixOid) {
    // An unknown OID returns false; it is logged as 90401 only when configuration flag 64 is set.
    int idx = OidNode.indexOf(oid, SENSOR_TABLE, prefixOid);
    if ( idx < 0 ) {
      if ( Config.hasFlag(64) )
        LogWriter.addEntry(ENTITY_ERROR_BASE + 401, "Invalid Object: "
          + SnmpOid.formatOid(oid));
      return false;
      }
    fields[idx].setValue(val);
    modified = true;
    // Returns true unless the column set is the one named by the last SENSOR_TABLE entry.
    return idx != SENSOR_TABLE[SENSOR_TABLE.length-1].getIndex();
    }


  /**
   * Handle a request for a Data Entity/FRU object
   */
  boolean processDataEntity(int[] oid, String val, int[] prefixOid) {
    // The FRU object is created on the first FRU response, with this entity as its parent.
    if ( dataEntity == null )
      dataEntity = new CiscoMdsFru((int)fields[INDEX_COLUMN].getMaxLength(), this);
    return dataEntity.applyCode(oid, val, prefixOid);
    }


  /** Handle a request for a Sensor object */
  boolean processSensor(int[] oid, String val, int[] prefixOid) {
    // The sensor is likewise created on the first sensor response.
    if ( sensorEntity == null )
      sensorEntity = new CiscoMdsSensor((int)fields[INDEX_COLUMN].getMaxLength(), this);
    return sensorEntity.setField(oid, val, prefixOid);
    }


  /**
   * Handle a request for a Sensor Threshold object
   */
  boolean processSensorRow(int[] oid, String val, int[] prefixOid) {
    // Threshold rows never create a sensor; with no sensor the row is logged as 90602 and true is
    // returned.
    if ( sensorEntity != null )
      return sensorEntity.setThresholdField(oid, val, prefixOid);
    else {
      LogWriter.addEntry(ENTITY_ERROR_BASE + 602,
        "NO SENSOR OBJECT: " + SnmpOid.formatOid(oid));
      return true;
      }
    }


  /** Return String representation - used for logging */
  public String toString() {
    // Built from the index and description fields for log lines.
    return new StringBuffer()
      .append("EntityMib[")
      .append(fields[INDEX_COLUMN])
      .append("] = ")
      .append(fields[DESCRIPTION_COLUMN])
      .toString();
    }

  } // End EntityMib
