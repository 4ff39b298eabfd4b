/*
 * Represents one fan as a record of five fields: the owning system's store address, an index,
 * fitted status, speed status and speed. A record is either read from a file or created under the
 * store lock and written at once. Either way, initialize then sets its number, name and slot, and
 * onAdded later attaches it to its parent system. Cluster and index numbers are unpacked from the
 * index field's getMaxLength value and exposed through two negative selectors. The field
 * accessors, the XML output and the static HTML report handle these selectors alongside real field
 * positions, while store maps incoming OID values onto the status and speed fields.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class FanRecord extends AbstractReportItem {
      
    private static final int RETRY_TIMEOUT_MS = 1000 * 90;
    /**
     * Positions in the fields array; IDX_COUNT is the array's length.
     */
    static final int IDX_FITTED = 2;
    static final int IDX_INDEX= 1;
    static final int IDX_PARENT = 0;
    static final int IDX_SPEED = 4;
    static final int IDX_SPEED_STATUS = 3;
    static final int IDX_COUNT = 5; 
    
    static final int INDEX_SHIFT = 12;
    /**
     * Equals 4095, selecting the low 12 bits.
     */
    static final int INDEX_MASK = (1 << INDEX_SHIFT) - 1;
  
    
    /**
     * Negative so they never clash with field positions 0 to 4; the accessors treat them as
     * computed cluster and index values, not array slots.
     */
    static final int CLUSTER_SELECTOR = -1;
    static final int INDEX_SELECTOR = -2;
    
    /**
     * Each label array pairs with the code array of the same kind below, position by position,
     * with a null label at position 0 paired with code 0.
     */
    static final String[] FITTED_STATUS_LABELS = { null, "Ok", "Ok, ID Wrong",
    		"Not Fitted", "Unknown" };		

    static final String[] SPEED_STATUS_LABELS = { null, "Ok", "Warning",
            "Severe", "Unknown" };
    
  
    private static final int[] FITTED_STATUS_CODES = { 0,  1,  2,  4,  4 };
    private static final int[] SPEED_STATUS_CODES = { 0,  1,  2,  3,  4 };

    /**
     * Column order for toXml and the type 1 report: the two computed values first, then three
     * stored fields. The parent address is left out.
     */
    private static final int[] ATTRIBUTE_ORDER = {
    	CLUSTER_SELECTOR, INDEX_SELECTOR, IDX_FITTED, IDX_SPEED_STATUS, IDX_SPEED
    };
    
    private static final String FAN_TAG = "Fan";
    /**
     * Puts the cluster above bit 12 and the index in the low 12 bits: {3, 5} gives 3 << 12 | 5 =
     * 12293. indices[1] must stay below 4096 or it spills into the cluster bits.
     */
    static int packAddress(int[] indices) {
        return indices[0] << INDEX_SHIFT |
               indices[1];
    }
 
    
    
    /* create skeleton fields for record type #166 */
    private void createFields() {
        fields = new DataField[IDX_COUNT];
        fields[IDX_PARENT] = new LongField("Parent DataStore Address");
        fields[IDX_INDEX] = new IntField("Index");
        fields[IDX_FITTED] =
            new EnumField("Fitted Status", FITTED_STATUS_LABELS,
                          FITTED_STATUS_CODES);
        fields[IDX_SPEED_STATUS] =
            new EnumField("Speed Status", SPEED_STATUS_LABELS, SPEED_STATUS_CODES);
        fields[IDX_SPEED] = new IntField("Speed");        
    }
    
    FanRecord(RandomAccessFile in ) throws IOException {
        super('\u00a6');
        // The parent is resolved later by onAdded from the stored parent address.
        parent = null;
        createFields();
        DataField.readAll(fields, in);
        initialize();
    }
    
    FanRecord(int cluster_val, TitanSys parent) {
        super('\u00a6');
        this.parent = parent;
        // Finding space and writing happen in one block, so other code synchronizing on
        // DataStore.lock cannot run between the two steps.
        synchronized(DataStore.lock) {
            this.address = DataStore.findSpace(flags);
            createFields();
            // record belongs to current TitanSys object (parent)
            ((LongField)fields[IDX_PARENT]).setValue(parent.getAddress());
            ((IntField)fields[IDX_INDEX]).setValue(cluster_val);                 
            DataStore.writeRecord(this);
        }
        initialize();
    }
    
    /* Called from both constructors to set the record's number, name
     * and slot.
     */
    private void initialize() {
        // IDX_INDEX is not a selector, so this reads the superclass value.
        number = new Integer(getFieldInt(IDX_INDEX));
        name = toString();
        // onAdded registers this fan with its parent under this slot.
        slot = IDX_FITTED;
    }
    
    int getCluster() {
        // Takes bits 12 to 23 of the value: for 12293, 12293 >> 12 & 4095 = 3.
        return (int)(fields[IDX_INDEX].getMaxLength() >> INDEX_SHIFT) & INDEX_MASK;
    }
    
    int getIndex() {
        // Takes the low 12 bits of the same value: 12293 & 4095 = 5.
        return (int)fields[IDX_INDEX].getMaxLength() & INDEX_MASK;
    }

    
    String getFieldText(int which) {
        switch(which) {
        case CLUSTER_SELECTOR:
            return Integer.toString(getCluster());
        case INDEX_SELECTOR:
            return Integer.toString(getIndex());
        default:
            return super.getFieldText(which); 
        }
    }
    
    int getFieldInt(int which) {
        switch(which) {
        case CLUSTER_SELECTOR:
            return getCluster();
        case INDEX_SELECTOR:
            return getIndex();
        default:
            return super.getFieldInt(which); 
        }
    }
    
    
    /**
     * Each selector yields a new IntField in a snapshot, named as in the XML output.
     */
    FieldSnapshot getFieldValue(int which) {
        switch(which) {
        case CLUSTER_SELECTOR:
            return new FieldSnapshot( new IntField("Cluster", getCluster()));
        case INDEX_SELECTOR:
            return new FieldSnapshot( new IntField("Index", getIndex()));
        default:
            return super.getFieldValue(which);
        }

    }
    
 
    void onAdded() {
    	/* get parent TitanSys object corresponding to this TitanFans object */
        parent = (TitanSys)DataStore.getSpecific(fields[IDX_PARENT].getMaxLength());
        parent.addSubObject(slot, this);
    }
    
    
    
    
    /* this is a virtual function */
    String toXml() {
        StringBuffer xmlBuf = new StringBuffer(1000);
        DataField field = null;
       
        // Each tag line ends with CRLF; attributes follow ATTRIBUTE_ORDER.
        xmlBuf.append("<" + FAN_TAG + ">\r\n");
        for (int i=0; i<ATTRIBUTE_ORDER.length; i++) {
        	switch(ATTRIBUTE_ORDER[i]) {
        	case CLUSTER_SELECTOR:
        		field = new IntField("Cluster", getCluster());
        		break;
        	case INDEX_SELECTOR:
        		field = new IntField("Index", getIndex());
        		break;
        	default:
        		field = fields[ATTRIBUTE_ORDER[i]];
        		break;
        	}
        	xmlBuf.append(NetUtil.toXml(field));
        }
        xmlBuf.append("</" + FAN_TAG + ">\r\n");
        return xmlBuf.toString();
    }
      
    byte[] getBytes2() {
        return null;
    }

    
    static String toHtml(int type) {
        // Built from a null file only to get a field layout. Any exception leaves it null and
        // yields the fallback paragraph.
        FanRecord defaultRecord = null;
        try {
            defaultRecord = new FanRecord(null);
        }
        catch(Exception ex) {}
        if (defaultRecord == null) {
            return "<p>No TitanFan object!</p>\n";
        }
        // Type 0 lays out all stored fields, and type 1 uses toXml's column order with computed
        // cluster and index. Any other type gives an error paragraph.
        switch(type) { 
        case 0: 
            return DataField.layoutHtmlDataStore(defaultRecord.fields,
                defaultRecord.getKey(), "Titan Fan");
        case 1: {
                DataField[] tempFields = new DataField[ATTRIBUTE_ORDER.length];
                for (int i=0; i< ATTRIBUTE_ORDER.length; i++) {             		
                	switch(ATTRIBUTE_ORDER[i]) {
                	case CLUSTER_SELECTOR:
                		tempFields[i] = new IntField("Cluster", defaultRecord.getCluster());
                    	break;
                	case INDEX_SELECTOR:
                		tempFields[i] = new IntField("Index", defaultRecord.getIndex());
                    	break;
                	default:
                		tempFields[i] = defaultRecord.fields[ATTRIBUTE_ORDER[i]];
                    	break;
                	}
                }
                return DataField.layoutXmlReport(tempFields, (int[])null, "Fan", "Fans");                
            }
        default:
            return "<p>Bad Type: "+ type+"</p>\n";
        }
    }

    
    /**
     * Fan branch of the OID tree, child 1 under node 11. Its leaves 3, 4 and 5 map to the fitted,
     * speed status and speed positions.
     */
    static final OidNode ROOT_TYPE = new OidNode(TitanSys.DEVICE_INDEX_OID, 11);
    static final OidNode FAN_TYPE = new ChildMap(ROOT_TYPE, 1);
    static final OidNode[] CHILD_TYPES = {
        new OidEntry(FAN_TYPE, 3, IDX_FITTED),
        new OidEntry(FAN_TYPE, 4, IDX_SPEED_STATUS),
        new OidEntry(FAN_TYPE, 5, IDX_SPEED) 
    };
    
    /* virtual function;
     *  type is array defining internal oid
     *  stores the value in the field the oid maps to;
     *  returns true when the speed field was set
     */
    boolean store(int[] type, String value, int[] instance) {
       // The result is used as a field position, and a negative value means no entry in
       // CHILD_TYPES matched.
       int i = OidNode.indexOf(type, CHILD_TYPES, instance);
       if (i >= 0) {
    	   this.modified = true;
    	   this.fields[i].setValue(value);
    	   // True only when the value went into the speed field.
    	   return i==IDX_SPEED;
       }
       // Unmatched OIDs are logged only when config flag 64 is set, and the logged value is the
       // negative lookup result.
       if(Config.hasFlag(64)) {
    	   LogWriter.addEntry(90612, "TitanFan.store() ILLEGAL INDEX: " + i);
       }
       return false;
    }
    

    public String toString() {
        // initialize also stores this text as the record's name.
        return "TitanFan [" + fields[IDX_INDEX] + "] ";
    }
}
