/*
 * Holds one switch port as a stored sub-object of a BrocadeSys, with nine stored fields. The first
 * two are the parent's address and the port's index; the rest are filled from SNMP port-table
 * values by storeValue. A new port reserves and writes its record at once, while a port read back
 * from a file has no parent until onAdded looks it up and joins the parent's slot-1 map. buildXml
 * and reportFor add a tenth, computed field at slot 9, the port number, and emit the PORT_COLUMNS
 * fields in that order.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Port information.
 */
final class BrocadePort extends FibreSubObject
{
	private static final int BROCADE_OID = 40000;

	// indices into our data field list
	static final int FIELD_0 = 0;
	static final int FIELD_1 = 1;
	static final int FIELD_2 = 2;
	static final int FIELD_3 = 3;
	static final int FIELD_4 = 4;
	static final int FIELD_5 = 5;
	static final int FIELD_6 = 6;
	static final int FIELD_7 = 7;
	static final int FIELD_8 = 8;
	static final int FIELD_9 = 9;
	static final int FIELD_9_ALT = 9;
	static final int FIELD_10 = 10;

	/**
	 * Enum texts are indexed by the raw SNMP value; slot 0 is null except in OPERATIONAL_TEXTS,
	 * where 0 reads Unknown.
	 */
	private static final String[] PORT_MODE_TEXTS =
	   { null, "Enabled", "Disabled", "Loopback", "Faulty" };
	private static final String[] LINK_TEXTS =
	   { null, "Enabled", "Disabled", "Loopback" };

	private static final String[] OPERATIONAL_TEXTS =
	   { "Unknown", "Online", "Offline", "Testing", "Faulty" };
	private static final String[] PHYSICAL_TEXTS =
	   { null, "No Card", "No GBIC", "Laser Fault",
	   "No Light", "No Sync", "In Sync", "Port Fault",
	   "Diag Fault", "Lock Ref" };
	private static final String[] TX_TEXTS =
	   { null, "Unknown", "Long Wave Laser", "Short Wave Laser",
	   "Long Wave LED", "Copper" };
	private static final String[] PORT_TYPE_TEXTS =
	   { null, "Stitch", "Flannel", "Loom",
	   "Bloom", "Rdbloom", "Wormhole", "Other", "Unknown" };

	/**
	 * Runs parallel to OPERATIONAL_TEXTS: Online (1) gives 1, Testing (3) gives 2, Faulty (4)
	 * gives 3, and Unknown and Offline give 4.
	 */
	private static final int[] OPERATIONAL_MAP = { 4, 1, 4, 2, 3 };

	/** which of our fields to show and in which order. */
	private static final int[] PORT_COLUMNS = new int[]
	   { FIELD_9, FIELD_2, FIELD_3, FIELD_4,
		 FIELD_5, FIELD_6, FIELD_7, FIELD_8 };

	private static final String PORT_TAG = "Port";

	/**
	 * Port table OIDs sit under BrocadeSys.OID_PORT by arc 2 and then arc 1.
	 */
	static final OidNode PORT_ROOT = new OidNode(BrocadeSys.OID_PORT, 2);
	static final OidNode PORT_TABLE = new ChildMap(PORT_ROOT, 1);

	/** OIDs for port attributes. */
	static final OidNode[] PORT_ITEMS =
	{
		new OidEntry(PORT_TABLE, 2, FIELD_2),
		new OidEntry(PORT_TABLE, 3, FIELD_3),
		new OidEntry(PORT_TABLE, 4, FIELD_4),
		new OidEntry(PORT_TABLE, 5, FIELD_5),
		new OidEntry(PORT_TABLE, 6, FIELD_6),
		new OidEntry(PORT_TABLE, 7, FIELD_7),
	};
	BrocadePort(int index, BrocadeSys parent)
	{
        super('2'); // 0x32
		this.parent=parent;
        // Holding the lock keeps the space allocation and the record write together; parent
        // address and index are set before writing so that they are part of the stored record.
        synchronized(DataStore.lock)
        {
            address = DataStore.findSpace(flags);
            initFields();
            ((LongField)fields[FIELD_0]).setValue(parent.getAddress());
            ((IntField)fields[FIELD_1]).setValue(index);
            DataStore.writeRecord(this);
        }
        initDerived();
    }

    BrocadePort(RandomAccessFile file) throws IOException
    {
        super('2'); // 0x32
        // A port read from a file learns its parent later, in onAdded.
        parent = null;
        initFields();
        DataField.readAll(fields, file);
        initDerived();
    }
    /**
     * Values derived rather than stored: the display name, the number taken from the stored index,
     * and slot 1, the parent map this port joins.
     */
    private void initDerived()
    {
        name = toString();
        number = new Integer(getFieldInt(FIELD_1));
        slot = 1;
    }
    void initFields()
    {
        // Only nine stored slots; slot 9 is computed by indexField instead.
        fields = new DataField[9];
        fields[FIELD_0] = new LongField("Parent");
        fields[FIELD_1] = new IntField("Index");
        fields[FIELD_2] = new EnumField("Port Type", PORT_TYPE_TEXTS);
        fields[FIELD_3] = new EnumField("Physical State", PHYSICAL_TEXTS);
		fields[FIELD_4] = new EnumField("Operational Status", OPERATIONAL_TEXTS, OPERATIONAL_MAP);
		fields[FIELD_5] = new EnumField("Admin. Status", PORT_MODE_TEXTS);
        fields[FIELD_6] = new EnumField("Link State", LINK_TEXTS);
        fields[FIELD_7] = new EnumField("Tx Type", TX_TEXTS);
        fields[FIELD_8] = new IntField("Capacity");

        modified = false;
    }
    FieldSnapshot getFieldValue(int index)
    {
        // Slot 9 is answered with the computed port number; other slots go to the base class.
        if(index==9)
            return new FieldSnapshot(indexField());
        return super.getFieldValue(index);
    }
    void onAdded()
    {
        // The parent is found by the value from the parent field's getMaxLength, and this port
        // then joins the parent's map for its slot.
        parent = (BrocadeSys)DataStore.getSpecific(fields[FIELD_0].getMaxLength());
        parent.addSubObject(slot, this);
    }
    String buildXml()
    {
		StringBuffer buff = new StringBuffer(1000);
        int cur=0;
        // Ten slots, so that the computed index can sit at FIELD_9 beside the nine stored fields.
        final DataField[] data = new DataField[10];
        for(int ix=0; ix<fields.length; ++ix)
			data[ix] = fields[ix];
        data[FIELD_9] = indexField();
		buff.append("<Port>\r\n");

        // Only the PORT_COLUMNS fields are written, port number first; a stored index of 5 gives a
        // Port element starting with index 4.
        for(int ix=0; ix<PORT_COLUMNS.length; ++ix)
			buff.append(NetUtil.toXml(data[PORT_COLUMNS[ix]]));
		buff.append("</Port>\r\n");
		return(buff.toString());
    }
    byte[] getBytes2()
    {
        return(buildXml().getBytes());
    }
    /** Describes the layout of this object's fields. */
    static String reportFor(int which)
    {
        BrocadePort s1 = null;
        try
        {
            s1 = new BrocadePort((RandomAccessFile)null);
        }
        catch(Exception e)
        {
        }
        if(s1 == null)
            return "<p>No BrocadePort object!</p>\n";

        switch(which)
        {
        case 0: // html table
            return DataField.layoutHtmlDataStore(s1.fields, s1.getKey(), "Brocade Port");

        case 1:
            {
                final DataField[] data = new DataField[10];
                for(int ix=0; ix<s1.fields.length; ++ix)
                    data[ix] = s1.fields[ix];
                data[FIELD_9] = new IntField("Port Number");
                data[FIELD_9] = s1.indexField();
                return DataField.layoutXmlReport(data, PORT_COLUMNS, PORT_TAG, "PortList");
            }
        default:
            return "<p>Bad Type: "+ which +"</p>\n";
        }
    }
    /**
     * The port number is the stored index minus one, so a stored 5 gives 4, matching toString's
     * "Port 4".
     */
    private IntField indexField()
    {
        IntField tmp = new IntField("Index");
        tmp.setValue((int)fields[FIELD_1].getMaxLength()-1);
        return tmp;
    }
    boolean storeValue(int[] serial, String value)
    {
        // The last arc, the row index, is overwritten with 0 before matching, which also changes
        // the caller's array.
        serial[serial.length-1] = 0;
        final int ix = OidNode.indexOf(serial, PORT_ITEMS);
        if(ix >= 0)
        {
            modified = true;
            fields[ix].setValue(value);
            // Tx Type is the last port attribute, so storing it marks the port complete.
            return ix == FIELD_7; // True means we are complete
        }
        // An unmatched OID is logged only when flag 64 is set, and it never completes the port.
        if(Config.hasFlag(64))
            LogWriter.addEntry(40611, "BrocadePort.store() ILLEGAL INDEX: "+ ix);
        return false;
    }
    public String toString()
    {
        return "Port "+ (fields[FIELD_1].getMaxLength()-1);
    }
}
