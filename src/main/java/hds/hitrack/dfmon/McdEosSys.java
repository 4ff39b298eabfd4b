/*
 * Polls a switch over SNMP in a fixed sequence and keeps the results for reports. handleResponse
 * sends the request for the current pollState, and processData stores each reply and advances the
 * state. The order is the fifteen system values first, then the temperature-sensor, FRU, board and
 * port tables in turn. Each table is walked by alternating a GetNext discovery step with a Get of
 * every column at the found index. Table rows are sub-objects in four maps, slots 0 to 3, keyed by
 * each type's packIndex of instanceIndex; accepts and renderHtml turn fields and sub-objects into
 * XML or HTML.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class McdEosSys extends SnmpDeviceBase
{
 private static final int logCodeBase = 29000;
 static final int CODE_0 = 0;
 static final int CODE_1 = 1;
 static final int CODE_2 = 2;
 static final int CODE_3 = 3;
 static final int CODE_4 = 4;
 static final int CODE_5 = 5;
 static final int CODE_6 = 6;
 static final int CODE_7 = 7;
 static final int CODE_8 = 8;
 static final int CODE_9 = 9;
 static final int CODE_10 = 10;
 static final int CODE_11 = 11;
 static final int CODE_12 = 12;
 static final int CODE_13 = 13;
 static final int CODE_14 = 14;
 static final int CODE_15 = 15;
 static final int CODE_64 = 64;
 static final int MODE_0 = 0;
 static final int MODE_1 = 1;
 static final int MODE_2 = 2;
 static final int MODE_3 = 3;
 static final int MODE_4 = 4;
 
 /**
  * Constants follow the poll sequence; stateNotDefined matches no case in handleResponse or
  * processData, so in that state no request is sent and replies are dropped with CARRY_ON.
  */
 static enum PollState {
  pollSystem,
  tempSensorDiscovery,
  pollTempSensor,
  fruDiscovery,
  pollFru,
  boardDiscovery,
  pollBoard,
  portDiscovery,
  pollPort,
  stateNotDefined
 }
 
 private static final String[] partitionStatusNames = {
  null, "Unknown","Stand Alone",
  "Active","Standby Syncing", "Standby Ready", 
  "Out of Service"
 };
 
 private static final String[] errorStateNames = {
  null, "Ok", "Error" ,"Clear"
 };
 
 private static final String[] operationalStatusNames = {
  null,"Operational","Redundant Failure",
  "Minor Failure","Major Failure", 
  "Not Operational"
 };
 
 
 private static final String[] yesNoNames = {null, "Yes", "No"};
 
 /**
  * Paired by position with partitionStatusNames: "Active" at position 3 sits with CODE_1, "Stand
  * Alone" at 2 with CODE_4, and "Standby Syncing", "Standby Ready" and "Out of Service" at 4 to 6
  * with CODE_4, CODE_4 and CODE_3.
  */
 private static final int[] partitionStatusValues = {CODE_0, CODE_2, CODE_4, CODE_1, CODE_4, CODE_4, CODE_3};
 
 /**
  * Paired by position with errorStateNames: "Ok" with CODE_1, "Error" with CODE_3, "Clear" with
  * CODE_4.
  */
 private static final int[] errorStateValues = {CODE_0, CODE_1, CODE_3, CODE_4};
 private static final int[] operationalStatusValues = {CODE_0, CODE_1, 2, 3, 3, CODE_3, CODE_3};
 static final int[] modeValues = {MODE_0, MODE_1, MODE_2, MODE_3};
 
 static final int CODE_289 = 289;
 static final OidNode enterpriseNode;
 static final OidNode mcdNode;
 static final OidNode mcdMap;
 static final OidNode sysMap;
 static final OidNode tempSensorNode;
 static final OidNode fruNode;
 static final OidNode portNode;
 static final OidNode entryMap;
 private static final OidNode[] pollFields;
 
 private PollState pollState;


 
 static {
  // Each node is built from its parent and a child number; the temperature, FRU and port nodes are
  // children 2, 3 and 4 of mcdMap, beside sysMap as child 1.
  enterpriseNode = new OidNode(Ef6000Sys.SYSTEM_OBJ, 2);
  mcdNode = new OidNode(enterpriseNode, 3);
  mcdMap = new ChildMap(mcdNode, 1);
  sysMap = new ChildMap(mcdMap, 1);
  tempSensorNode = new OidNode(mcdMap, 2);
  fruNode = new OidNode(mcdMap, 3);
  portNode = new OidNode(mcdMap, 4);
  entryMap = new ChildMap(sysMap, 1);
  // The second arguments are the system column numbers requested (1, 2, 4 up to 31). The third
  // arguments run 0 to 14 in the same order as this array and as the fifteen fields built in
  // beginPoll. processData ends the system pass when the matched index equals the last entry's
  // getIndex.
  pollFields = new OidNode[]{(new OidEntry(entryMap, 1, 0, 1)), (new OidEntry(entryMap, 2, 1, 1)), (new OidEntry(entryMap, 4,  2, 1)), 
  	    (new OidEntry(entryMap, 5,  3, 1)), (new OidEntry(entryMap, 7, 4, 1)), (new OidEntry(entryMap, 12, 5, 1)), 
  	    (new OidEntry(entryMap, 13, 6,1)), (new OidEntry(entryMap, 14, 7,1)), (new OidEntry(entryMap, 15, 8,1)), 
  	    (new OidEntry(entryMap, 16, 9,1)), (new OidEntry(entryMap, 22, 10,1)), (new OidEntry(entryMap, 24, 11,1)), 
  	    (new OidEntry(entryMap, 25, 12,1)), (new OidEntry(entryMap, 30, 13,1)), (new OidEntry(entryMap,31,14,1))};

 }
 
 /**
  * Builds a new device record. Holding DataStore.lock across findSpace, beginPoll and writeRecord
  * keeps those steps together for any code that also locks it.
  */
 McdEosSys() {
  super('p');
  synchronized(DataStore.lock) {
   address = DataStore.findSpace(flags);
   beginPoll();
   DataStore.writeRecord(this);
  }
 }
 
 /**
  * beginPoll must run first so fields holds the fifteen field objects that readAll then fills from
  * raf.
  */
 McdEosSys(RandomAccessFile raf) throws IOException {
  super('p');
  beginPoll();
  DataField.readAll(fields, raf);
 }
 
 /**
  * Resets all per-poll state: fresh field objects, four empty sub-object maps (0 temperature
  * sensors, 1 FRUs, 2 boards, 3 ports, as used in processData), pollState back to pollSystem, and
  * a new two-slot instanceIndex, which onClose sets to null.
  */
 protected void beginPoll() {
  fields = new DataField[15];
  fields[0]  = new InputField("Firmware Version", 24);
  fields[1]  = new InputField("Services Version", 24);
  fields[2]  = new InputField("Sys IP Address", 24);
  fields[3]  = new InputField("Sys Net Mask", 24);
  fields[4]  = new InputField("Device Timestamp", 24);
  fields[5]  = new EnumField("Is Admin Partition", yesNoNames);
  fields[6]  = new InputField("Admin IP Address", 24);
  fields[7]  = new IntField("Partition ID.");
  fields[8]  = new EnumField("Partition Status", partitionStatusNames, partitionStatusValues);
  fields[9]  = new EnumField("Error State", errorStateNames, errorStateValues);
  fields[10]  = new InputField("EC level ID.", 64);
  fields[11]  = new EnumField("Operational Status", operationalStatusNames, operationalStatusValues);
  fields[12] = new InputField("Switch Name", 64);
  fields[13] = new InputField("Serial Nr.", 64);
  fields[14] = new InputField("Product Type", 64);
  
  subObjects = new HashMap[4];
  subObjects[0] = new HashMap(80, 0.75F);
  subObjects[1] = new HashMap(10, 0.75F);
  subObjects[2] = new HashMap(10, 0.75F);
  subObjects[3] = new HashMap(64, 0.75F);
  
  pollState = PollState.pollSystem;
  
  instanceIndex = new int[2];
 }
 
 /**
  * Puts the serial number (fields[13]) into the node's field 2 before the base class builds the
  * report.
  */
 ReportBuilder buildReport(FibreDevice node) {
  node.setField(2, fields[13].toString());
  return super.buildReport(node);
 }
 
 /**
  * Selectors -4 to -1 give a fixed type tag, the serial number, the product type and a fixed
  * label; other values go to the base class.
  */
 public String describeField(int fieldSelect) {
  switch (fieldSelect) {
   case -4:  return "mcdeos";
   case -3:  return fields[13].toString();
   case -2:  return fields[14].toString();
   case -1:  return "McData";
   default:  return super.describeField(fieldSelect);
  }
 }
 
 byte getCategory() {
  return 'M';
 }
 
 /**
  * Sends the next SNMP request for pollState and always returns false; the reply is stored later
  * by processData.
  */
 boolean handleResponse(Snmpmgr snmpManager) throws PelmeLorException
 {
  OidNode[] fieldTypes = null;
  boolean isDetail = Config.hasFlag(CODE_64);
  if (isDetail) {
   LogWriter.addEntry(29461, new StringBuffer().append("performPoll state: ").append(pollState).toString());
  }
  
  // Picks the column list of the table being walked; it stays null for pollSystem, which uses
  // pollFields instead.
  switch (pollState) {
   case tempSensorDiscovery:
   case pollTempSensor:
    fieldTypes = McDataEosBoardTemp.TEMP_CONSTRAINTS;
    break;
   case fruDiscovery:
   case pollFru:
    fieldTypes = McDataEosFru.CHILD_ENTRIES;
    break;
   case boardDiscovery:
   case pollBoard:
    fieldTypes = EosBoard.boardFieldTypes;
    break;
   case portDiscovery:
   case pollPort:
    fieldTypes = EosPort.portFieldTypes;
    break;
  
   }
  
  switch (pollState) {
  
   case tempSensorDiscovery:
   case fruDiscovery:
   case boardDiscovery:
   case portDiscovery:
    // Discovery asks for one object, the table's first column followed by the current index, with
    // GetNext. The reply carries the next OID after it, which processData checks with nextIndex.
    snmpManager.setObjCount(1);
    snmpManager.setObjId(1, new StringBuffer().append(fieldTypes[0].toOid()).append(formatOidIndex()).toString());
    if (Config.hasFlag(1088))
		    LogWriter.addEntry(29462, new StringBuffer().append("Discovery: ").append(snmpManager.getObjId(1)).toString());
    snmpManager.sendGetNextRequest();
    break;
   case pollTempSensor:
   case pollFru:
    case pollBoard:
    case pollPort:
     // Once a row is found, every column of that row is requested at the same index.
     sendSnmpGet(oidPrefix, fieldTypes, snmpManager, formatOidIndex());
     break;
   
   case pollSystem:
    // The system pass has no index suffix.
    sendSnmpGet(oidPrefix, pollFields, snmpManager, "");
    break;
   }
  
  return false;
 }
 
 /**
  * Writes the node's XML header, the system fields inside SystemArea, then the byte form of every
  * sub-object, map by map in sorted key order, then the closing Report tag. Any exception is
  * logged and makes the result false; closeReport runs in both cases with that outcome.
  */
 boolean accepts(FibreDevice node, char sessionType) {
  ReportFile file = null;
  
  file = new ReportFile(node, sessionType);
  
  boolean success;
  try {
   file.appendText(node.buildReportXml(sessionType));
   file.setTransferOffset(node.getPreviousState());
   file.appendText("<SystemArea>\r\n"); int idx = 0;
   while (idx < fields.length) {
    // Null slots are skipped rather than written as empty elements.
    if (fields[idx] != null)
     file.appendText(NetUtil.toXml(fields[idx]));
    idx++;
   }
   file.appendText("</SystemArea>\r\n");
   idx = 0;
   while (idx < subObjects.length) {
    Integer[] keys = sortedKeys(idx, true);
    for (int i = 0; i < keys.length; i++) {
     FibreSubObject fibItem = (FibreSubObject)subObjects[idx].get(keys[i]);
     // A key with no object behind it is skipped.
     if (fibItem != null)
      file.appendBytes(fibItem.getBytes2());
    }
    idx++;
   }
   file.appendText("</Report>\r\n");
   success = true;
  } catch (Exception exception) {
   LogWriter.addEntry(29663, (new StringBuffer()).append("FAILED TO CREATE REPORT [").append(file).append("]: ").append(exception)
		   .toString());
   success = false;
  }
  file.closeReport(success);
  
  return success;
 }
 
 /**
  * Logs the device line, then one line per sub-object for maps 0 to 3 in sorted key order.
  */
 void onInit() {
  LogWriter.addEntry(29201, new StringBuffer().append("  ").append(describe()).append(" McData (EOS/n) Sys").toString());
  for (int i = CODE_0; i < CODE_4; i++) {
   Integer[] keys = sortedKeys(i, true);
   for (Integer key : keys) {
    FibreSubObject fibItem = getSubObject(i, key);
    LogWriter.addEntry(29202, new StringBuffer().append("   ").append(fibItem.describe()).append(" ").append(fibItem).toString());
   }
  }
 }
 
 /**
  * Builds a throwaway instance from a null file only for its field layout; if construction throws,
  * the exception is swallowed and a placeholder paragraph is returned. escapeType 0 gives the HTML
  * data-store layout, 1 the XML report layout, anything else a "Bad Type" paragraph.
  */
 static String renderHtml(int escapeType) {
  String htmlStr = null;
  McdEosSys mcd = null;
  
  try {
   mcd = new McdEosSys((RandomAccessFile)null);
  } catch (Exception exception) {
   /* empty */
  }
  
  if (mcd == null)
   htmlStr = "<p>No McdEosSys object!</p>\n";
  else {
   switch (escapeType) {
   case 0:
    htmlStr = DataField.layoutHtmlDataStore(mcd.fields, mcd.getKey(),
      "McData E/OSn Sys");
    break;
   case 1:
    htmlStr = DataField.layoutXmlReport(mcd.fields, (int[])null,
      "SystemArea", "Report");
    break;
   default:
    htmlStr = new StringBuffer().append("<p>Bad Type: ").append(escapeType)
		   .append("</p>\n").toString();
    break;
   }
  }
  return htmlStr;
 }

 /**
  * Returns the state machine to the system pass; beginPoll is where a new instanceIndex is made.
  */
 void onClose() {
  pollState = PollState.pollSystem;
  instanceIndex = null;
 }
 	   
 /**
  * The first argument is stored in communityString and parsed as the reply's OID into oidPrefix.
  * target is then reused for the reply value, decoded from data with the platform default charset.
  * Returns ALL_DONE only when port discovery runs past the last row, otherwise CARRY_ON.
  */
 ScanOutcome processData(String target, byte[] data) {
  communityString = target;
  target = new String(data);
  oidPrefix = SnmpOid.parseOid(communityString);
  switch (pollState) {
  case pollSystem:
   // A reply whose OID is not among pollFields gives a negative index and is ignored.
   int fieldIdx = OidNode.indexOf(oidPrefix,pollFields,null);
   if (fieldIdx >= CODE_0)
   {
    fields[fieldIdx].setValue(target);
    // For example, the reply for column 31, the last entry, is stored in fields[14] and moves the
    // walk to temperature-sensor discovery.
    if (fieldIdx == pollFields[pollFields.length - 1].getIndex())
    {
     pollState = PollState.tempSensorDiscovery;
     initIndex(CODE_3);
    }
   }
   break;
  
  case tempSensorDiscovery:
   // When nextIndex rejects the returned OID the table is finished: the index is reset for the
   // next table and the state moves on. Otherwise the state switches to polling and, with no
   // break, falls through so this same reply is stored in the row.
   if (!nextIndex(oidPrefix)) {
    initIndex(2);
    pollState = PollState.fruDiscovery;
    break;
   } else
    pollState = PollState.pollTempSensor;
  case pollTempSensor:
   {
    // A row's sub-object is created the first time its packed index is seen and reused for its
    // later columns.
    int itemId = McDataEosBoardTemp.packIndex(instanceIndex);
    McDataEosBoardTemp fruItem = (McDataEosBoardTemp) getSubObject(CODE_0,itemId);
    if (fruItem == null) {
     fruItem = new McDataEosBoardTemp(itemId,getAddress());
     addSubObject(CODE_0, fruItem);
    }
    // A false result ends the row, so the next request goes back to discovery from the current
    // index.
    if (!fruItem.storeField(oidPrefix, target,instanceIndex))
     pollState = PollState.tempSensorDiscovery;
    break;
   }
  case fruDiscovery:
   if (!nextIndex(oidPrefix)) {
    initIndex(2);
    pollState = PollState.boardDiscovery;
    break;
   } else
    pollState = PollState.pollFru;
  case pollFru:
   {
    int itemId = McDataEosFru.packIndex(instanceIndex);
    McDataEosFru fruItem = (McDataEosFru) getSubObject(CODE_1,itemId);
    if (fruItem == null) {
     fruItem = new McDataEosFru(itemId,getAddress());
     addSubObject(CODE_1, fruItem);
    }
    if (!fruItem.assignField(oidPrefix, target,instanceIndex))
     pollState = PollState.fruDiscovery;
    break;
   }
  case boardDiscovery:
   if (!nextIndex(oidPrefix)) {
    initIndex(CODE_1);
    pollState = PollState.portDiscovery;
    break;
   } else
    pollState = PollState.pollBoard;
  case pollBoard:
   {
    int itemId = EosBoard.packIndex(instanceIndex);
    EosBoard EosBoardItem = (EosBoard) getSubObject(CODE_2,itemId);
    if (EosBoardItem == null) {
     EosBoardItem = new EosBoard(itemId,getAddress());
     addSubObject(CODE_2, EosBoardItem);
    }
    if (!EosBoardItem.setFieldValue(oidPrefix, target,
	     instanceIndex))
     pollState = PollState.boardDiscovery;
    break;
   }
  case portDiscovery:
   // Running off the end of the port table ends the whole poll.
   if (!nextIndex(oidPrefix))
    return ScanOutcome.ALL_DONE;
   else
    pollState = PollState.pollPort;
  case pollPort:
   {
    int itemId = EosPort.packIndex(instanceIndex);
    EosPort EosPortItem = (EosPort) getSubObject(CODE_3,itemId);
    if (EosPortItem == null) {
     EosPortItem = new EosPort(itemId,getAddress());
     addSubObject(CODE_3, EosPortItem);
    }
    if (!EosPortItem.setFieldValue(oidPrefix, target,
	     instanceIndex))
     pollState = PollState.portDiscovery;
    break;
   }
  }
  return ScanOutcome.CARRY_ON;
 }
 
}
