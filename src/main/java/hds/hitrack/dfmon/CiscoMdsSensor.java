/*
 * Keeps one Cisco MDS sensor reading as a record of typed fields that are filled from SNMP data,
 * stored in DataStore and shown in reports. setField maps an OID through THRESHOLD_TABLE to a
 * field index and stores hex data there. setThresholdField routes threshold rows to
 * CiscoSensorThreshold children, which are kept in a map keyed by threshold number. writeTo checks
 * the current and previous value against each threshold to add critical report lines, then rolls
 * the current value into the previous one, so it expects one call per scan after the fields are
 * set. The parent EntityMib is linked by the first constructor, or by onAdded from the stored
 * parent address for records read from a file.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

final class CiscoMdsSensor extends FibreSubObject
{
    /**
     * Offset added to the log codes used in this class; for example, a threshold report logs
     * 27000+131.
     */
    private static final int LOG_CODE_BASE = 27000;
    
    /**
     * Selector for getFieldText that builds the scale-and-type name instead of reading one field;
     * the other constants index the fields array.
     */
    static final int FULL_NAME_SELECT       = -1;
    static final int DATA_TYPE_FIELD        = 0;
    static final int DATA_SCALE_FIELD       = 1;
    static final int PRECISION_FIELD        = 2;
    static final int STATUS_FIELD           = 3;
    static final int VALUE_FIELD            = 4;
    static final int PREVIOUS_VALUE_FIELD   = 5;
    static final int UPDATE_RATE_FIELD      = 6;
    static final int INDEX_FIELD            = 7;
    static final int TIMESTAMP_FIELD        = 8;
    static final int PARENT_FIELD           = 9;
    static final int REPORT_TIMESTAMP_FIELD = 10;
    static final int FIELD_COUNT_WITH_REPORT = 10;
    static final int LAST_FIELD_INDEX       = 11;
    
    /**
     * Order in which getBytes2 and the HTML report layout emit fields; PREVIOUS_VALUE_FIELD,
     * TIMESTAMP_FIELD and PARENT_FIELD are not in it.
     */
    private static final short[] FIELD_ORDER = {
        INDEX_FIELD, DATA_TYPE_FIELD, DATA_SCALE_FIELD, STATUS_FIELD,
        PRECISION_FIELD, VALUE_FIELD, UPDATE_RATE_FIELD,
        REPORT_TIMESTAMP_FIELD };
    
    private static final String CLASS_TAG      = "CSEA";
    
    /**
     * Names data type codes by position; position 0 holds no name.
     */
    private static final String[] DATA_TYPE_NAMES = {
        null, "Other", "Unknown", "Volts AC", "Volts DC",
        "Amperes", "Watts", "Hertz", "Celsius", "Percent RH",
        "RPM", "CMM", "Boolean", "User Defined", "dBm" };

    private static final String[] TRUTH_VALUE_NAMES = {"Illegal", "True", "False"};

    /**
     * Position 9 is Units, which getFieldText treats as having no scale prefix.
     */
    private static final String[] DATA_SCALE_NAMES = {
        null, "Yocto", "Zepto", "Atto", "Femto", "Pico",
        "Nano", "Micro", "Milli", "Units", "Kilo", "Mega",
        "Giga", "Tera", "Exa", "Peta", "Zetta", "Yotta" };

    private static final String[] STATUS_NAMES = {
        null, "Ok", "Not Available", "Not Operational" };

    private static final String[] COMPARE_OP_NAMES = {
        null, "Less Than", "Less or Equal", "Greater Than",
        "Greater or Equal", "Equal To", "Not Equal To" };

    static final int[] STATUS_BIT_WIDTHS = {2, 1, 4, 2};

    /**
     * Each node is built from a parent node and a number, and the chain ends at TIMESTAMP_ENTRY,
     * the parent of every THRESHOLD_TABLE entry.
     */
    static final OidNode ROOT_ENTRY = new ChildMap(
            CiscoSys.SENSOR_TYPE, 1);
    static final OidNode CHILD_ENTRY = new OidNode(ROOT_ENTRY, 1);
    static final OidNode SIBLING_ENTRY = new OidNode(ROOT_ENTRY, 2);
    static final OidNode SCALE_ENTRY = new OidNode(CHILD_ENTRY, 1);
    static final OidNode TIMESTAMP_ENTRY = new ChildMap(SCALE_ENTRY, 1);

    /**
     * Each entry pairs a number under TIMESTAMP_ENTRY with the field that setField fills; the last
     * entry, UPDATE_RATE_FIELD, also decides setField's return value.
     */
    static final OidNode[] THRESHOLD_TABLE = {
        new OidEntry(TIMESTAMP_ENTRY, 1, DATA_TYPE_FIELD, 2),
        new OidEntry(TIMESTAMP_ENTRY, 2, DATA_SCALE_FIELD, 2),
        new OidEntry(TIMESTAMP_ENTRY, 3, PRECISION_FIELD, 2),
        new OidEntry(TIMESTAMP_ENTRY, 4, VALUE_FIELD),
        new OidEntry(TIMESTAMP_ENTRY, 5, STATUS_FIELD),
        new OidEntry(TIMESTAMP_ENTRY, 6, TIMESTAMP_FIELD),
        new OidEntry(TIMESTAMP_ENTRY, 7, UPDATE_RATE_FIELD)
    };

    /**
     * Threshold children keyed by Integer threshold number; it stays null until the first
     * threshold is added, so every reader checks for null.
     */
    HashMap     thresholds;
    EntityMib   entityMib;          // ref to parent Entity MIB
    int[]       extraIndexes;
    String      description;

    CiscoMdsSensor(int index, EntityMib mib)
    {
      super('S');

      initFields();
      entityMib=mib;

      ((IntField)fields[INDEX_FIELD]).setValue(index);
      ((LongField)fields[PARENT_FIELD]).setValue(entityMib.getAddress());

      // Holding DataStore.lock keeps finding space and writing the record together for other code
      // that takes the same lock, and the address must be set before writeRecord stores this
      // object.
      synchronized(DataStore.lock)
      {
        address=DataStore.findSpace(flags);
        DataStore.writeRecord(this);
      }
    }

    /**
     * Rebuilds a sensor from a stored record; entityMib stays null here until onAdded resolves it
     * from the parent address field.
     */
    CiscoMdsSensor(RandomAccessFile raf) throws IOException
    {
        super('S');

        initFields();
        DataField.readAll(fields, raf);
    }

    private void setDefaultPrefix()
    {
        name = "Sensor ";
    }

    private void initFields()
    {
        // Ten slots, one per field constant 0 to 9; slot 10, the report timestamp, exists only in
        // the copy made by buildReportFields.
        fields = new DataField[10];
        fields[DATA_TYPE_FIELD] = new EnumField("Data Type", DATA_TYPE_NAMES);
        fields[DATA_SCALE_FIELD] = new EnumField("Data Scale", DATA_SCALE_NAMES);
        fields[PRECISION_FIELD] = new FieldByte("Precision");
        fields[STATUS_FIELD] = new EnumField("Status", STATUS_NAMES, STATUS_BIT_WIDTHS);
        fields[VALUE_FIELD] = new IntField("Sensor Value");
        fields[PREVIOUS_VALUE_FIELD] = new IntField("Sensor's Previous Value");
        fields[UPDATE_RATE_FIELD] = new IntField("UpdateRate");
        fields[INDEX_FIELD] = new IntField("Index");
        fields[TIMESTAMP_FIELD] = new DateField("Timestamp");
        fields[PARENT_FIELD] = new LongField("Parent EntityMIB Address");
    }

    /**
     * Copies the field references into an array of LAST_FIELD_INDEX (11) slots and adds a report
     * timestamp built from the timestamp field's value, so the report shares the same field
     * objects.
     */
    private DataField[] buildReportFields()
    {
        DataField[] report_fields = new DataField[LAST_FIELD_INDEX];
        for(int ix=0; ix < fields.length; ix++)
            report_fields[ix] = fields[ix];
        report_fields[REPORT_TIMESTAMP_FIELD]=
            new IntField("Report Timestamp", (int)fields[TIMESTAMP_FIELD].getMaxLength());
        return(report_fields);
    }

    void writeTo(ReportBuilder rb)
    {
        // The header line is field text 8 of the parent EntityMib followed by the status name.
        DataField.addFieldLines(rb, fields, entityMib.getFieldText(8)+": "+
                fields[STATUS_FIELD].toString());

        // Thresholds are checked only while the status reads Ok and at least one threshold exists.
        if(fields[STATUS_FIELD].toString().equals(STATUS_NAMES[1]) && thresholds!=null)
        {
            Iterator iter = thresholds.values().iterator();
            while(iter.hasNext())
            {
                CiscoSensorThreshold thv = (CiscoSensorThreshold)iter.next();
                // A threshold that matches the current value always adds the generic exceeded
                // line. The detailed line and the log entry are added only when the previous value
                // did not match. For example, with a threshold that matches 55 but not 40,
                // previous 40 and value 55 give "... 40->55 ..." once; a later call with 56 adds
                // only the exceeded line.
                if(thv.matches((int)fields[VALUE_FIELD].getMaxLength()))
                {
                    if(!thv.matches((int)fields[PREVIOUS_VALUE_FIELD].getMaxLength()))
                    {
                        // The builder's truncated flag is set each time a new crossing is
                        // reported.
                        rb.truncated = true;
                        StringBuffer threshold_desc=new StringBuffer();
                        threshold_desc.append(entityMib.getFieldText(8));
                        threshold_desc.append(' ');
                        threshold_desc.append((int)fields[PREVIOUS_VALUE_FIELD].
                                getMaxLength());
                        threshold_desc.append("->");
                        threshold_desc.append((int)fields[VALUE_FIELD].
                                getMaxLength());
                        threshold_desc.append(' ');
                        threshold_desc.append(thv.getFieldText(1));
                        threshold_desc.append(' ');
                        threshold_desc.append(thv.getFieldText(5));
                        LogWriter.addEntry(LOG_CODE_BASE+131, 
                            "Report Cisco Threshold "+threshold_desc.toString());
                        rb.addCritical(threshold_desc.toString());
                    }
                    rb.addCritical(entityMib.getFieldText(8)+" Threshold Exceeded");
                }
            }
        }
        // Put new previous value into next iteration.
        ((IntField)fields[PREVIOUS_VALUE_FIELD]).setValue((int)fields[VALUE_FIELD].getMaxLength());
    }

    /**
     * Deletes each threshold, then this record, and finally clears the parent's sensor link if a
     * parent is known.
     */
    void delete()
    {
      // remove thresholds
      Collection thresholds=getThresholds();
      if(thresholds!=null)
      {
        Iterator iter=thresholds.iterator();
        while(iter.hasNext())
        {
          CiscoSensorThreshold thv=(CiscoSensorThreshold)iter.next();
          thv.delete();
        }
      }
      deleteSelf();
      if(entityMib!=null)
        entityMib.clearSensorEntity();
    }

    /** Removes any thresholds that were not scanned. */
    void removeUnscanned()
    {
      boolean changed=false;
      Collection thresholds=this.getThresholds();
      if(thresholds!=null)
      {
        Iterator iter=thresholds.iterator();
        while(iter.hasNext())
        {
          CiscoSensorThreshold thv=(CiscoSensorThreshold)iter.next();
          // A threshold whose consumeModified returns false is deleted, and this record is
          // rewritten only if at least one was deleted.
          if(!thv.consumeModified())
          {
            LogWriter.addEntry(LOG_CODE_BASE+103, "Delete "+thv+": Not Scanned");
            thv.delete();
            changed=true;
          }
        }
      }
      if(changed)
        DataStore.writeRecord(this);
    }

    void removeThreshold(CiscoSensorThreshold thv)
    {
      // Removes by the threshold's number, so the key must match what addThreshold or
      // setThresholdField used when storing it.
      thresholds.remove(thv.getNumber());
    }

    /**
     * Builds a pattern of precision zeros so DecimalFormat pads to at least that many digits;
     * formatWithZeros(5, 3) gives "005".
     */
    private String formatWithZeros(int value, int precision)
    {
        StringBuffer format = new StringBuffer();
        for(int ix=0; ix < precision; ix++)
            format.append('0');
        return(new DecimalFormat(format.toString()).format(value));
    }

    String getFieldText(int field_select)
    {
        switch(field_select)
        {
          case FULL_NAME_SELECT:
            StringBuffer sb=new StringBuffer();
            // Scale code 9 means Units and gets no prefix, so a Milli scale with Volts DC gives
            // "Milli-Volts DC" while Units gives just "Volts DC".
            if(fields[DATA_SCALE_FIELD].getMaxLength()!=9)
            {
              sb.append(fields[DATA_SCALE_FIELD].toString());
              sb.append('-');
            }
            sb.append(fields[DATA_TYPE_FIELD].toString());
            return(sb.toString());

          case VALUE_FIELD:
            // return value with precision shown
            int precision = (int)fields[PRECISION_FIELD].getMaxLength();
            int value     = (int)fields[VALUE_FIELD].getMaxLength();
            if(precision==0)
                return(String.valueOf(value));
            if(precision>9)
                return(String.valueOf(value));
            if(precision<0)
                return(formatWithZeros(value, -precision));
            int divider=1;
            for(int ix=0; ix<precision; ix++)
                divider *= 10;
            int major = value/divider;
            int minor = Math.abs(value%divider);
            // The sign is added by hand only when major is 0, since major carries it otherwise: -5
            // with precision 2 gives "-0.05", and -150 gives "-1.50".
            return((value<0 && major==0 ? "-" : "")+String.valueOf(major)+'.'+formatWithZeros(minor, precision));
        }
        return(super.getFieldText(field_select));
    }

    /**
     * Returns the map's values view, or null when no threshold has been added.
     */
    Collection getThresholds()
    {
        if(thresholds==null) return(null);
        return(thresholds.values());
    }

    /**
     * Looks up the parent by the stored address; when none is found it logs and leaves entityMib
     * null, otherwise it registers this sensor with the parent.
     */
    void onAdded()
    {
      long parent_address=fields[PARENT_FIELD].getMaxLength();
      entityMib=(EntityMib) DataStore.getSpecific(parent_address);
      if(entityMib==null)
      {
        LogWriter.addEntry(LOG_CODE_BASE+632, "Null EntityMib object: 0x"+
            NetUtil.toHex(parent_address, 8));
        return;
      }
      entityMib.setSensorEntity(this);
    }

    byte[] getBytes2()
    {
      return(DataField.buildRecord(CLASS_TAG, buildReportFields(), FIELD_ORDER));
    }

    /**
     * Writes this record first, then each threshold record.
     */
    void saveThresholds()
    {
      DataStore.writeRecord(this);
      Collection thresholds=this.getThresholds();
      if(thresholds==null) return;
      Iterator iter=thresholds.iterator();
      while(iter.hasNext())
      {
        CiscoSensorThreshold thv=(CiscoSensorThreshold)iter.next();
        DataStore.writeRecord(thv);
      }
    }

    void addThreshold(CiscoSensorThreshold thv)
    {
      if(thresholds==null)
        thresholds=new HashMap(2);
      // Keys by the threshold's field 4 value, so a second threshold with the same number replaces
      // the first.
      Integer threshold_num=new Integer(thv.getFieldInt(4));
      thresholds.put(threshold_num, thv);
    }

    /**
     * Builds the field layout as HTML from a sensor created without a file: layout 0 is the data
     * store layout, 1 is the report layout, and anything else gives an error paragraph.
     */
    static String toHtml(int layout_type)
    {
      CiscoMdsSensor sensor=null;
      try{sensor=new CiscoMdsSensor((RandomAccessFile)null);}
      catch(Exception ex){}
      if(sensor==null) return("<p>No CiscoMdsSensor object!</p>\n");

      switch(layout_type)
      {
        case 0:
          return(DataField.layoutHtmlDataStore(sensor.fields, sensor.getKey(),
              "Cisco MDS Sensor"));

        case 1:
          return(DataField.layoutHtmlReport(sensor.buildReportFields(),
              FIELD_ORDER, CLASS_TAG, "Cisco MDS Sensor"));
      }
      return("<p>Bad Type: "+layout_type+"</p>\n");
    }

    /** Log entries for debugging this object */
    void logSensorTree()
    {
      LogWriter.addEntry(202, "      "+describe()+" "+toString());
      if(thresholds==null) return;
      Collection key_set=thresholds.keySet();
      if(key_set==null) return;
      // Keys are sorted so thresholds are logged in number order rather than hash order.
      Integer[] keys=(Integer[])key_set.toArray(new Integer[key_set.size()]);
      Arrays.sort(keys);
      for(int ix=0; ix<keys.length; ix++)
      {
        CiscoSensorThreshold thv=
            (CiscoSensorThreshold)thresholds.get(keys[ix]);
        LogWriter.addEntry(LOG_CODE_BASE+202, "        "+
            thv.describe()+" "+thv);
      }
    }

    // storeField OID.(Index)* hex_string
    boolean setField(int[] oid, String hex_data, int[] indexes)
    {
      // A negative result means the OID matched no table entry; this is logged only when config
      // flag 64 is set.
      int field_number=OidNode.indexOf(oid, THRESHOLD_TABLE, indexes);
      if(field_number<0)
      {
        if(Config.hasFlag(64))
          LogWriter.addEntry(LOG_CODE_BASE+433, "Invalid Object: "+
            SnmpOid.formatOid(oid));
        return(false);
      }
      fields[field_number].setValue(hex_data);
      modified=true;
      // Returns false for the last table entry, the update rate, and for unmatched OIDs; every
      // other field returns true.
      return(field_number!=THRESHOLD_TABLE[THRESHOLD_TABLE.length-1].getIndex());
    }

    /** Works like setField() but assigns a field of a
      * CiscoSensorThreshold entry.
      */
    boolean setThresholdField(int[] oid, String hex_data, int[] indexes)
    {
      // Creates the map and any missing threshold on demand, so thresholds appear as their rows
      // arrive; indexes[1] carries the threshold number.
      if(thresholds==null)
        thresholds=new HashMap(2);
      int threshold_number=indexes[1];
      Integer tno=new Integer(threshold_number);
      CiscoSensorThreshold thv=
          (CiscoSensorThreshold)thresholds.get(tno);
      if(thv==null)
      {
        thv=new CiscoSensorThreshold(threshold_number, this);
        thresholds.put(tno, thv);
      }
      return(thv.assignField(oid, hex_data, indexes));
    }

    public String toString()
    {
      StringBuffer sb=new StringBuffer();
      sb.append("Cisco Sensor [");
      sb.append(fields[INDEX_FIELD]);
      sb.append(']');
      return(sb.toString());
    }
}
