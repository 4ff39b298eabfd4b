package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class TitanSys extends SnmpDeviceBase {

    /** Response timeout period. */
    private static final int RESPONSE_TIMEOUT = 90 * 1000;
    /** Top level system object state. */
    static final int STATE_SYSTEM = 0;
    /** Power group discovery state. */
    static final int STATE_POWER_DISCOVERY = 1;
    /** Power group leaf state waiting for response. */
    static final int STATE_POWER = 2;
    /** Temperature sensor discovery state. */
    static final int STATE_TEMP_DISCOVERY = 3;
    /** Temperature sensor discovery leaf state waiting for response. */
    static final int STATE_TEMP = 4;
    /** Fan discovery state. */
    static final int STATE_FAN_DISCOVERY = 5;
    /** Fan discovery leaf state waiting for response. */
    static final int STATE_FAN = 6;
    /** Physical node discovery state. */
    static final int STATE_PNODE_DISCOVERY = 7;
    /** Physical node discovery leaf state waiting for response. */
    static final int STATE_PNODE = 8;
    /** First issue vnode discover action. */
    static final int STATE_VNODE_FIRST = 9;
    /** Virtual node discovery state. */
    static final int STATE_VNODE_DISCOVERY = 10;
    /** Virtual node leaf state waiting for response. */
    static final int STATE_VNODE = 11;
    /** Issue first system drive lookup. */
    static final int STATE_SYSDRIVE_FIRST = 12;
    /** Start discovery of system drive indexes.  */
    static final int STATE_SYSDRIVE_DISCOVERY = 13;
    /** Get properties of a single system drive.  */
    static final int STATE_SYSDRIVE = 14;
    /** Power sub-objects index. */
    static final int INDEX_POWER = 0;
    /** Temperature sub-objects index. */
    static final int INDEX_TEMP = 1;
    /** Fan sub-objects index. */
    static final int INDEX_FAN = 2;
    /** Cluster physical node sub-objects index. */
    static final int INDEX_PNODE = 3;
    /** Cluster virtual node sub-objects index. */
    static final int INDEX_VNODE = 4;
    /** System drive sub-objects index. */
    static final int INDEX_SYSDRIVE = 5;
    /** Basic title licensing sub-object index. */
    static final int INDEX_LICENSE = 6;
    /** Additional title licensing sub-object index. */
    static final int INDEX_LICENSE3 = 7;
    /** Extra sub-objects index. */
    static final int INDEX_EXTRA = 8;
    /** Sub-objects section names. */
    static final String SECTION_SYSTEM_AREA = "SystemArea";
    /** Sub-objects section names. */
    static final String SECTION_PS_CONFIG = "PsConfig";
    /** Sub-objects section names. */
    static final String SECTION_TEMPERATURE = "Temperature";
    /** Sub-objects section names. */
    static final String SECTION_FANS = "Fans";
    /** Sub-objects section names. */
    static final String SECTION_POWER = "Power";
    /** Sub-objects section names. */
    static final String SECTION_CLUSTER_PNODE = "ClusterPNode";
    /** Sub-objects section names. */
    static final String SECTION_CLUSTER_VNODE = "ClusterVNode";
    /** Sub-objects section names. */
    static final String SECTION_SYSTEM_DRIVES = "SystemDrives";
    /** Sub-objects section names. */
    static final String SECTION_LICENSES = "Licenses";
    /** Section names by sub-object index. */
    private static final String[] SECTION_NAMES = {
        SECTION_POWER, SECTION_TEMPERATURE, SECTION_FANS,
        SECTION_CLUSTER_PNODE, SECTION_CLUSTER_VNODE,
        SECTION_SYSTEM_DRIVES, SECTION_LICENSES, SECTION_LICENSES
    };
    /** Yes/no base enumeration strings. */
    private static final String[] YES_NO_LABELS = { null, "Yes", "No" };
    /** Cluster configuration enumeration strings. */
    private static final String[] CLUSTER_CONFIG_LABELS = {
        null, "Single Node", "Active Standby", "Active Active", "Unknown"
    };
    /** Quorum device status enumeration strings. */
    private static final String[] QUORUM_STATUS_LABELS = {
        "Unknown", "Unconfigured", "Offline", "Owned"
    };
    /** Security mode enumeration strings. */
    private static final String[] SECURITY_MODE_LABELS = {
        null, "Mixed", "Unix", "No Security", "Unknown"
    };
    /** SNMP mode enumeration strings. */
    private static final String[] SNMP_MODE_LABELS = {
        null, "Bilingual", "Version1", "Version2c", "Unknown"
    };
    /** Values paired with the SNMP mode labels. */
    static final int[] SNMP_MODE_LEVELS = {0, 4, 2, 4, 4};
    /** Configuration setting flag on/off. */
    private static String SYSTEM_DRIVE_FLAG = null;
    /** Vendor private enterprise number. */
    private static final int ENTERPRISE_NUMBER = 11096;
    /** Vendor root OID. */
    static final OidNode ROOT_OID = new ChildMap(OidNode.NODE_1_3_6_1_4_1, ENTERPRISE_NUMBER);
    /** Vendor branch under the root OID. */
    static final OidNode ENTERPRISE_OID = new OidNode(ROOT_OID, 6);
    /** Products branch. */
    static final OidNode PRODUCT_OID = new OidNode(ENTERPRISE_OID, 1);
    /** Product category branch. */
    static final OidNode BASE_OID = new ChildMap(PRODUCT_OID, 1);
    /** Base status OID. */
    static final OidNode STATUS_OID = new ChildMap(BASE_OID, 1);
    /** Branch three of the product category. */
    static final OidNode SUB_OID_3 = new OidNode(BASE_OID, 3);
    /** Branch four of the product category. */
    static final OidNode SUB_OID_4 = new OidNode(BASE_OID, 4);
    /** Branch five, parent of the virtual node and system drive groups. */
    static final OidNode INFO_OID = new ChildMap(BASE_OID, 5);
    /** System area status branch. */
    static final OidNode SYSTEM_AREA_OID = new ChildMap(STATUS_OID, 1);
    /** Base OID of the device groups. */
    static final OidNode DEVICE_OID = new ChildMap(STATUS_OID, 2);
    /** Device group index branch. */
    static final OidNode DEVICE_INDEX_OID = new ChildMap(DEVICE_OID, 1);
    /** Device table branch. */
    static final OidNode DEVICE_TABLE_OID = new ChildMap(DEVICE_OID, 5);
    /** Second device table branch. */
    static final OidNode DEVICE_TABLE_ALT_OID = new ChildMap(DEVICE_OID, 6);
    /** OID for power supply subject group. */
    static final OidNode PSU_OID = new ChildMap(STATUS_OID, 3);
    /** OID for power supply table. */
    static final OidNode PSU_ENTRY_OID = new OidNode(PSU_OID, 1);
    /** Branch four of the power supply group. */
    static final OidNode FAN_OID = new ChildMap(PSU_OID, 4);
    /** Base OID for cluster physical node subject group. */
    static final OidNode PNODE_OID = new ChildMap(SUB_OID_3, 1);
    /** Base OID for cluster virtual node subject group. */
    static final OidNode VNODE_OID = new ChildMap(INFO_OID, 6);
    /** Base OID for system drives subject group. */
    static final OidNode SYSDRIVE_OID = new ChildMap(INFO_OID, 7);
    /** First lookup OID of the virtual node discovery. */
    static final OidNode SYSTEM_TABLE_OID = new OidEntry(DEVICE_TABLE_OID, 10, 0, 1);
    /** First lookup OID of the system drive discovery. */
    static final OidNode SYSDRIVE_TABLE_OID = new OidEntry(FAN_OID, 1, 0, 1);
    /** System leaf OIDs, each mapped to a field index. */
    private static final OidNode[] LEAF_OIDS = {
        new OidEntry(DEVICE_INDEX_OID, 6, 0, 1),
        new OidEntry(DEVICE_INDEX_OID, 7, 1, 1),
        new OidEntry(DEVICE_TABLE_OID, 1, 2, 1),
        new OidEntry(DEVICE_TABLE_OID, 2, 3, 1),
        new OidEntry(DEVICE_TABLE_OID, 3, 4, 1),
        new OidEntry(DEVICE_TABLE_OID, 4, 5, 1),
        new OidEntry(DEVICE_TABLE_OID, 5, 6, 1),
        new OidEntry(DEVICE_TABLE_OID, 6, 7, 1),
        new OidEntry(DEVICE_TABLE_OID, 7, 8, 1),
        new OidEntry(PNODE_OID, 1, 9, 1),
        new OidEntry(PNODE_OID, 2, 10, 1),
        new OidEntry(VNODE_OID, 1, 11, 1),
        new OidEntry(SYSDRIVE_OID, 1, 12, 1),
        new OidEntry(SYSDRIVE_OID, 2, 13, 1)
    };
    /** Current state of the poller. */
    private PollState pollState;

    /** Indicates state and information collected for the system. */
    TitanSys() {
        // The same type character is passed by both constructors, so stored records and new
        // records share one type.
        super('\u00a5');
        // The space is reserved and the record written while DataStore.lock is held. Two new
        // systems can then never be given the same offset.
        synchronized (DataStore.lock) {
            address = DataStore.findSpace(flags);
            // beginPoll must run before writeRecord so that the record is written with the field
            // layout in place.
            beginPoll();
            DataStore.writeRecord(this);
        }
    }

    /**
     * Retrieves the state and information stored for the given system.
     *
     * @param  source       File to read the stored fields from.
     * @throws IOException  Typically IO error.
     */
    TitanSys(RandomAccessFile source) throws IOException {
        super('\u00a5');
        // The fields have to exist before readAll fills them from the stored record, in the same
        // order and sizes as at write time.
        beginPoll();
        DataField.readAll(fields, source);
    }

    /**
     * Nothing to do for this device type.
     *
     * @param  device     Appropriate device object.
     */
    void onPoll(FibreDevice device) {}

    // Help methods.
    /** 
     * Builds fields and sub-object lists for data collection.
     */
    protected void beginPoll() {
        // The number and order of these fields must match LEAF_OIDS, where entry n fills
        // fields[n], and also the stored record layout.
        fields = new DataField[14];
        // Product fields.
        fields[0] = new IntField("Client Load Factor");
        fields[1] = new IntField("System Load Factor");
        fields[2] = new InputField("Cluster Name", 30);
        fields[3] = new InputField("Cluster UUID", 40);
        fields[4] = new EnumField("Cluster Config", CLUSTER_CONFIG_LABELS);
        fields[5] = new InputField("Quorom Device Name", 30);
        fields[6] = new InputField("Quorom Device IP", 30);
        fields[7] = new IntField("Quorom Owned By");
        fields[8] = new EnumField("Quorom Status", QUORUM_STATUS_LABELS);
        fields[9] = new EnumField("Security Mode", SECURITY_MODE_LABELS);
        fields[10] = new InputField("Domain Name", 20);
        fields[11] = new EnumField("SNMP Mode", SNMP_MODE_LABELS, SNMP_MODE_LEVELS);
        fields[12] = new InputField("Software Version", 40);
        fields[13] = new InputField("Hardware Version", 20);
        // Only indexes 0 to 7 are created. INDEX_EXTRA (8) has no map here.
        subObjects = new HashMap[8];
        // Power, temperature and fan maps.
        subObjects[0] = new HashMap(6, 0.75F);
        subObjects[1] = new HashMap(8, 0.75F);
        subObjects[2] = new HashMap(8, 0.75F);
        // Cluster physical node and virtual node maps.
        subObjects[3] = new HashMap(4, 0.75F);
        subObjects[4] = new HashMap(6, 0.75F);
        // System drive map.
        subObjects[5] = new HashMap(32, 0.75F);
        // Licensing maps.
        subObjects[6] = new HashMap(4, 0.75F);
        subObjects[7] = new HashMap(8, 0.75F);
        // The setting is read once and cached in a static for all instances. Changing it takes
        // effect only after a restart.
        if (SYSTEM_DRIVE_FLAG == null) {
            SYSTEM_DRIVE_FLAG = Config.getStringValueOrDefault("TitanSystemDrive", "no");
        }
    }

    /**
     * Ensures serial number is set before building report.
     *
     * @param  device  Appropriate device object.
     * @return         Built report.
     */
    ReportBuilder buildReport(FibreDevice device) {
        // An empty serial number is built and stored before the report is built. The status bit is
        // then updated so the change is recorded.
        if (device.getField(2).length() < 1) {
            device.setField(2, createSerialNumber(null, device));
            device.updateStatus(0, 524288);
        }
        return super.buildReport(device);
    }

    /**
     * Returns the appropriate label for the given field type.
     *
     * @param  type  Field index number.
     * @return       The field name label.
     */
    String describeField(int type) {
        switch (type) {
            case -4:
                return "bluearc";
            case -3:
                return "";
            case -2:
                return "Titan";
            case -1:
                return "BlueArc";
        }
        return super.describeField(type);
    }

    /**
     * Gets the category byte code (84 = 'T') for device type lookup.
     *
     * @return  The category code byte.
     */
    byte getCategory() {
        return 84;
    }

    /**
     * Gets the maximum delivery retry count.
     *
     * @return  The device max retry count.
     */
    int getRetryCount() {
        return 2;
    }

    /**
     * Sends the SNMP request for the current poll state.
     *
     * @param  handler    SNMP request handler.
     * @return            False when the state is unknown.
     * @throws PelmeLorException  When SNMP activity fails.
     */
    boolean handleResponse(Snmpmgr handler) throws PelmeLorException {
        OidNode[] requests = null;
        // The first switch only picks the OID array. The second switch decides which request kind
        // goes out, so any new state must be added to both.
        if (Config.hasFlag(64)) {
            LogWriter.addEntry(90401, "performPoll state: " + pollState);
        }
        boolean result = true;
        switch (pollState) {
            case licenseDiscovery:
            case license:
                requests = TitanLicense.licenseEntries;
                break;
            case license3Discovery:
            case license3:
                requests = LicenseRecord.LICENSE_TYPES;
                break;
            case powerDiscovery:
            case power:
                requests = TitanPower.PSU_OBJECTS;
                break;
            case tempDiscovery:
            case temp:
                requests = TitanTemp.sensorFields;
                break;
            case fanDiscovery:
            case fan:
                requests = FanRecord.CHILD_TYPES;
                break;
            case pNodeDiscovery:
            case pNode:
                requests = TitanClusterPNode.PNODE_CHILDREN;
                break;
            case vNodeFirst:// vnode first uses the same oid array
            case vNodeDiscovery:
            case vNode:
                requests = TitanClusterVNode.VNODE_OBJECTS;
                break;
            case sysDriveFirst:// system drive first used the same oid array
            case sysDriveDiscovery:
            case sysDrive:
                requests = TitanSystemDrive.SYSTEM_DRIVE_SLOTS;
                break;
        }
        switch (pollState) {
            // Behaviour for discovery states.
            case licenseDiscovery:
            case license3Discovery:
            case powerDiscovery:
            case tempDiscovery:
            case fanDiscovery:
            case pNodeDiscovery:
            case vNodeDiscovery:
            case sysDriveDiscovery:
                // A discovery sends one get-next from the group's first OID plus the current
                // instance index. The agent answers with the next instance, which processData then
                // checks with nextIndex.
                handler.setObjCount(1);
                handler.setObjId(1, requests[0].toOid() + formatOidIndex());
                if (Config.hasFlag(1088)) {
                    LogWriter.addEntry(90402, "Discovery: " + handler.getObjId(1));
                }
                handler.sendGetNextRequest();
                break;
            // Behaviour for leaf result fetchings.
            case license:
            case license3:
            case power:
            case temp:
            case fan:
            case pNode:
            case vNode:
            case sysDrive:
                // A leaf fetch sends GETs for every OID of the group under the current instance
                // index. The discovery and leaf states therefore share one OID array per group.
                sendSnmpGet(oidPrefix, requests, handler, formatOidIndex());
                break;
            case vNodeFirst:
                handler.setObjCount(1);
                // The first step uses a fixed table OID, because the instance index has no usable
                // value yet.
                handler.setObjId(1, SYSTEM_TABLE_OID.toOid());
                if (Config.hasFlag(1088)) {
                    LogWriter.addEntry(90402, "Discovery: " + handler.getObjId(1));
                }
                handler.sendGetNextRequest();
                break;
            case sysDriveFirst:
                handler.setObjCount(1);
                handler.setObjId(1, SYSDRIVE_TABLE_OID.toOid());
                if (Config.hasFlag(1088)) {
                    LogWriter.addEntry(90402, "Discovery: " + handler.getObjId(1));
                }
                handler.sendGetNextRequest();
                break;
            // Behaviour for the system subject.
            case system:
                // The system state asks for all 14 leaf OIDs with no index suffix, since they are
                // scalar objects.
                sendSnmpGet(oidPrefix, LEAF_OIDS, handler, "");
                break;
            default:
                // The default case covers states without a send branch. A false result tells the
                // caller that no request was sent.
                result = false;
                break;
        }
        return result;
    }

    /**
     * Writes the XML report of this system and its sub-objects.
     *
     * @param  device   Target device information.
     * @param  kind     Report kind.
     * @return          True when the report was written.
     */
    boolean accepts(FibreDevice device, char kind) {
        // This order writes Temperature, Fans, Power, then the cluster, drive and licence
        // sections; the licences are walked into index 7.
        int[] enums = { 1, 2, 0, 3, 4, 5, 7 };
        boolean worked = true;
        
        ReportFile output = new ReportFile(device, kind);
        try {
            output.appendText(device.buildReportXml(kind));
            output.setTransferOffset(device.getPreviousState());
            
            // Write the system area fields.
            output.appendText("<" + SECTION_SYSTEM_AREA + ">\r\n");
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    output.appendText(NetUtil.toXml(fields[i]));
                }
            }
            output.appendText("</" + SECTION_SYSTEM_AREA + ">\r\n");
            // Write each sub-object section.
            for (int i = 0; i < enums.length; i++) {
                int index = enums[i];
                // count is the map size, while null entries below are skipped. The attribute can
                // therefore be larger than the number of items written.
                output.appendText("<" + SECTION_NAMES[index] + " count=\"" + subObjects[index].size() + "\">\r\n");
                // Section items are written in sorted key order.
                Integer[] keys = sortedKeys(index, true);
                for (int j2 = 0; j2 < keys.length; j2++) {
                    AbstractReportItem item = (AbstractReportItem) subObjects[index].get(keys[j2]);
                    if (item != null) {
                        output.appendText(item.toXml());
                    }
                }
                output.appendText("</" + SECTION_NAMES[index] + ">\r\n");
            }
            
            output.appendText("</Report>\r\n");
        } catch (Exception ex) {
            LogWriter.addEntry(90603, "FAILED TO CREATE REPORT [" + output + "]: " + ex);
            worked = false;
        }
        // closeReport is called on both success and failure so the output file is always closed.
        output.closeReport(worked);
        return worked;
    }
    
    /**
     * Dumps example Titan data for the given HTML test scenario.
     *
     * @param  pageKind  When 0 dumps all data store, 1 is XML report output.
     * @return           The HTML text.
     */
    static String renderPage(int pageKind) {
        TitanSys parent = null;
        String html = null;
        
        try {
            // A null source is passed for a sample page. Any exception leaves parent null, and the
            // "No TitanSys object!" text is returned.
            parent = new TitanSys(null);
        } catch (Exception ex) {}
        if (parent == null) {
            return "<p>No TitanSys object!</p>\n";
        }
        switch (pageKind) {
            case 0:
                html = DataField.layoutHtmlDataStore(parent.fields, parent.getKey(), "Titan Sys");
                break;
            case 1:
                // Only the system area fields appear in the sample XML, with no sub-object
                // sections.
                html = DataField.layoutXmlReport(parent.fields, (int[]) null, SECTION_SYSTEM_AREA, "Report");
                break;
            default:
                html = "<p>Bad Type: " + pageKind + "</p>\n";
                break;
        }
        return html;
    }
    
    /** Logs this system and its sub-objects. */
    void onInit() {
        Integer[] keys = null;
        FibreSubObject subObject = null;
        
        LogWriter.addEntry(90201, "  " + describe() + " Titan Sys");
        // All 8 maps are logged, including the licence maps that the report leaves out.
        for (int i = 0; i < 8; i++) {
            keys = sortedKeys(i, true);
            for (int j = 0; j < keys.length; j++) {
                subObject = getSubObject(i, keys[j]);
                LogWriter.addEntry(90202, "   " + subObject.describe() + " " + subObject);
            }
        }
    }
    
    /** Resets the poll state. */
    void onClose() {
        // Ensure start at top next go-round.
        pollState = PollState.system;
        // Clearing oidPrefix means the next poll starts from the leaf OIDs and not from an old
        // index.
        oidPrefix = null;
    }

    /**
     * Stores the results of the query into one or many subobjects. Depending
     * on state has different ending conditions.
     *
     * @param  oid   Object identifier of the response.
     * @param  data  Result of the SNMP query for this system object.
     * @return       Outcome of the scan step.
     */
    ScanOutcome processData(String oid, byte[] data) {
        int itemIndex = -1;
        FibreSubObject subObject = null;

        target = new String(data);
        oidPrefix = SnmpOid.parseOid(oid);
        // oidPrefix is replaced by every response, so the next request in handleResponse walks
        // forward from the OID just returned.
        communityString = oid;
        // The discovery cases fall through into their leaf case on purpose. When nextIndex accepts
        // the returned OID, the same response is stored at once without a second request. Adding a
        // break there would drop the first value of every item.
        switch (pollState) { // Determine which node in the tree the current oid represents
            case powerDiscovery:
                // A false result from nextIndex ends this group: initIndex resets the instance
                // index for the next group. The response itself is not stored, and CARRY_ON makes
                // the next request go out for the next group.
                if (!nextIndex(oidPrefix)) {
                    // No more power sub-objects: start next discovery.
                    initIndex(2);
                    pollState = PollState.tempDiscovery;
                    break;
                }
                // Collect and store the values of this power group.
                pollState = PollState.power;
            // This one gets the data
            case power:
                itemIndex = TitanPower.packIndex(instanceIndex);
                subObject = (TitanPower) subObjects[INDEX_POWER].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanPower(itemIndex, this);
                    addSubObject(INDEX_POWER, subObject);
                }
                // Back to discovery once this power group is complete.
                if (((TitanPower) subObject).store(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.powerDiscovery;
                }
                break;
            case tempDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more temperature sub-objects: start next discovery.
                    initIndex(2);
                    pollState = PollState.fanDiscovery;
                    break;
                }
                pollState = PollState.temp;
            case temp:
                itemIndex = TitanTemp.packIndex(instanceIndex);
                subObject = (TitanTemp) subObjects[INDEX_TEMP].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanTemp(itemIndex, this);
                    addSubObject(INDEX_TEMP, subObject);
                }
                if (((TitanTemp) subObject).storeValue(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.tempDiscovery;
                }
                break;
            case fanDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more fan sub-objects: start next discovery.
                    initIndex(1);
                    pollState = PollState.pNodeDiscovery;
                    break;
                }
                pollState = PollState.fan;
            case fan:
                itemIndex = FanRecord.packAddress(instanceIndex);
                subObject = (FanRecord) subObjects[INDEX_FAN].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new FanRecord(itemIndex, this);
                    addSubObject(INDEX_FAN, subObject);
                }
                if (((FanRecord) subObject).store(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.fanDiscovery;
                }
                break;
            case pNodeDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more physical node sub-objects: start next discovery.
                    initIndex(1);
                    pollState = PollState.vNodeFirst;
                    break;
                }
                pollState = PollState.pNode;
            case pNode:
                // Physical nodes, virtual nodes, system drives and licences are keyed by the first
                // index part as it stands. Power, temperature and fan use a packIndex/packAddress
                // key built from the whole instance index.
                itemIndex = instanceIndex[0];
                subObject  = (TitanClusterPNode) subObjects[INDEX_PNODE].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanClusterPNode(itemIndex, this);
                    addSubObject(INDEX_PNODE, subObject);
                }
                // Store the found value.
                if (((TitanClusterPNode) subObject).storeField(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.pNodeDiscovery;
                }
                break;
            case vNodeFirst:
                // Setting -1 before falling into vNodeDiscovery puts the instance index below any
                // real index. This lets nextIndex accept the first row returned by the
                // SYSTEM_TABLE_OID get-next.
                instanceIndex[0] = -1;
            case vNodeDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more virtual node sub-objects: start next discovery.
                    initIndex(1);
                    // System drives are walked only when the TitanSystemDrive setting is "yes", in
                    // any letter case. Otherwise the walk goes straight from virtual nodes to the
                    // license3 group.
                    if ("yes".equalsIgnoreCase(SYSTEM_DRIVE_FLAG)) {
                        pollState = PollState.sysDriveFirst;
                        break;
                    }
                    // No transition in this method ever enters licenseDiscovery or license, so the
                    // walk always ends in license3Discovery.
                    pollState = PollState.license3Discovery;
                    break;
                }
                pollState = PollState.vNode;
            case vNode:
                itemIndex = instanceIndex[0];
                subObject = (TitanClusterVNode) subObjects[INDEX_VNODE].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanClusterVNode(itemIndex, this);
                    addSubObject(INDEX_VNODE, subObject);
                }
                if (((TitanClusterVNode) subObject).storeField(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.vNodeDiscovery;
                }
                break;
            case sysDriveFirst:
                // Same reset as vNodeFirst, so that the first row of the SYSDRIVE_TABLE_OID
                // get-next counts as a new index.
                instanceIndex[0] = -1;
            case sysDriveDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more system drive sub-objects: start next discovery.
                    initIndex(1);
                    pollState = PollState.license3Discovery;
                    break;
                }
                pollState = PollState.sysDrive;
            case sysDrive:
                itemIndex = instanceIndex[0];
                subObject = (TitanSystemDrive) subObjects[INDEX_SYSDRIVE].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanSystemDrive(itemIndex, this);
                    addSubObject(INDEX_SYSDRIVE, subObject);
                }
                if (((TitanSystemDrive) subObject).store(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.sysDriveDiscovery;
                }
                break;
            case licenseDiscovery:
                if (!nextIndex(oidPrefix)) {
                    // No more licensing sub-objects: discovery completed.
                    return ScanOutcome.ALL_DONE;
                }
                pollState = PollState.license;
            case license:
                itemIndex = instanceIndex[0];
                subObject = (TitanLicense) subObjects[INDEX_LICENSE].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new TitanLicense(itemIndex, this);
                    addSubObject(INDEX_LICENSE, subObject);
                }
                if (((TitanLicense) subObject).storeValue(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.licenseDiscovery;
                }
                break;
            case license3Discovery:
                if (!nextIndex(oidPrefix)) {
                    // No more licensing sub-objects: discovery completed.
                    return ScanOutcome.ALL_DONE;
                }
                pollState = PollState.license3;
            case license3:
                itemIndex = instanceIndex[0];
                subObject = (LicenseRecord) subObjects[INDEX_LICENSE3].get(new Integer(itemIndex));
                if (subObject == null) {
                    subObject = new LicenseRecord(itemIndex, this);
                    addSubObject(INDEX_LICENSE3, subObject);
                }
                if (((LicenseRecord) subObject).store(oidPrefix, target, instanceIndex)) {
                    pollState = PollState.license3Discovery;
                }
                break;
            case system:
                // Direct copy mapping of object identifier index to field.
                itemIndex = OidNode.indexOf(oidPrefix, LEAF_OIDS);
                if (itemIndex < 0) {
                    break;
                }
                fields[itemIndex].setValue(target);
                // Last leaf field: move on to the power discovery.
                if (itemIndex == 13) {
                    pollState = PollState.powerDiscovery;
                    initIndex(2);
                }
                break;
            default:
                // Error condition, should NOT be in this state.
                return ScanOutcome.ERROR;
        }
        return ScanOutcome.CARRY_ON;
    }

    /** Poll states, in the order the device is walked. */
    private enum PollState {
        system,
        powerDiscovery,
        power,
        tempDiscovery,
        temp,
        fanDiscovery,
        fan,
        pNodeDiscovery,
        pNode,
        vNodeFirst,
        vNodeDiscovery,
        vNode,
        sysDriveFirst,
        sysDriveDiscovery,
        sysDrive,
        licenseDiscovery,
        license,
        license3Discovery,
        license3
    }
    
}
