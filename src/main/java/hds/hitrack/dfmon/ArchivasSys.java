/*
 * Polls an archive system over SNMP and turns the results into a stored record and an XML report.
 * Polling is a state machine driven by pollState: handleResponse sends the request for the current
 * state, and processData stores each reply and picks the next state. The poll moves from the
 * sixteen system fields to a walk of node rows and then a walk of storage rows. System values land
 * in the fields array at the positions named by the index constants, while each node or storage
 * row becomes a sub-object in one of two maps keyed by its row index. accepts writes the fields
 * and both maps into a report, and the constructors either create the record in DataStore or
 * reload it from a file.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class ArchivasSys extends SnmpDeviceBase {

   //------------------------------------------------------------------------------------------
   // Constants
   //------------------------------------------------------------------------------------------

   static final int permitChanges          =  0;
   static final int currentTimestamp       =  1;
   static final int runState               =  2;
   static final int state                  =  3;
   static final int totalCapacity          =  4;
   static final int protectedSpace         =  5;
   static final int usedSpace              =  6;
   static final int fileCount              =  7;
   static final int arcVersion             =  8;
   static final int mibVersion             =  9;
   static final int protectionStatus       = 10;
   static final int retentionStatus        = 11;
   static final int authenticationStatus   = 12;
   static final int scavengingStatus       = 13;
   static final int clusterBalanceStatus   = 14;
   static final int garbageCollectionStatus= 15;
   static final int sectionCount           = 16;

   // permit change values

   static final int noneLevel  = 0;
   static final int yesLevel   = 1;
   static final int noLevel    = 2;

   private static final String[] permitChangeLabels = new String [] {
      null,
      "Yes",
      "No"
   };

   // run state values

   private static final String[] runStateLabels = new String [] {
      null,
      "Ok",
      "Starting Up",
      "Low On Space",
      "System Recovering",
      "Out Of Space",
      "Unrecoverable Error",
      "Internal Error"
   };

   // status values

   private static final String[] statusLabels = new String [] {
      null,
      "Waiting",
      "Stopped",
      "Completed",
      "Ongoing",
      "Running",
      "Fixing",
      "Unrecoverable"
   };

   private static final String[] priorityLabels = new String [] {
      null,
      "Low",
      "Medium",
      "High"
   };

   /**
    * Severity level per run state, indexed like runStateLabels and passed with them to the Run
    * State field; for example, value 3 (Low On Space) gives level 2 and value 5 (Out Of Space)
    * gives level 3.
    */
   static final int[] runStateLevels = new int[] {
      0,  // 0
      1,  // 1
      1,  // 2
      2,  // 3
      1,  // 4
      3,  // 5
      3,  // 6
      3,  // 7
   };

   // order for choice fields

   static final int[] statusOrder = new int[] {
      0,   // none
      4,   // waiting
      4,   // stopped
      1,   // completed
      1,   // ongoing
      1,   // running
      4,   // fixing
      3,   // unrecoverable
   };
   
   // values for choice fields

   static final int[] statusValues = new int[] {
      0,   // none
      -1,  // waiting
      0,   // stopped
      1,   // completed
      2,   // ongoing
      3,   // running
      4,   // fixing
      5,   // unrecoverable
   };

   static final int[] levelThresholds = new int[] {
      0,    // 0
      10,   // 1
      20,   // 2
      30,   // 3
   };


   // node list is sub class map 0
   // storage list is sub class map 1

   static final String systemAreaTag    = "SystemArea";
   static final String nodeListTag      = "NodeList";
   static final String storageListTag   = "StorageList";

   private static final int rootPosition = 19312;

   /**
    * The device subtree sits at rootPosition under the 1.3.6.1.4.1 node, and every OID below is
    * built relative to it.
    */
   static final OidNode archivasRoot  = new ChildMap(OidNode.NODE_1_3_6_1_4_1, rootPosition);

private static final int defaultTimeout = 90000;
   /**
    * sysOid, nodeOid, storageRootOid and protectionRootOid are branches 1, 2, 4 and 5 under
    * archivasRoot.
    */
   static final OidNode sysOid         = new ChildMap(archivasRoot, 1);
   static final OidNode nodeOid        = new ChildMap(archivasRoot, 2);

   static final OidNode storageRootOid    = new ChildMap(archivasRoot, 4);
   static final OidNode protectionRootOid = new OidNode(archivasRoot, 5);

   static final OidNode nodeCountOid         = new OidNode(storageRootOid, 1);
   static final OidNode nodeTableOid         = new ChildMap(storageRootOid, 2);

   static final OidNode storageCountOid      = new OidNode(storageRootOid, 3);
   static final OidNode storageStatusOid     = new OidNode(storageRootOid, 4);
   static final OidNode storageCapacityOid   = new OidNode(storageRootOid, 5);
   static final OidNode storageUsageOid      = new OidNode(storageRootOid, 6);

   static final OidNode statusOid            = new OidNode(protectionRootOid, 7);

   /**
    * Each entry's position equals its third constructor argument, which lets OidNode.indexOf map a
    * reply straight to a fields slot; the last entry, garbageCollectionStatus at 15, is the reply
    * that processData waits for before it leaves the system state.
    */
   private static final OidNode[] statusOids = new OidNode[] {
      new OidEntry(sysOid,            2, permitChanges          , 1),
      new OidEntry(nodeOid,           1, currentTimestamp       , 1),
      new OidEntry(nodeOid,           2, runState               , 1),
      new OidEntry(nodeOid,           3, state                  , 1),
      new OidEntry(nodeOid,           5, totalCapacity          , 1),
      new OidEntry(nodeOid,           6, protectedSpace         , 1),
      new OidEntry(nodeOid,           7, usedSpace              , 1),
      new OidEntry(nodeOid,           8, fileCount              , 1),
      new OidEntry(nodeOid,           9, arcVersion             , 1),
      new OidEntry(nodeOid,          10, mibVersion             , 1),
      new OidEntry(nodeCountOid,      1, protectionStatus       , 1),
      new OidEntry(nodeTableOid,      1, retentionStatus        , 1),

      new OidEntry(storageCountOid,   1, authenticationStatus   , 1),
      new OidEntry(storageStatusOid,  1, scavengingStatus       , 1),
      new OidEntry(storageCapacityOid,1, clusterBalanceStatus   , 1),
      new OidEntry(storageUsageOid,   1, garbageCollectionStatus, 1)
   };

   //------------------------------------------------------------------------------------------
   // Single-object data
   //------------------------------------------------------------------------------------------

   private PollState pollState;

   //------------------------------------------------------------------------------------------
   // Constructors
   //------------------------------------------------------------------------------------------

   // new object, written to the data store

   ArchivasSys () {
      super('\u00a0');
      
      // Holding the lock keeps finding space, building fields and writing the record together, so
      // no other holder of DataStore.lock runs between the address being chosen and the record
      // being written.
      synchronized(DataStore.lock) {
         address =  DataStore.findSpace(flags);
         
         // beginPoll must run before writeRecord, since fields is null until beginPoll creates it.
         beginPoll();
         DataStore.writeRecord(this);
      }
   }

   // used when opened from datastore

   ArchivasSys(RandomAccessFile r) throws IOException {
      super('\u00a0');
      // Fields are built first so that readAll has typed slots to fill from the file.
      beginPoll();

      DataField.readAll(fields, r);
   }

   //------------------------------------------------------------------------------------------
   // Protected methods
   //------------------------------------------------------------------------------------------

   protected void beginPoll() {

      // Replaces the fields array and both sub-object maps with fresh ones, so values from any
      // earlier poll are dropped; the slot order follows the index constants.
      fields = new DataField[sectionCount];

      fields[0] = new EnumField("Permit Changes", permitChangeLabels);
      fields[1] = new InputField("Current Timestamp",24);
      fields[2] = new EnumField("Run State", runStateLabels, runStateLevels);
      fields[3] = new InputField("State", 200);
      fields[4] = new LongField("Total Capacity");
      fields[5] = new LongField("Protected Space");
      fields[6] = new LongField("Used Space");
      fields[7] = new LongField("File Count");
      fields[8] = new InputField("ArC Version", 30);
      fields[9] = new InputField("MIB Version", 30);
      // All six status fields share statusLabels, statusOrder and statusValues, which are parallel
      // arrays indexed by the raw status code; code 3 (Completed) has order 1 and value 1, while
      // code 1 (Waiting) has order 4 and value -1.
      fields[10] = new NumericChoiceField(
				 "Protection Status", statusLabels, statusOrder, statusValues);
      fields[11] = new NumericChoiceField(
				 "Retention Status", statusLabels, statusOrder, statusValues);
      fields[12] = new NumericChoiceField(
				 "Authentication Status", statusLabels, statusOrder, statusValues);
      fields[13] = new NumericChoiceField(
				 "Scavenging Status", statusLabels, statusOrder, statusValues);
      fields[14] = new NumericChoiceField(
				 "Cluster Balance Status", statusLabels, statusOrder, statusValues);
      fields[15] = new NumericChoiceField(
				 "Garbage Collection Status", statusLabels, statusOrder, statusValues);

      // Map 0 holds ArchivasNode rows and map 1 holds ArchivasStorage rows, each keyed by the
      // Integer row index taken from instanceIndex[0].
      subObjects = new HashMap[2];

      subObjects[0] = new HashMap(4, 0.75f);  // Nodes
      subObjects[1] = new HashMap(16, 0.75f); // Storage
   }

   ReportBuilder buildReport(FibreDevice device) {

      // if no serial number, construct it

      if (device.getField(2).length() < 1) {
         // When device field 2 is empty, a serial number is created from the device and a status
         // flag is set on it before the base class builds the report.
         device.setField(2,
	       createSerialNumber(null, device));

         // set status flag

         device.updateStatus(0,
	                                   524288);
      }

      return super.buildReport(device);
   }

   //------------------------------------------------------------------------------------------
   // Package methods
   //------------------------------------------------------------------------------------------

   byte getCategory() {
      return 72;
   }

   String describeField(int inField) {
      String outField;

      // Negative codes -1 to -4 give fixed names for this device type, and any other code is
      // passed on to the base class.
      switch (inField) {
      case -4:
         outField = "Archivas";
         break;

      case -2:
         outField = "HCAP";
         break;

      case -1:
         outField = "Archivas";
         break;

      case -3:
         outField = "Unknown";
         break;
            
      default:
         outField = super.describeField(inField);
         break;
      }

      return outField;
   }

   int getRetryCount() {
      return 2;
   }
   
   //------------------------------------------------------------------------------------------
   // Base Object implemantation
   //------------------------------------------------------------------------------------------

   boolean handleResponse(Snmpmgr telnet)
      throws PelmeLorException {

      // The first switch picks the column list for the node or storage states; for the system
      // state it leaves the list null, because that state uses statusOids instead.
      OidNode[] childTypes = null;

      if (Config.hasFlag(64)) {
         LogWriter.addEntry(90401,"performPoll state: "+pollState);
      }

      switch(pollState) {
      case nodeDiscovery:
      case node:
         childTypes = ArchivasNode.childTypes;
         break;

      case storageDiscovery:
      case storage:
         childTypes = ArchivasStorage.fieldTypes;
         break;
      }

       switch(pollState) {
      case nodeDiscovery:
      case storageDiscovery:
         // Discovery asks for one OID, made of the table's first column plus the current index,
         // and sends it as GETNEXT so that the reply names the next existing row.
         telnet.setObjCount(1);
	    
	 telnet.setObjId(1,
	       // object type
	       childTypes[0].toOid() +

               // index
	       formatOidIndex());

	 if (Config.hasFlag(1088)) {
	    LogWriter.addEntry(90402,"Discovery: " +
	          telnet.getObjId(1));
	 }

         telnet.sendGetNextRequest();
         break;

      case node:
      case storage:
         // Once a row is found, all of its columns are fetched in one GET at that row's index.
         sendSnmpGet(oidPrefix, childTypes, telnet, formatOidIndex());
	 break;

      case system:
	 // System values are scalars, so the index suffix is empty.
	 sendSnmpGet(oidPrefix, statusOids, telnet, "");
	 break;

      // Any other state sends nothing and returns false.
      default:
         return false;
      }

      return true;
   }

   // output report

   boolean accepts(FibreDevice device, char reportType) {

      // write header
			  
      ReportFile writer = new ReportFile(device, reportType);
      // success stays false unless every append completes, and closeReport is called in both cases
      // with that result.
      boolean success = false;
    
      try {
         writer.appendText(device.buildReportXml(reportType));
	     // The transfer offset comes from the device's previous state and is set right after the
	     // header is written.
	     writer.setTransferOffset(device.getPreviousState());

         writer.appendText(
               '<'+systemAreaTag+">"+"\r\n");

         // Each non-null field becomes one XML element, in field order.
         for (int count = 0; count < fields.length; ++count) {
            if (fields[count] != null) {
               writer.appendText(
               NetUtil.toXml(fields[count]));
            }
         }

         writer.appendText("</"+systemAreaTag+">"+"\r\n");

         // output Node information

         writer.appendText('<'+nodeListTag+" count=\""+
	       subObjects[0].size()+"\">"+"\r\n");

         // The count attribute is the map size, and the rows are then written in the order that
         // sortedKeys returns.
         Integer[] keys = sortedKeys(0, true);
 
         for (int count = 0; count < keys.length; ++count) {
            ArchivasNode subObject = (ArchivasNode) subObjects[0].get(keys[count]);

            if (subObject != null) {
               writer.appendText( subObject.toXml());
            }
         }

        writer.appendText("</"+nodeListTag+">"+"\r\n");

        // output Storage information

        writer.appendText('<'+storageListTag+" count=\""+
	       subObjects[1].size()+"\">"+"\r\n");

         keys = sortedKeys(1, true);
 
         for (int count = 0; count < keys.length; ++count) {
            ArchivasStorage subObject = (ArchivasStorage) subObjects[1].get(keys[count]);

            if (subObject != null) {
               writer.appendText(subObject.toXml());
            }
         }

        writer.appendText("</"+storageListTag+">"+"\r\n");
        writer.appendText("</Report>"+"\r\n");

        success = true;
      }

      catch (Exception fail) {
         // Any exception from building or appending text is logged together with the writer and
         // leaves success false.
         LogWriter.addEntry(90603,"FAILED TO CREATE REPORT ["+writer+"]: "+fail);
      }

      writer.closeReport(success);
      return success;
   }

   // display data store as HTML

   static String htmlReport(int viewType) {
      // A throwaway instance is built through the file constructor with a null file only to get a
      // laid-out fields array; if construction fails for any reason, a short explanatory paragraph
      // is returned instead.
      ArchivasSys sambaServer = null;

      try {
         sambaServer = new ArchivasSys(null);
      }

      catch (Exception fail) {
         // do nothing
      }

      if (sambaServer == null) {

         // no object

         return "<p>No ArchivasSys object!</p>\n";
      }

      String display;

      // View 0 lays out the field definitions against the record key, and view 1 shows the XML
      // report shape with SystemArea inside Report; any other value returns an error paragraph.
      switch (viewType) {
      case 0:

         // display field details

         display = DataField.layoutHtmlDataStore(sambaServer.fields,
             sambaServer.getKey(),
             "Archivas Sys");
         break;

      case 1:

         // display as report

         display = DataField.layoutXmlReport(sambaServer.fields,
             (int []) null, systemAreaTag, "Report");
         break;
            
      default:
         // bad input

         display = "<p>Bad Type: "+viewType+"</p>\n";
      }

      return display;
   }

    // log this object and its sub-objects

    void onInit() {

      // Logs this object, then every node and every storage sub-object in sorted key order, group
      // 0 first and then group 1.
      LogWriter.addEntry(90201, "  "+
          describe()+" Archivas Sys");

      for (int group = 0; group < 2; ++group) {
         Integer[] keys = sortedKeys(group, true);

         for (int count = 0; count < keys.length; ++count) {
	    FibreSubObject subObject = getSubObject(group, keys[count]);

	    LogWriter.addEntry(90202, "   "+
                  subObject.describe()+
	          ' '+subObject);
	 }
      }
   }

    // reset the poll state

    void onClose() {
        // Sets the next poll back to its first step, the system fields, and drops the last parsed
        // OID.
        pollState = PollState.system;
        oidPrefix = null;
    }

   // store one SNMP response and advance the poll state

   ScanOutcome processData(String oid, byte[] data) {
      // The default is CARRY_ON so the poll continues; only the end of storage discovery returns
      // ALL_DONE, and an unmatched state returns ERROR.
      ScanOutcome returnStatus = ScanOutcome.CARRY_ON;
      // The reply bytes are turned into text using the platform default charset.
      target = new String(data);

        oidPrefix = SnmpOid.parseOid(oid);

      switch (pollState) {
      case nodeDiscovery:
         // When nextIndex rejects the returned OID, the node walk is over: the index is reset with
         // initIndex(1), and the next request starts storage discovery.
         if (!nextIndex(oidPrefix)) {
            // finished discovery - move to next state
            initIndex(1);
	    pollState = PollState.storageDiscovery;
	    break;
	 }

	 // There is no break here, so after switching to node the code falls into the node case and
	 // stores the discovery reply, already a first-column value, in the row it found.
	 pollState = PollState.node;

      case node:
         int xNode = instanceIndex[0];

         // A row is created the first time its index is seen and reused after that, so later
         // replies for that index update the same ArchivasNode.
         Integer xNodeIndex = new Integer(xNode);
         ArchivasNode xNodeData = (ArchivasNode)
	       subObjects[0].get(xNodeIndex);

	 if (xNodeData == null) {
            xNodeData = new ArchivasNode(xNode, this);
            addSubObject(0, xNodeData);
         }

         // A true result from storeField sends the poll back to node discovery, whose GETNEXT
         // looks past this row.
         if (xNodeData.storeField(oidPrefix, target)) {
            // returning to discovery
	    pollState = PollState.nodeDiscovery;
         }

	 break;

      case storageDiscovery:
         // Running off the storage table ends the whole poll with ALL_DONE and leaves pollState at
         // storageDiscovery until onClose resets it.
         if (!nextIndex(oidPrefix)) {
	    // exit because discovery has finished
            returnStatus = ScanOutcome.ALL_DONE;
	    break;
	 }

	 // Falls through just like the node case, storing the discovery reply in its storage row.
	 pollState = PollState.storage;

      case storage:
         int xIndex = instanceIndex[0];

         Integer xStorageIndex = new Integer(xIndex);
         ArchivasStorage xData = (ArchivasStorage)
	       subObjects[1].get(xStorageIndex);

	 if (xData == null) {
            xData = new ArchivasStorage(xIndex, this);
            addSubObject(1, xData);
         }

         if (xData.store(oidPrefix, target)) {
            // returning to discovery
	    pollState = PollState.storageDiscovery;
         }

	 break;

      case system:
         // Maps the returned OID back to the index of its statusOids entry, which is also the
         // index into fields.
         int xIndex2 = OidNode.indexOf(oidPrefix, statusOids);

	 // A reply whose OID matches no statusOids entry is ignored, and the state stays system.
	 if (xIndex2 >= 0) {
	    fields[xIndex2].setValue(target);

            // For example, a reply mapping to index 6 sets Used Space and the state stays system,
            // while index 15 sets Garbage Collection Status and starts node discovery with the
            // index reset.
            if (xIndex2 == 15) {
	       pollState = PollState.nodeDiscovery;
	       initIndex(1);
            }
         }

	 break;

      default:
         returnStatus = ScanOutcome.ERROR;
	 break;
      }

      return returnStatus;
   }

   /**
    * Poll steps in the order a poll visits them: the system scalars, then node discovery
    * alternating with node reads, then storage discovery alternating with storage reads.
    */
   private enum PollState {
      system,
      nodeDiscovery,
      node,
      storageDiscovery,
      storage
   }
}
