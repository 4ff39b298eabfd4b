/*
 * Keeps one Cisco MDS FRU record: twenty DataFields for power, module and fan values, stored in
 * the DataStore and tied to a parent EntityMib by that parent's address. A new record is built
 * from a slot index and a parent and is written at once. A stored record is read back field by
 * field and linked to its parent later through onAdded. SNMP values arrive through applyCode,
 * which finds the target field through POWER_MAPPINGS and sets modified; consumeModified reads
 * that flag and clears it. For reports, buildFieldTable adds two values taken from the parent
 * chain, and getBytes2 encodes that table as a CFRA record.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class CiscoMdsFru extends FibreSubObject
{
  /**
   * Log entry codes are offsets from this base, so 620 and 621 below log as 27620 and 27621.
   */
  private static final int MIB_CODE_BASE = 27000;

  /**
   * Indices 0 to 19 address the stored fields array. 21 and 22 are filled only in the larger table
   * that buildFieldTable returns.
   */
  static final int IDX_REDUNDANCY_MODE = 0;
  static final int IDX_FRU_ADMIN_STATUS = 1;
  static final int IDX_FRU_OPER_STATUS = 2;
  static final int IDX_FRU_CURRENT = 3;

  static final int IDX_FAN_TRAY_STATUS = 4;

  static final int IDX_TOTAL_AVAILABLE_CURRENT = 5;
  static final int IDX_TOTAL_DRAWN_CURRENT = 6;
  static final int IDX_FRU_TOTAL_INLINE_CURRENT = 7;
  static final int IDX_FRU_DRAWN_INLINE_CURRENT = 8;
  static final int IDX_TOTAL_SYSTEM_CURRENT = 9;
  static final int IDX_DRAWN_SYSTEM_CURRENT = 10;
  static final int IDX_INDEX = 11;

  static final int IDX_MODULE_ADMIN_STATUS = 12;
  static final int IDX_MODULE_OPER_STATUS = 13;
  static final int IDX_MODULE_RESET_REASON = 14;
  static final int IDX_MODULE_STATUS_CHANGE_TIME = 15;
  static final int IDX_MODULE_CLEAR_CONFIG_TIME = 16;
  static final int IDX_RESET_DESCRIPTION = 17;

  static final int IDX_PARENT_ADDRESS = 18;

  static final int IDX_POWER_UNITS = 19;
  static final int IDX_SPARE_20 = 20;
  static final int IDX_PHYSICAL_STATUS = 21;
  static final int IDX_MAX_DEFAULT_INLINE_POWER = 22;
  static final int IDX_SPARE_23 = 23;
  /**
   * Sizes the stored array and bounds getFieldText and getFieldInt, so only indices 0 to 19 are
   * readable through them.
   */
  static final int FIELD_COUNT = 20;

  /**
   * initFieldTable passes the literals 30 and 40, not these constants, so editing a constant alone
   * does not resize either InputField.
   */
  static final int POWER_UNITS_LENGTH = 30;

  static final int RESET_DESCRIPTION_LENGTH = 40;

  /**
   * The same order is handed with the built table to both buildRecord and layoutHtmlReport. It has
   * 19 entries and leaves out the two module times, the parent address and both spares.
   */
  private static final short[] ENCODING_CODES = {
    IDX_INDEX, IDX_REDUNDANCY_MODE, IDX_POWER_UNITS, IDX_TOTAL_AVAILABLE_CURRENT, IDX_TOTAL_DRAWN_CURRENT,
    IDX_FRU_ADMIN_STATUS, IDX_FRU_OPER_STATUS, IDX_FRU_CURRENT, IDX_MAX_DEFAULT_INLINE_POWER, IDX_TOTAL_SYSTEM_CURRENT,
    IDX_DRAWN_SYSTEM_CURRENT, IDX_FRU_TOTAL_INLINE_CURRENT, IDX_FRU_DRAWN_INLINE_CURRENT, IDX_MODULE_ADMIN_STATUS,
    IDX_MODULE_OPER_STATUS, IDX_MODULE_RESET_REASON, IDX_FAN_TRAY_STATUS, IDX_RESET_DESCRIPTION, IDX_PHYSICAL_STATUS
  };

  /**
   * Slot 0 of these name tables holds null, except in the reset reason table, where it holds "-".
   */
  private static final String[] REDUNDANCY_MODE_NAMES = { null, "Not Supported", "Redundant", "Combined" };

  private static final String [] ADMIN_STATUS_NAMES = {
    null, "On", "Off", "Inline Auto", "Inline On", "Power Cycle"
  };

  private static final String[] FRU_OPER_STATUS_NAMES = {
    null, "Off Env Other", "On", "Off Admin", "Off Denied", "Off Env Power", "Off Env Temp",
    "Off Env Fan", "Failed", "On, But Fan Failed", "Off, Cooling", "Off, Connector Rating"
  };

  private static final String[] MODULE_ADMIN_NAMES = { null, "Enabled", "Disabled", "Reset", "Out Of Service Admin" };

  private static final String[] MODULE_OPER_NAMES = {
    null, "Unknown", "Ok", "Disabled", "Ok But Diag Failed", "Boot", "Self Test", "Failed",
    "Missing", "Mismatch With Parent", "Mismatch Config", "Diag Failed", "Dormant", "Out Of Service Admin",
    "Out Of Service Env Temp", "Powered Down", "Powered Up", "Power Denied", "Power Cycled", "OK, But Power Over Warning",
    "OK, But Power Over Critical", "Sync In Progress"
  };

  private static final String[] RESET_REASON_NAMES = {
    "-", "Unknown", "Power Up", "Parity Error", "Clear Config Reset", "Manual Reset", "WatchDog Timeout Reset",
    "Resource Overflow Reset", "Missing Task Reset", "Low Voltage Reset", "Controller Reset", "System Reset", "Switchover Reset",
    "Upgrade Reset", "Downgrade Reset", "Cache Error Reset", "Device Driver Reset", "Software Exception Reset", "Restore Config Reset",
    "Abort Rev Reset", "Burn Boot Reset", "Standby Cd Healthier Reset", "Non Native Config Clear Reset", "Memory Protection Error Reset"
  };

  private static final String[] FAN_STATUS_NAMES = {
    null, "Unknown", "Up", "Down", "Warning"
  };

  static final int[] FRU_VALUE_WIDTHS = { 2, 2, 1, 4, 2, 3, 3, 3, 3, 2, 2, 2 };

  static final int[] MODULE_VALUE_WIDTHS = {
    2, 4, 1, 2, 2, 4, 4, 3, 2, 2, 2, 3, 4, 4, 3, 4, 1, 2, 4, 2, 2, 4
  };

  static final int[] FAN_VALUE_WIDTHS = { 2, 2, 1, 3, 2 };

  //  mappings for SNMP values

  static final OidNode ROOT_OID = new ChildMap(CiscoSys.SENSOR_THRESHOLD_TYPE, 1);
  /**
   * Each node is built from a parent node and a number, so FAN_STATUS_OID descends from ROOT_OID
   * through 4, 1 and then 1.
   */
  static final OidNode FRU_OID = new ChildMap(ROOT_OID, 1);
  static final OidNode FRU_INDEX_OID = new OidNode(ROOT_OID, 2);
  static final OidNode FRU_TABLE_OID = new OidNode(ROOT_OID, 4);
  static final OidNode MODULE_TABLE_OID = new OidNode(ROOT_OID, 5);

  static final OidNode FRU_ENTRY_OID = new OidNode(FRU_OID, 1);
  static final OidNode FRU_STATUS_OID = new OidNode(FRU_OID, 2);
  static final OidNode MODULE_OID = new OidNode(FRU_OID, 4);

  static final OidNode FRU_POWER_OID = new ChildMap(FRU_ENTRY_OID, 1);
  static final OidNode FRU_POWER_ADMIN_OID = new ChildMap(FRU_STATUS_OID, 1);
  static final OidNode FRU_CURRENT_OID = new ChildMap(MODULE_OID, 1);
  static final OidNode MODULE_STATUS_OID = new OidNode(FRU_INDEX_OID, 1);
  static final OidNode MODULE_RESET_OID = new ChildMap(MODULE_STATUS_OID, 1);

  static final OidNode FAN_OID = new OidNode(FRU_TABLE_OID, 1);
  static final OidNode FAN_STATUS_OID = new OidNode(FAN_OID, 1);

  static final OidNode MODULE_CHANGE_OID = new OidNode(MODULE_TABLE_OID, 1);
  static final OidNode MODULE_CHANGE_TIME_OID = new OidNode(MODULE_CHANGE_OID, 1);

  /**
   * Each entry ties a node and a sub-number to a field index. applyCode treats the index of the
   * final entry (IDX_FAN_TRAY_STATUS) as the end of a record, so any entry appended after it
   * changes when a record counts as complete.
   */
  static final OidNode[] POWER_MAPPINGS = {
    new OidEntry(FRU_POWER_OID, 2, IDX_POWER_UNITS),
    new OidEntry(FRU_POWER_OID, 3, IDX_TOTAL_AVAILABLE_CURRENT),
    new OidEntry(FRU_POWER_OID, 4, IDX_TOTAL_DRAWN_CURRENT),
    new OidEntry(FRU_POWER_OID, 5, IDX_REDUNDANCY_MODE),

    new OidEntry(FRU_POWER_ADMIN_OID, 1, IDX_FRU_ADMIN_STATUS),
    new OidEntry(FRU_POWER_ADMIN_OID, 2, IDX_FRU_OPER_STATUS),
    new OidEntry(FRU_POWER_ADMIN_OID, 3, IDX_FRU_CURRENT),

    new OidEntry(FRU_CURRENT_OID, 1, IDX_TOTAL_SYSTEM_CURRENT),
    new OidEntry(FRU_CURRENT_OID, 2, IDX_DRAWN_SYSTEM_CURRENT),
    new OidEntry(FRU_CURRENT_OID, 3, IDX_FRU_TOTAL_INLINE_CURRENT),
    new OidEntry(FRU_CURRENT_OID, 4, IDX_FRU_DRAWN_INLINE_CURRENT),

    new OidEntry(MODULE_RESET_OID, 1, IDX_MODULE_ADMIN_STATUS),
    new OidEntry(MODULE_RESET_OID, 2, IDX_MODULE_OPER_STATUS),
    new OidEntry(MODULE_RESET_OID, 3, IDX_MODULE_RESET_REASON),
    new OidEntry(MODULE_RESET_OID, 4, IDX_MODULE_STATUS_CHANGE_TIME),
    new OidEntry(MODULE_RESET_OID, 5, IDX_MODULE_CLEAR_CONFIG_TIME),
    new OidEntry(MODULE_RESET_OID, 6, IDX_RESET_DESCRIPTION),

    new OidEntry(FAN_STATUS_OID, 1, IDX_FAN_TRAY_STATUS),
  };

  static final OidNode[] FAN_MAPPINGS = {
    new OidEntry(FRU_OID, 3, IDX_FRU_ADMIN_STATUS),
  };

  /**
   * Set directly by the slot constructor. The reader constructor leaves it null until onAdded
   * resolves it from the stored parent address.
   */
  private EntityMib entityParent;

  CiscoMdsFru(int indexSlot, EntityMib parent)
  {
    super('Q');
    entityParent = parent;
    // The fields must exist before the two casts below store the parent address and the slot index
    // into them.
    initFieldTable();
    // set parent address
    ((LongField)fields[IDX_PARENT_ADDRESS]).setValue(entityParent.getAddress());
    ((IntField)fields[IDX_INDEX]).setValue(indexSlot);
    // The address is found and the record is written under one lock, so no other writer takes the
    // same space between findSpace and writeRecord.
    synchronized(DataStore.lock){
      address = DataStore.findSpace(flags);
      DataStore.writeRecord(this);
    }
  }
  CiscoMdsFru(RandomAccessFile reader)throws IOException{
    super('Q');
    initFieldTable();
    // Values are read into the slots that initFieldTable has just created, in the array order that
    // writeData also uses.
    DataField.readAll(fields, reader);
  }
  private void initFieldTable(){
    fields = new DataField[FIELD_COUNT];
    fields[IDX_REDUNDANCY_MODE] = new EnumField("Power Redundancy Mode", REDUNDANCY_MODE_NAMES);
    fields[IDX_FRU_ADMIN_STATUS] = new EnumField("FRU Power Admin. Status", ADMIN_STATUS_NAMES);
    fields[IDX_FRU_OPER_STATUS] = new EnumField("FRU Power Oper. Status", FRU_OPER_STATUS_NAMES, FRU_VALUE_WIDTHS);
    fields[IDX_MODULE_ADMIN_STATUS] = new EnumField("Module Admin. Status", MODULE_ADMIN_NAMES);
    fields[IDX_MODULE_OPER_STATUS] = new EnumField("Module Oper. Status", MODULE_OPER_NAMES, MODULE_VALUE_WIDTHS);
    fields[IDX_MODULE_RESET_REASON] = new EnumField("Module Reset Reason", RESET_REASON_NAMES);
    fields[IDX_FAN_TRAY_STATUS] = new EnumField("Fan Tray Oper. Status", FAN_STATUS_NAMES, FAN_VALUE_WIDTHS);
    fields[IDX_TOTAL_AVAILABLE_CURRENT] = new IntField("Total Available Current");
    fields[IDX_TOTAL_DRAWN_CURRENT] = new IntField("Total Drawn Current");
    fields[IDX_FRU_TOTAL_INLINE_CURRENT] = new IntField("FRU Total Inline Current");
    fields[IDX_FRU_DRAWN_INLINE_CURRENT] = new IntField("FRU Drawn Inline Current");
    fields[IDX_FRU_CURRENT] = new IntField("FRU Current");
    fields[IDX_INDEX] = new IntField("Index");
    fields[IDX_TOTAL_SYSTEM_CURRENT] = new IntField("Total System Current");
    fields[IDX_DRAWN_SYSTEM_CURRENT] = new IntField("Drawn System Current");
    fields[IDX_MODULE_STATUS_CHANGE_TIME] = new LongField("Module Status Last Change Time");
    fields[IDX_MODULE_CLEAR_CONFIG_TIME] = new LongField("Module Last Clear Config Time");
    fields[IDX_PARENT_ADDRESS] = new LongField("Parent EntityMIB Address");
    fields[IDX_POWER_UNITS] = new InputField("Power Units", 30);
    fields[IDX_RESET_DESCRIPTION] = new InputField("Reset Description", 40);
  }
  /**
   * Copies the 20 stored field references into a 23-slot table, then adds two fresh fields. Slot
   * 20 stays null.
   */
  private DataField[] buildFieldTable(){
    DataField [] fieldTable = new DataField[FIELD_COUNT + 3];
    for(int i = 0; i < FIELD_COUNT; ++ i){
      fieldTable[i] = fields[i];
    }

    fieldTable[IDX_MAX_DEFAULT_INLINE_POWER] = new IntField("Max. Default Inline Power");
    fieldTable[IDX_PHYSICAL_STATUS] = new FieldByte("Physical Status");
    SnmpDeviceBase parent = null;
    if(entityParent != null){
      parent = entityParent.getParent();
    }
    // When there is no system object, both added fields keep their initial values and one log line
    // records whether the EntityMib link is also missing.
    if(parent == null){
      LogWriter.addEntry(
	CiscoMdsFru.MIB_CODE_BASE + 621,
	"Null System Object!" + (entityParent == null ? "  And Null EntityMib Parent" : "")
      );

    } else {
      ((IntField)fieldTable[IDX_MAX_DEFAULT_INLINE_POWER]).setValue(parent.getFieldValue(1));
      ((FieldByte)fieldTable[IDX_PHYSICAL_STATUS]).setInt(entityParent.getFieldInt(5));
    }
    return fieldTable;
  }
  public void writeTo(ReportBuilder output){
  }
  void writeData(RandomAccessFile writer)throws IOException{
    DataField.writeAll(fields, writer);
  }
  void delete(){
    // The record removes itself first, then clears the parent's link to it, if a parent is linked.
    deleteSelf();
    if(entityParent != null){
      entityParent.clearDataEntity();
    }
  }
  public DataStoreEntry getEntity(){
    return this;
  }
  public Integer getNumber(){
    // Wraps whatever the index field reports through getMaxLength, the same accessor that
    // getFieldInt uses for numeric reads.
    return new Integer((int)(fields[IDX_INDEX].getMaxLength()));
  }
  String getFieldText(int which){
    // Out-of-range indices, such as 21 or 22, give a marker string instead of throwing.
    if((which < 0) || (which >= FIELD_COUNT)){
      return "NO FIELD: " + which;
    }
    if(fields[which] == null){
      return "NULL: " + which;
    }
    return fields[which].toString();
  }
  int getFieldInt(int which){
    if((which < 0) || (which >= FIELD_COUNT)){
      // Returns -2 for an index outside 0 to 19 and -1 for an empty slot, so callers can tell the
      // two cases apart.
      return -2;
    }
    if(fields[which] == null){
      return -1;
    }
    return (int)(fields[which].getMaxLength());
  }
  void onAdded(){
    // The parent is found again from the address stored in the record. When it is missing, the
    // address is logged as eight hex digits and entityParent stays null.
    long address = fields[IDX_PARENT_ADDRESS].getMaxLength();
    entityParent = (EntityMib) DataStore.getSpecific(address);
    if(entityParent == null){
      LogWriter.addEntry(CiscoMdsFru.MIB_CODE_BASE + 620, "Null EntityMib object: 0x" + NetUtil.toHex(address, 8));
      return;
    }
    entityParent.setDataEntity(this);
  }
  byte [] getBytes2(){
    // The table is rebuilt on every call, so the two values from the parent reflect the moment of
    // encoding.
    return DataField.buildRecord("CFRA", buildFieldTable(), ENCODING_CODES);
  }
  public boolean consumeModified(){
    // Read-and-clear: a second call returns false until applyCode stores another value.
    boolean ret = modified;
    modified = false;
    return ret;
  }

  static String htmlForType(int code){
    // A blank record made from a null reader only supplies field labels and layout. If its
    // construction throws, a placeholder paragraph is returned instead.
    CiscoMdsFru blank = null;
    try{
      blank = new CiscoMdsFru(null);
    } catch(Exception e){
    }
    if(blank == null){
      return "<p>No CiscoMdsFru object!</p>\n";
    }
    switch(code){
    // Code 0 lays out the 20 stored fields. Code 1 lays out the 23-slot report table in
    // ENCODING_CODES order.
    case 0:
      return DataField.layoutHtmlDataStore(blank.fields, blank.getKey(), "Cisco MDS FRU");
    case 1:
      return DataField.layoutHtmlReport(blank.buildFieldTable(), ENCODING_CODES, "CFRA", "Cisco MDS FRU");
    }
    return "<p>Bad Type: " + code + "</p>\n";
  }
  boolean applyCode(int [] address, String value, int [] index){
    // The result is used directly as a field index. A negative value means the OID matched no
    // mapping.
    int offset = OidNode.indexOf(address, POWER_MAPPINGS, index);
    if(offset < 0){
      // An unmatched OID does not end the record, so the caller keeps feeding values.
      return true;
    }
    fields[offset].setValue(value);
    modified = true;
    // the last mapping ends the record
    return (offset != POWER_MAPPINGS[POWER_MAPPINGS.length - 1].getIndex());
  }
  public String toString(){
    return "Cisco FRU [" + fields[IDX_INDEX] + ']';
  }
}
