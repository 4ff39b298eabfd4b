/*
 * Holds one cluster PNode row of a TitanSys as five stored fields: parent address, node number,
 * name, IP address and status. The node-number constructor allocates and writes a new DataStore
 * record. The file constructor reads a record back and leaves parent null until onAdded finds the
 * TitanSys by its stored address and registers this node in slot 3. storeField sets the name, IP
 * address or status from an OID, and toXml and renderTable present those three fields.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class TitanClusterPNode extends AbstractReportItem {
    private static final int LOG_CODE_BASE = 90000;
    static final int FIELD_PARENT = 0;
    static final int FIELD_NODE = 1;
    static final int FIELD_NAME = 2;
    static final int FIELD_IP_ADDR = 3;
    static final int FIELD_STATUS = 4;
    static final int FIELD_COUNT = 5;
    static final String[] STATUS_NAMES = new String[]{null, "Unknown", "Up", "Not Up", "Online", "Dead", "Dormant"};
    /**
     * STATUS_MAP has one entry for each STATUS_NAMES entry, seven each, and both are passed to the
     * Status EnumField together.
     */
    private static final int[] STATUS_MAP = new int[]{0, 4, 1, 2, 1, 3, 4};
    /**
     * The three positions are FIELD_NAME, FIELD_IP_ADDR and FIELD_STATUS, which toXml and the XML
     * layout in renderTable use.
     */
    private static final int[] FAN_INDEXES = new int[]{2, 3, 4};
    private static final String TAG_NAME = "Pnode";
    static final OidNode ROOT_OID = new OidNode(TitanSys.DEVICE_TABLE_OID, 9);
    static final OidNode PNODE_OID = new ChildMap(ROOT_OID, 1);
    /**
     * Only columns 2, 3 and 4 under PNODE_OID map to fields; the parent and node number come from
     * the constructor or the record.
     */
    static final OidNode[] PNODE_CHILDREN = new OidNode[]{new OidEntry(PNODE_OID, 2, FIELD_NAME), new OidEntry(PNODE_OID, 3, FIELD_IP_ADDR), new OidEntry(PNODE_OID, 4, FIELD_STATUS)};

    TitanClusterPNode(int nodeNo, TitanSys parent) {
        super('©');

        this.parent = parent;
        // Finding space, building the fields and writing the record all happen in one block
        // synchronized on DataStore.lock, so the record is written with its parent address and
        // node number already set.
        synchronized (DataStore.lock) {
            address = DataStore.findSpace(flags);
            createFields();
            ((LongField) fields[FIELD_PARENT]).setValue(parent.getAddress());
            ((IntField) fields[FIELD_NODE]).setValue(nodeNo);
            DataStore.writeRecord(this);
        }
        refreshDisplay();
    }

    TitanClusterPNode(RandomAccessFile dsFile) throws IOException {
        super('©');

        parent = null;
        createFields();
        DataField.readAll(fields, dsFile);
        refreshDisplay();
    }

    private void refreshDisplay() {
        number = new Integer(getFieldInt(FIELD_NODE));
        name = toString();
        // Slot 3 is the position where onAdded places this node in the parent.
        slot = 3;
    }

    private void createFields() {
        fields = new DataField[5];
        fields[FIELD_PARENT] = new LongField("Parent DataStore Address");
        fields[FIELD_NODE] = new IntField("Node");
        fields[FIELD_NAME] = new InputField("Name", 30);
        fields[FIELD_IP_ADDR] = new InputField("IP Addr", 30);
        fields[FIELD_STATUS] = new EnumField("Status", STATUS_NAMES, STATUS_MAP);
    }

    void onAdded() {
        parent = ((TitanSys) DataStore.getSpecific(fields[FIELD_PARENT].getMaxLength()));
        parent.addSubObject(slot, this);
    }

    String toXml() {
        StringBuffer sb = new StringBuffer(1000);
        sb.append("<Pnode>\r\n");
        for (int i = 0; i < FAN_INDEXES.length; i++) {
            sb.append(NetUtil.toXml(fields[FAN_INDEXES[i]]));
        }
        sb.append("</Pnode>\r\n");
        return sb.toString();
    }

    byte[] getBytes2() {
        return null;
    }

    static String renderTable(int type) {
        TitanClusterPNode node = null;
        try {
            // A null file is passed to build a template instance; if that throws, a message
            // paragraph replaces the table.
            node = new TitanClusterPNode(null);
        }
        catch (Exception fe) {}
        if (node == null) {
            return "<p>No TitanClusterPNode object!</p>\n";
        }
        // Type 0 gives the HTML layout, type 1 the XML report of the FAN_INDEXES fields, and any
        // other type a Bad Type paragraph.
        switch (type) {
            case 0:
                return DataField.layoutHtmlDataStore(node.fields, node.getKey(), "Titan Fan");
            case 1:
                return DataField.layoutXmlReport(node.fields, FAN_INDEXES, "Pnode", "Fans");
        }
        return "<p>Bad Type: " + type + "</p>\n";
    }

    boolean storeField(int[] oid, String value, int[] prefix) {
        boolean statusChanged;
        boolean changed;

        // Unlike AdicComponent.storeField, this method leaves the OID unchanged. Instead, findNode
        // leaves out the last prefix.length entries, unless that many were already trimmed as
        // zeros.
        int index = OidNode.indexOf(oid, PNODE_CHILDREN, prefix);
        if (index >= 0) {
            changed = true;
            fields[index].setValue(value);
            statusChanged = index == FIELD_STATUS;
        }
        else {
            changed = false;
            statusChanged = false;
            if (Config.hasFlag(64)) {
                LogWriter.addEntry(90612, "TitanClusterPNode.store() ILLEGAL INDEX: " + index);
            }
        }
        modified = (modified || changed);
        // Returns true only when the status field was written; modified stays set once any field
        // is stored.
        return statusChanged;
    }

    public String toString() {
        return "TitanClusterPNode [" + fields[FIELD_NODE] + "] ";
    }
}
