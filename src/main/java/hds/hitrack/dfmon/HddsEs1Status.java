package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One status row of an HDDS ES1 system (section 0), stored with its parent address and exported
 * to XML. Its serial number becomes the device's serial (HddsEs1Sys.buildReport).
 */
final class HddsEs1Status extends AbstractReportItem
{
  //  indices for fields and report layout
  static final int IDX_PARENT = 0;
  static final int IDX_INDEX = 1;
  static final int IDX_SYSTEM_NAME = 2;
  static final int IDX_PRODUCT = 3;
  static final int IDX_VERSION = 4;
  static final int IDX_STATUS = 5;
  static final int IDX_HOST_NAME = 6;
  static final int IDX_ADDRESS = 7;
  static final int IDX_START_TIME = 8;
  static final int IDX_SERIAL = 9;
  static final int IDX_UPDATED = 10;
  static final int FIELD_COUNT = 11;

  /**
   * Entry i of STATUS_NAMES names code i of STATUS_CODES: 1 is Running, 3 is Stop, and code 0 has
   * no name.
   */
  static final String [] STATUS_NAMES = { null, "Running", "Stop" };

  static final int [] STATUS_CODES = { 0, 1, 3 };

  //  specific fields to export via XML interface
  private static final int [] XML_FIELDS = { IDX_INDEX, IDX_SYSTEM_NAME, IDX_PRODUCT, IDX_VERSION,
    IDX_STATUS, IDX_HOST_NAME, IDX_ADDRESS, IDX_START_TIME, IDX_SERIAL, IDX_UPDATED };

  private static final String STATUS_LABEL = "Status";

  // OIDs: the status table is entry 1 under the poll entry (servers 2, storage 4, messages 9)
  static final OidNode STATUS_OID = new OidNode(HddsEs1Sys.defaultPollEntry, 1);
  static final OidNode STATUS_ENTRY_OID = new ChildMap(STATUS_OID, 1);

  static final OidNode [] FIELD_TYPES = {
    new OidEntry(STATUS_ENTRY_OID, 1, IDX_INDEX),
    new OidEntry(STATUS_ENTRY_OID, 2, IDX_SYSTEM_NAME),
    new OidEntry(STATUS_ENTRY_OID, 3, IDX_PRODUCT),
    new OidEntry(STATUS_ENTRY_OID, 4, IDX_VERSION),
    new OidEntry(STATUS_ENTRY_OID, 5, IDX_STATUS),
    new OidEntry(STATUS_ENTRY_OID, 6, IDX_HOST_NAME),
    new OidEntry(STATUS_ENTRY_OID, 7, IDX_ADDRESS),
    new OidEntry(STATUS_ENTRY_OID, 8, IDX_START_TIME),
    new OidEntry(STATUS_ENTRY_OID, 9, IDX_SERIAL),
    new OidEntry(STATUS_ENTRY_OID, 10, IDX_UPDATED),
  };

  /**
   * Creates a new row for the given slot and writes it to the DataStore at once, with the parent's
   * address and the index already set.
   */
  HddsEs1Status(int slot, HddsEs1Sys parent){
    super('\u00b1');
    this.parent = parent;
    // Finding space and writing the record stay under one lock, so no other record can take the
    // address in between.
    synchronized(DataStore.lock){
      address = DataStore.findSpace(flags);
      this.initFields();
      ((LongField)fields[IDX_PARENT]).setValue(parent.getAddress());
      ((IntField)fields[IDX_INDEX]).setValue(slot);
      DataStore.writeRecord(this);
    }
    // Runs after the fields are filled, since number and name read the index.
    initState();
  }
  /**
   * Reads a stored row; parent stays null until onAdded looks it up by the stored address.
   */
  HddsEs1Status(RandomAccessFile reader)throws IOException{
    super('\u00b1');
    parent = null;
    initFields();
    DataField.readAll(fields, reader);
    initState();
  }
  private void initState(){
    number = new Integer(getFieldInt(IDX_INDEX));
    name = toString();
    // Every status row attaches to its parent in slot 0.
    slot = 0;
  }
  private void initFields(){
    fields = new DataField[FIELD_COUNT];
    fields[IDX_PARENT] = new LongField("Parent DataStore Address");
    fields[IDX_INDEX] = new IntField("Index");
    fields[IDX_SYSTEM_NAME] = new InputField("System Name", 40);
    fields[IDX_PRODUCT] = new InputField("Product", 40);
    fields[IDX_VERSION] = new InputField("Version", 20);
    fields[IDX_STATUS] = new EnumField("Status", STATUS_NAMES, STATUS_CODES);
    fields[IDX_HOST_NAME] = new InputField("Host Name", 40);
    fields[IDX_ADDRESS] = new InputField("IP Address", 40);
    fields[IDX_START_TIME] = new InputField("Start Time", 24);
    fields[IDX_SERIAL] = new InputField("Serial Number", 20);
    fields[IDX_UPDATED] = new InputField("Last Update", 24);
  }
  void onAdded(){
    // getMaxLength of the LongField gives the parent's store address.
    parent = (HddsEs1Sys) DataStore.getSpecific(fields[IDX_PARENT].getMaxLength());
    parent.addSubObject(slot, this);
  }
  /** The text of a field, e.g. 9 the serial number. */
  String renderField(int index){
    return getFieldText(index);
  }
  String toXml(){
    StringBuffer xml = new StringBuffer(1000);
    xml.append("<Status>\r\n");
    // IDX_PARENT is not in XML_FIELDS, so the store address is never exported.
    for(int i = 0; i < XML_FIELDS.length; ++ i){
      xml.append(NetUtil.toXml(fields[XML_FIELDS[i]]));
    }
    xml.append("</Status>\r\n");
    return xml.toString();
  }
  /**
   * Gives no binary report record; this item is only exported through XML.
   */
  byte [] getBytes2(){
    return null;
  }
  static String htmlPage(int code){
    HddsEs1Status blank = null;
    try{
      blank = new HddsEs1Status(null);
    } catch(Exception e){}
    // Any exception while building the blank row ends here with a short message.
    if(blank == null){
      return "<p>No HddsEs1Status object!</p>\n";
    }
    switch(code){
    case 0:
      return DataField.layoutHtmlDataStore(blank.fields, blank.getKey(), "HDDS (ES1) Status");
    case 1:
      return DataField.layoutXmlReport(blank.fields, XML_FIELDS, STATUS_LABEL, HddsEs1Sys.sectionNames[0]);
    }
    return "<p>Bad Type: " + code + "</p>\n";
  }
  /**
   * Zeroes the last arc of the OID, the row index, so any row matches the mappings; the
   * caller's array is changed. Returns true once the last column is set.
   */
  boolean store(int [] address, String value){
    address[address.length - 1] = 0;
    int offset = OidNode.indexOf(address, FIELD_TYPES);
    if(offset >= 0){
      modified = true;
      fields[offset].setValue(value);
      // Only the Last Update column returns true; every other mapped column returns false.
      return (offset == IDX_UPDATED);
    }
    // Unmapped OIDs are logged only when flag 64 is set; offset is negative here.
    if(Config.hasFlag(64)){
      LogWriter.addEntry(90612, "HddsEs1Status.store() ILLEGAL INDEX: " + offset);
    }
    return false;
  }
  /**
   * Also the row's name, which initState sets from it once the fields exist.
   */
  public String toString(){
    return new StringBuffer().append("Status [").append(fields[IDX_INDEX]).append("]").toString();
  }
}
