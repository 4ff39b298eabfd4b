/*
 * Represents one server row of an HDDS ES1 system: the parent's DataStore address, the row index,
 * the server ID, the server type and the status. A new row reserves DataStore space and is written
 * at once. A stored row is read back and reattached to its parent in onAdded. SNMP values arrive
 * through storeField via SERVER_MAPPINGS, and toXml exports every field except the parent address.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class HddsEs1Server extends AbstractReportItem
{
  private static final int SERVER_PAGE_LENGTH = 90000;

  //  indices for fields and report layout
  static final int IDX_PARENT = 0;
  static final int IDX_INDEX = 1;
  static final int IDX_SERVER_ID = 2;
  static final int IDX_SERVER_TYPE = 3;
  static final int IDX_STATUS = 4;
  static final int FIELD_COUNT = 5;

  static final String [] SERVER_TYPE_NAMES = { null, "Web Server", "CLI Server", "Database", "Search Engine" };
  static final String [] STATUS_NAMES = { null, "Running", "Stop" };

  /**
   * Passed to the Status EnumField together with STATUS_NAMES.
   */
  static final int [] STATUS_CODES = { 0, 1, 3 };

  //  specific fields to export via XML interface
  private static final int [] XML_FIELDS = { IDX_INDEX, IDX_SERVER_ID, IDX_SERVER_TYPE, IDX_STATUS };

  private static final String SERVER_LABEL = "Server";

  // OIDs
  static final OidNode SERVER_OID = new OidNode(HddsEs1Sys.defaultPollEntry, 2);
  static final OidNode SERVER_ENTRY_OID = new ChildMap(SERVER_OID, 1);

  /**
   * Status is listed last, and storeField reports a row as complete when that field arrives.
   */
  static final OidNode [] SERVER_MAPPINGS = {
    new OidEntry(SERVER_ENTRY_OID, 1, IDX_INDEX),
    new OidEntry(SERVER_ENTRY_OID, 2, IDX_SERVER_ID),
    new OidEntry(SERVER_ENTRY_OID, 3, IDX_SERVER_TYPE),
    new OidEntry(SERVER_ENTRY_OID, 4, IDX_STATUS),
  };

  HddsEs1Server(int slot, HddsEs1Sys parent){
    super('\u00b2');
    this.parent = parent;
    // Space is reserved and all fields are set before writeRecord, so the stored record already
    // holds the parent address and the index.
    synchronized(DataStore.lock){
      address = DataStore.findSpace(flags);
      this.initFields();
      //  set parent address to first field
      ((LongField)fields[IDX_PARENT]).setValue(parent.getAddress());
      //  set server index
      ((IntField)fields[IDX_INDEX]).setValue(slot);
      DataStore.writeRecord(this);
    }
    initState();
  }
  HddsEs1Server(RandomAccessFile reader)throws IOException{
    super('\u00b2');
    // The parent is unknown until onAdded resolves it from the stored address.
    parent = null;
    initFields();
    DataField.readAll(fields, reader);
    initState();
  }
  /**
   * number and name come from the index field, so fields must be filled before this runs. slot is
   * always set to 1, and the constructor's slot argument goes only into the Index field.
   */
  private void initState(){
    number = new Integer(getFieldInt(IDX_INDEX));
    name = toString();
    slot = 1;
  }
  private void initFields(){
    fields = new DataField[FIELD_COUNT];
    fields[IDX_PARENT] = new LongField("Parent DataStore Address");
    fields[IDX_INDEX] = new IntField("Index");
    fields[IDX_SERVER_ID] = new InputField("Server ID", 40);
    fields[IDX_SERVER_TYPE] = new EnumField("Server Type", SERVER_TYPE_NAMES);
    fields[IDX_STATUS] = new EnumField("Status", STATUS_NAMES, STATUS_CODES);
  }
  void onAdded(){
    // The parent is found from the address stored in field 0, and this row is registered under
    // slot 1.
    parent = (HddsEs1Sys) DataStore.getSpecific(fields[IDX_PARENT].getMaxLength());
    parent.addSubObject(slot, this);
  }
  String toXml(){
    StringBuffer xml = new StringBuffer(1000);
    xml.append("<Server>\r\n");
    for(int i = 0; i < XML_FIELDS.length; ++ i){
      xml.append(NetUtil.toXml(fields[XML_FIELDS[i]]));
    }
    xml.append("</Server>\r\n");
    return xml.toString();
  }
  byte [] getBytes2(){
    return null;
  }
  /**
   *  Layout XML or human-readable data for the report of the given type.
   */
  static String htmlPage(int code){
    HddsEs1Server blank = null;
    try{
      blank = new HddsEs1Server(null);
    } catch(Exception e){}
    if(blank == null){
      return "<p>No HddsEs1Server object!</p>\n";
    }
    switch(code){
    case 0:
      return DataField.layoutHtmlDataStore(blank.fields, blank.getKey(), "HDDS (ES1) Server");
    case 1:
      return DataField.layoutXmlReport(blank.fields, XML_FIELDS, SERVER_LABEL, HddsEs1Sys.sectionNames[1]);
    }
    return "<p>Bad Type: " + code + "</p>\n";
  }
  boolean storeField(int [] address, String value){
    // This overwrites the last element of the caller's array with 0, so every row matches the same
    // mapping entries whatever its row number. The caller sees the change.
    address[address.length - 1] = 0;
    int offset = OidNode.indexOf(address, SERVER_MAPPINGS);
    if(offset >= 0){
      modified = true;
      fields[offset].setValue(value);
      // True only for Status, the last mapped column, which marks the row as complete.
      return (offset == IDX_STATUS);
    } else {
      // Unmatched OIDs are logged only when config flag 64 is set. The offset logged there is
      // always negative.
      if(Config.hasFlag(64)){
        LogWriter.addEntry(
          90612,
          new StringBuffer().append("HddsEs1Server.store() ILLEGAL INDEX: ").append(offset).toString()
        );
      }
    }
    return false;
  }
  public String toString(){
    return new StringBuffer().append("Server [").append(fields[IDX_INDEX]).append("]").toString();
  }
}
