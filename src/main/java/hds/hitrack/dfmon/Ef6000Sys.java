/*
 * Polls a fibre switch system over SNMP and keeps its system values, FRU records and port records
 * in the DataStore and in report files. handleResponse sends the request for the current
 * PollState, and processData handles each reply, stores its value and moves to the next state. The
 * states run as product detection, the system table, a FRU walk, and then either port discovery
 * with per-port reads or two port counts followed by a port-table walk. The product type read from
 * the first reply chooses which OID lists are used for the rest of the poll. Sub-objects sit in
 * three keyed maps, which accepts and buildRecords write out after the system fields.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Each instance is one switch system: fields holds the 14 system values and subObjects the three
 * maps filled during a poll.
 */
final class Ef6000Sys extends SnmpDeviceBase
{
  /**
   * Added to a per-message offset to form each LogWriter entry number in this class, e.g. 28000 +
   * 624 for the undetectable-type error.
   */
  private static final int ERROR_BASE = 28000;

  // field index values:
  static final int INDEX_ZERO        = 0;
  /**
   * Field positions used by the OidEntry tables and buildRecords; INDEX_FOURTEEN and INDEX_FIFTEEN
   * address the two count records placed after the 14 system fields.
   */
  static final int INDEX_ONE         = INDEX_ZERO + 1;
  static final int INDEX_TWO         = INDEX_ZERO + 2;
  static final int INDEX_THREE       = INDEX_ZERO + 3;
  static final int INDEX_FOUR        = INDEX_ZERO + 4;
  static final int INDEX_FIVE        = INDEX_ZERO + 5;
  static final int INDEX_SIX         = INDEX_ZERO + 6;
  static final int INDEX_SEVEN       = INDEX_ZERO + 7;
  static final int INDEX_EIGHT       = INDEX_ZERO + 8;
  static final int INDEX_NINE        = INDEX_ZERO + 9;
  static final int INDEX_TEN         = INDEX_ZERO + 10;
  static final int INDEX_ELEVEN      = INDEX_ZERO + 11;
  static final int INDEX_TWELVE      = INDEX_ZERO + 12;
  static final int INDEX_THIRTEEN    = INDEX_ZERO + 13;
  static final int INDEX_FOURTEEN    = INDEX_ZERO + 14;
  static final int INDEX_FOURTEEN_ALT = INDEX_ZERO + 14;
  static final int INDEX_FIFTEEN     = INDEX_ZERO + 15;
  static final int INDEX_SIXTEEN     = INDEX_ZERO + 16;

  // level values:
  static final int LEVEL_ZERO        = 0;
  static final int LEVEL_ONE         = LEVEL_ZERO + 1;
  static final int LEVEL_TWO         = LEVEL_ZERO + 2;
  static final int LEVEL_THREE       = LEVEL_ZERO + 3;

  // values for productType:
  static final int ROLE_ONE         = LEVEL_ONE;
  /**
   * ROLE_ONE to ROLE_THREE are product types 1 to 3, which also index PRODUCT_NAMES; beginPoll
   * sets 0 for a type not yet detected.
   */
  static final int ROLE_TWO         = LEVEL_TWO;
  static final int ROLE_THREE       = LEVEL_THREE;


  // defined field types in order:
  private static final short[] FIELD_TYPES =
  {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15
  };

  /**
   * Record code passed to DataField.buildRecord and layoutHtmlReport for the system record.
   */
  private static final String PRODUCT_CODE = "E60S";
  /**
   * Name tables for the EnumFields; slot 0 is null because values start at 1, and each *_SIZES
   * array below has the same length as its names array.
   */
  private static final String[] STATUS_NAMES = {null, "Operational", "Redundant-Failure", "Minor-Failure", "Major-Failure", "Not Operational"};
  private static final String[] SYSTEM_STATUS_NAMES = {null, "Online", "Coming Online", "Offline", "Going Offline"};
  private static final String[] ADMIN_STATUS_NAMES = {null, "Online", "Offline"};
  private static final String[] PRODUCT_NAMES = {null, "ED5000", "EF6000", "ES1000"};

  private static final int[] STATUS_SIZES = {1, 1, 3, 2, 3, 3};
  private static final int[] SYSTEM_STATUS_SIZES = {1, 1, 1, 3, 2};
  private static final int[] ADMIN_STATUS_SIZES = {1, 1, 2};

  /**
   * OID tree walked by the poll; each node is built from its parent node plus one more component,
   * and the indentation mirrors that nesting.
   */
  static final OidNode ROOT_OBJ = new ChildMap(OidNode.NODE_1_3_6_1_4_1, 289);
    static final OidNode ROOT_CHILD = new OidNode(ROOT_OBJ, 1);

    static final OidNode SYSTEM_OBJ = new ChildMap(ROOT_OBJ, 2);
      static final OidNode SYSTEM_CHILD = new OidNode(SYSTEM_OBJ, 1);
        static final OidNode SYSTEM_ROOT = new ChildMap(SYSTEM_CHILD, 1);
          static final OidNode FRU_ROOT = new ChildMap(SYSTEM_ROOT, 1);
          static final OidNode PORT_ROOT = new ChildMap(SYSTEM_ROOT, 2);
          static final OidNode PORT_COUNT_ROOT = new ChildMap(SYSTEM_ROOT, 3);
  static final int MAX_PORTS = 289;

  static final OidNode FRU_FIELDS    = new ChildMap(FRU_ROOT, 1);
  static final OidNode FRU_INDEX     = new ChildMap(FRU_ROOT, 2);
  static final OidNode FRU_SLOT      = new ChildMap(FRU_ROOT, 3);
  static final OidNode PORT_FIELDS   = new ChildMap(PORT_ROOT, 1);
  static final OidNode PORT_INDEX    = new ChildMap(PORT_ROOT, 2);
  static final OidNode PORT_SLOT     = new ChildMap(PORT_ROOT, 3);
  
  static final OidNode COUNT_FIELDS  = new ChildMap(PORT_COUNT_ROOT, 1);
  static final OidNode COUNT_INDEX   = new ChildMap(PORT_COUNT_ROOT, 2);
  static final OidNode COUNT_SLOT    = new ChildMap(PORT_COUNT_ROOT, 3);

  /**
   * Maps each OID under FRU_FIELDS to a system field index for product type 1; indices 7 and 10
   * are skipped, so those fields get no value from this table.
   */
  static final OidNode[] ES1K_OBJECTS =
  {
    new OidEntry(FRU_FIELDS, 1, INDEX_ZERO, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 2, INDEX_ONE, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 3, INDEX_TWO, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 4, INDEX_THREE, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 5, INDEX_FOUR, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 6, INDEX_FIVE, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 7, INDEX_SIX, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 8, INDEX_EIGHT, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 9, INDEX_NINE, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 10, INDEX_ELEVEN, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 11, INDEX_TWELVE, LEVEL_ONE),
    new OidEntry(FRU_FIELDS, 12, INDEX_THIRTEEN, LEVEL_ONE),
  };

  /**
   * Same layout under PORT_FIELDS, used for product type 2 and as the fallback list for any other
   * type.
   */
  static final OidNode[] ES1K_PORT_OBJECTS =
  {
    new OidEntry(PORT_FIELDS, 1, INDEX_ZERO, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 2, INDEX_ONE, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 3, INDEX_TWO, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 4, INDEX_THREE, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 5, INDEX_FOUR, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 6, INDEX_FIVE, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 7, INDEX_SIX, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 8, INDEX_EIGHT, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 9, INDEX_NINE, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 10, INDEX_ELEVEN, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 11, INDEX_TWELVE, LEVEL_ONE),
    new OidEntry(PORT_FIELDS, 12, INDEX_THIRTEEN, LEVEL_ONE),
  };
  
  /**
   * List for product type 3; it also fills field 7, so only field 10 is left to product detection.
   */
  static final OidNode[] ES1K_FRU_OBJECTS =
  {
    new OidEntry(COUNT_FIELDS, 1, INDEX_ZERO, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 2, INDEX_ONE, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 3, INDEX_TWO, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 4, INDEX_THREE, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 5, INDEX_FOUR, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 6, INDEX_FIVE, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 7, INDEX_SIX, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 8, INDEX_SEVEN, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 9, INDEX_EIGHT, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 10, INDEX_NINE, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 11, INDEX_ELEVEN, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 12, INDEX_TWELVE, LEVEL_ONE),
    new OidEntry(COUNT_FIELDS, 13, INDEX_THIRTEEN, LEVEL_ONE),
  };
  /**
   * Position of the OID component that the FRU state compares with 2 to tell FRU rows from the end
   * of the FRU walk.
   */
  static final int PRODUCT_INDEX = PORT_INDEX.getDepth() - 1;
        
  /**
   * Detected product type, 0 until detection; it selects the OID lists, FRU id packing and port
   * attach IDs, and is mirrored into fields[10].
   */
  private int productType;

  /**
   * Port discovery goes on only while the index grows: a reply whose last component is not greater
   * than the previous one ends the poll, e.g. 12 after 12.
   */
  private int currentIndex;     // last successfully scanned port index
  private int previousIndex;    // previously scanned port index
  
  /**
   * Set from the two count replies in the es1kPortCounts state.
   */
  private int portCount1k;      // total number of ES1000 1K ports from scan
  private int portCount2k;      // total number of ES1000 2K ports from scan

  /**
   * handleResponse and processData switch on ordinal(), so the order of these constants must match
   * their case numbers 0 to 6.
   */
  static enum PollState
  {
    determineProduct,
    system,                   // reading system object table
    fru,                      // reading FRU tables
    portDiscovery,            // attempting to locate next port index
    port,                     // read next port
    es1kPortCounts,           // read 1K & 2K port counts
    es1kPort;                 // read ES1000 port records
  }

  /**
   * Current poll step; onClose sets it back to determineProduct.
   */
  private PollState pollState;



  /** create a new DataStore Record address & write initial empty values */
  Ef6000Sys()
  {
    super(' ');
    // findSpace and writeRecord run under the DataStore lock, so no other holder of the lock can
    // take the same space between the two calls.
    synchronized(DataStore.lock)
    {
      address = DataStore.findSpace(flags);
      // beginPoll must run before writeRecord so the record is first written with empty fields.
      beginPoll();
      DataStore.writeRecord(this);
    }
  }

  /** re-create an Ef6000Sys object from DataStore file */
  Ef6000Sys(RandomAccessFile rFile)
  throws IOException
  {
    super(' ');
    // The default field objects must exist before readAll fills them from the file.
    beginPoll();                                   // create default field objects
    DataField.readAll(fields, rFile);
    // Restores productType from the MIB Type field read back from the file, through getMaxLength.
    productType = (int)fields[10].getMaxLength();
  }

  /** Create empty data fields for DataStore & reset the product type. */
  @SuppressWarnings("unchecked")
  protected void beginPoll()
  {
    // Fourteen system fields in record order; buildRecords copies them into slots 0 to 13.
    fields = new DataField[14];
    fields[0] = new InputField("Current Time", 64);
    fields[1] = new InputField("Boot Time", 64);
    fields[2] = new InputField("Firmware Version", 24);
    fields[3] = new InputField("Type", 64);
    fields[4] = new InputField("Model Number", 64);
    fields[5] = new InputField("Manufacturer", 64);
    fields[6] = new InputField("Manufacturer's Plant", 64);
    fields[7] = new InputField("Sequence Number", 64);
    fields[8] = new InputField("EC Level Id.", 64);
    fields[9] = new InputField("Serial Number", 64);
    fields[10] = new EnumField("MIB Type", PRODUCT_NAMES);
    fields[11] = new EnumField("Status", STATUS_NAMES, STATUS_SIZES);
    fields[12] = new EnumField("System Status", SYSTEM_STATUS_NAMES, SYSTEM_STATUS_SIZES);
    fields[13] = new EnumField("Admin. Status", ADMIN_STATUS_NAMES, ADMIN_STATUS_SIZES);
    // Map 0 holds FRUs, map 1 ports found by discovery, and map 2 ports from the port-table walk,
    // each keyed by an integer id.
    subObjects = new HashMap[3];
    subObjects[0] = new HashMap<Integer, FibreSubObject>();
    subObjects[1] = new HashMap<Integer, FibreSubObject>();
    subObjects[2] = new HashMap<Integer, FibreSubObject>();

    // Reset so the product type is detected again on the next poll.
    productType = 0;
  }

  /** Put the serial number into parent field 2 before building the report. */
  ReportBuilder buildReport(FibreDevice parent)
  {
    // The serial number goes into the parent's field 2 before the base report is built, so the
    // report sees it.
    parent.setField(2, fields[9].toString());
    return super.buildReport(parent);
  }

  /** Handle McData-specific pointer fields. */
  String describeField(int fldId)
  {
    String desc;
    // Negative ids are pseudo fields: -1 and -4 give fixed text, -2 the Type field, -3 the serial
    // number; other ids go to the generic SNMP handler.
    switch(fldId)
    {
      case -1:
        desc = "McData";
        break;
      case -2:
        desc = fields[3].toString();
        break;
      case -3:
        desc = fields[9].toString();
        break;
      case -4:
        desc = "MCDATA_EF6000";
        break;
      default:
        desc = super.describeField(fldId);             // check generic SNMP fields
        break;
    }
    return desc;
  }

  byte getCategory()
  {
    return 77;
  }

  int getProductType()
  {
    return productType;
  }

  /** Construct sequential array of records for this McData system.
    * @return complete array of DataRecords describing this system.
    */
  private DataField[] buildRecords()
  {
    // Sixteen slots: the 14 system fields, then the FRU count and the port count; both counts are
    // cast to short, so sizes above 32767 would wrap.
    DataField[] records = new DataField[16];
    // add contained DataField records:
    for(int i=0; i<fields.length; i++)
      records[i] = fields[i];
    records[INDEX_FOURTEEN] = new ShortField("Number of FRU records");
    records[INDEX_FIFTEEN] = new ShortField("Number of Port records");
    ((ShortField)records[INDEX_FOURTEEN]).setValue((short)subObjects[0].size());
    ((ShortField)records[INDEX_FIFTEEN]).setValue((short)(subObjects[1].size() + subObjects[2].size()));
    // For any type but 3, the port count is replaced by the number of discovered ports that hold
    // data (10 ports with 8 holding data gives 8), and map 2 is not counted.
    if(productType != ROLE_THREE)
    {
      // count number of active ports for system record port count
      Integer[] keys = sortedKeys(1, false);
      short count = 0;
      for(int i=0; i<keys.length; i++)
        if(((Ef6000Port)subObjects[1].get(keys[i])).hasData())
          count++;
      ((ShortField)records[INDEX_FIFTEEN]).setValue(count);
    }
    return records;
  }
  
  private OidNode[] getCurrentObjects()
  {
    // Type 0 (not yet detected) and any value above 3 fall to the default branch, log an error and
    // use the port list.
    switch(productType)
    {
    case ROLE_ONE:
      return ES1K_OBJECTS;
    case ROLE_THREE:
      return ES1K_FRU_OBJECTS;
    case ROLE_TWO:
    default:
      if(productType != ROLE_TWO)
        LogWriter.addEntry(ERROR_BASE + 621, "INVALID ProductMIB: "+ productType);
    }
    return ES1K_PORT_OBJECTS;
  }

  /** Send the next SNMP request for the current poll state.
    */
  boolean handleResponse(Snmpmgr snmpManager)
  throws PelmeLorException
  {
    // Traces the poll state only when Config flag 64 is set.
    if(Config.hasFlag(64))
      LogWriter.addEntry(ERROR_BASE + 422, "Ef6000 Poll State: " + pollState);
    
    // determine next action based on current poll state:
    switch(pollState.ordinal())
    {
    // A GetNext on SYSTEM_ROOT returns the first object below it; processData reads the product
    // type from that reply's OID.
    case 0:     // determineProduct
      snmpManager.setObjCount(1);
      snmpManager.setObjId(1, SYSTEM_ROOT.toOid());
      snmpManager.sendGetNextRequest();
      break;
    case 1:     // system
      // re-query cached object list:
      sendSnmpGet(oidPrefix, getCurrentObjects(), snmpManager, "");
      break;
    case 2:     // fru
      snmpManager.setObjCount(1);
      // processData sets communityString to each reply's OID, so every GetNext moves one row
      // further through the FRU table; the first starts from the OID seeded when the system state
      // finished.
      snmpManager.setObjId(1, communityString);
      snmpManager.sendGetNextRequest();
      break;
    case 3:     // portDiscovery (try next index for attachId #1)
      snmpManager.setObjCount(1);
      // A GetNext after the current index under the first attach ID finds the next port index;
      // with currentIndex 0 it finds the first port.
      snmpManager.setObjId(1, Ef6000Port.getAttachIds(productType)[0].toOid() +'.'+ currentIndex);
      if(Config.hasFlag(1088))
        LogWriter.addEntry(ERROR_BASE + 462, "Discovery: " + snmpManager.getObjId(1));
      snmpManager.sendGetNextRequest();
      break;
    case 4:     // port (get all objects for current port index)
      {
        String suffix = "." + currentIndex;
        // Fetches every attach-ID object of this port by appending the port index to each OID.
        sendSnmpGet(oidPrefix, Ef6000Port.getAttachIds(productType), snmpManager, suffix);
      }
      break;
    case 5:     // getEs1kPortCount
      // A plain Get of the two count objects; both replies are handled in the es1kPortCounts
      // state.
      snmpManager.setObjCount(2);
      snmpManager.setObjId(1, Es1000Port.STATE_ENTRY.toOid());
      snmpManager.setObjId(2, Es1000Port.STATUS_ENTRY.toOid());
      snmpManager.sendGetRequest();
      break;
    case 6:     // es1kPort
      snmpManager.setObjCount(1);
      // Walks the port tables the same way as the FRU state, starting from the last reply's OID.
      snmpManager.setObjId(1, communityString);
      snmpManager.sendGetNextRequest();
      break;
    default:
      LogWriter.addEntry(ERROR_BASE + 625, "(performPoll) UNHANDLED STATE: " + pollState);
      break;
    }
    // Returns true for every state, including an unhandled one.
    return true;
  }

  boolean accepts(FibreDevice parent, char format)
  {
    boolean ok = true;
    // The report holds the parent record, then this system record at the parent's previous-state
    // offset, then the sub-objects of maps 0, 1 and 2 in sorted key order.
    ReportFile rptFile = new ReportFile(parent, format);
    try
    {
      rptFile.appendBytes(parent.buildRecord(format));
      // write 1st EF6000 (system) record:
      rptFile.setTransferOffset(parent.getPreviousState());
      rptFile.appendBytes(encodeRecords());
      for(int m=0; m<subObjects.length; m++)
      {
        Integer[] keys = sortedKeys(m, true);
        for(int i=0; i<keys.length; i++)
        {
          FibreSubObject subObj = (FibreSubObject)subObjects[m].get(keys[i]);
          // Null entries are skipped.
          if(subObj != null)
            rptFile.appendBytes(subObj.getBytes2());
        }
      }
    }
    catch(Exception ex)
    {
      if(ok)
        LogWriter.addEntry(ERROR_BASE + 623, "FAILED TO WRITE REPORT [" + rptFile + "]: " + ex);
      ok = false;
    }
    // closeReport runs on both paths and is told whether every append succeeded.
    rptFile.closeReport(ok);
    return ok;
  }

  byte[] encodeRecords()
  {
    // Encodes the 16 records from buildRecords under PRODUCT_CODE, using FIELD_TYPES.
    byte[] rptBytes = DataField.buildRecord(PRODUCT_CODE, buildRecords(),
                                            FIELD_TYPES);
    return rptBytes;
  }

  /** create example report for web page field definition display.
    * @param type table type (0=datastore,1=report)
    */
  static String getReportHtml(int type)
  {
    Ef6000Sys sys = null;
    // Any exception during construction leaves sys null, which returns the message paragraph
    // below.
    try { sys = new Ef6000Sys(null); } catch(Exception ex) {}
    if(sys == null)
      return "<p>No Ef6000Sys object!</p>\n";
    switch(type)
    {
    // Type 0 lays out the stored fields, type 1 the built report records; any other type gets the
    // bad-type message.
    case 0:         // show record from DataStore
      return DataField.layoutHtmlDataStore(sys.fields, sys.getKey(), "McData SystemArea");
    case 1:
      return DataField.layoutHtmlReport(sys.buildRecords(), FIELD_TYPES,
                                        PRODUCT_CODE, "McData SystemArea");
    }
    return "<p>Bad Type: "+type+"</p>\n";
  }

  void onInit()
  {
    // Logs the system line, then one line for each sub-object in the three maps.
    LogWriter.addEntry(ERROR_BASE + 201, "  " + describe() + " McData (EF6000) Sys");
    for(int i=0; i<3; i++)
    {
      Integer[] keys = sortedKeys(i, true);
      for(Integer key : keys)
      {
        FibreSubObject subObj = getSubObject(i, key);
        LogWriter.addEntry(ERROR_BASE + 202, "   " + subObj.describe() +" "+ subObj);
      }
    }
  }

  void onClose()
  {
    // Resets the walk so the next poll starts with product detection and port discovery begins
    // again at index 0.
    pollState = PollState.determineProduct;              // set initial poll state:
    currentIndex = 0;
    previousIndex = 0;
  }

  @SuppressWarnings("unchecked")
  ScanOutcome processData(String oidStr, byte[] tgtBytes)
  {
    // communityString keeps the reply OID so that the walking states can start their next GetNext
    // from it; target is the reply value as text.
    communityString = oidStr;
    oidPrefix = SnmpOid.parseOid(oidStr);
    target = new String(tgtBytes);
    
    // determine next action based on current poll state:
    switch(pollState.ordinal())
    {
    case 0:     //determineProduct:
      // A reply OID no deeper than SYSTEM_ROOT has no component at that depth to give a product
      // type, so the poll stops with an error.
      if(oidPrefix.length -1 < SYSTEM_ROOT.getDepth())
      {
        LogWriter.addEntry(ERROR_BASE + 624, "UNABLE TO DETERMINE TYPE");
        return ScanOutcome.ERROR;
      }
      pollState = PollState.system;
      // save product type locally as well as user-viewable field
      productType = oidPrefix[SYSTEM_ROOT.getDepth()];
      ((EnumField)fields[10]).setValue(productType);
      // fall through: store this response as a system object too
    case 1:     // system (re-query complete product/FRU/port tables)
      // An OID not in the list ends the poll with an error; the system state ends once the value
      // for the list's last entry arrives.
      final OidNode[] objList = getCurrentObjects();
      int index = OidNode.indexOf(oidPrefix, objList);
      if(index >= 0)
        fields[index].setValue(target);
      else
      {
        LogWriter.addEntry(ERROR_BASE + 500, "Unexpected Obj: [" + index + "] - " + oidStr);
        return ScanOutcome.ERROR;
      }
      if(index == objList[objList.length - 1].getIndex())
      {
        pollState = PollState.fru;
        // Seeds the FRU walk at the first product object with .0.0 appended, so the first GetNext
        // returns the first FRU row.
        communityString = Ef6000Fru.getProductObjects(productType)[0].toOid() +".0.0";
      }
      break;
    case 2:     // FRU record
      // A reply with at least 17 components and 2 at PRODUCT_INDEX is a FRU row; anything else
      // means the walk has left the FRU table.
      if(oidPrefix.length >= 17 && oidPrefix[PRODUCT_INDEX] == 2)
      {
        // The last two OID components and productType are packed into the FRU key; a FRU is
        // created and registered the first time its key appears.
        int id = Ef6000Fru.packId(productType, oidPrefix[oidPrefix.length-2], oidPrefix[oidPrefix.length-1]);
        Ef6000Fru fru = (Ef6000Fru)subObjects[0].get(new Integer(id));
        if(fru == null)
        {
          fru = new Ef6000Fru(id, this);
          addSubObject(0, fru);
        }
        fru.store(oidPrefix, target, productType);
      }
      else
      {
        // Type 3 reads the port counts and port tables; the other types search for ports one index
        // at a time.
        pollState = (productType == ROLE_THREE ? PollState.es1kPortCounts : PollState.portDiscovery);
      }
      break;
    case 3:     // portDiscovery (try next index for attachId #1)
      // A reply outside the first attach ID means there are no more ports.
      if(Ef6000Port.getAttachId(productType).isUnder(oidPrefix))
      {
        previousIndex = currentIndex;
        currentIndex = oidPrefix[oidPrefix.length-1];
        if(currentIndex > previousIndex)
          pollState = PollState.port;
        else
          return ScanOutcome.ALL_DONE;         // exit immediately if index is not greater than previous
      }
      else
        return ScanOutcome.ALL_DONE;
      // fall through: store this response for the new port
    case 4:     // port (got response to OID request)
      {
        // The last OID component is the port index and map key; the discovery reply falls through
        // to here so it is stored too, and a true result from storeField returns to discovery.
        int key = oidPrefix[oidPrefix.length -1];
        Ef6000Port port = (Ef6000Port)subObjects[1].get(new Integer(key));
        if(port == null)
        {
          port = new Ef6000Port(key, this);
          addSubObject(1, port);
        }
        // pass current attach IDs for detection:
        if(port.storeField(oidPrefix, target, productType))
          pollState = PollState.portDiscovery;
      }
      break;
    case 5:     // getEs1kPortCount
      // rescan stays true for the status-entry reply or an unexpected OID, which moves on to the
      // port walk; only the state-entry reply stays here for the second count. A non-numeric count
      // makes parseInt throw NumberFormatException.
      boolean rescan = true;
      OidNode obj = OidNode.findNode(oidPrefix);
      if(obj == Es1000Port.STATE_ENTRY)
      {
        portCount1k = Integer.parseInt(target);
        rescan = false;
      }
      else if(obj == Es1000Port.STATUS_ENTRY)
        portCount2k = Integer.parseInt(target);
      else
        LogWriter.addEntry(ERROR_BASE + 620, "INVALID 1k PORT COUNT: " + oidStr);
      
      // move on to the port records unless this was the 1k port count
      if(rescan)
        pollState = PollState.es1kPort;
      break;
    case 6:     // getEs1kPort
      OidNode[] objs = null;
      // If an OID is under both roots, the second check wins and it is treated as secondary.
      if(Es1000Port.DESC_SYSTEM.isUnder(oidPrefix))
        objs = Es1000Port.PRIMARY_FIELDS;
      if(Es1000Port.DESC_SYSTEM_ALT.isUnder(oidPrefix))
        objs = Es1000Port.SECONDARY_FIELDS;
      
      // stop when the response is outside both port tables
      if(objs == null)
        return ScanOutcome.ALL_DONE;

      // Primary-table ports get 256 added to the key, keeping them apart in map 2 from secondary
      // ports with indices below 256: index 5 gives key 261 if primary, 5 if secondary.
      int key = oidPrefix[oidPrefix.length -1];
      if(objs == Es1000Port.PRIMARY_FIELDS)
        key = key + 256;
      Es1000Port port = (Es1000Port)subObjects[2].get(new Integer(key));
      if(port == null)
      {
        port = new Es1000Port(key, this);
        addSubObject(2, port);
      }
      port.storeField(oidPrefix, target);
      break;
    default:
      LogWriter.addEntry(ERROR_BASE + 625, "UNHANDLED STATE: " + pollState);
      return ScanOutcome.ERROR;
    }
    // Every reply that reaches this point keeps the poll going.
    return ScanOutcome.CARRY_ON;
  }
}
