/*
 * Models one sensor of a fibre connect unit as a record in DataStore, with one typed field per
 * column. SNMP values reach the fields through storeField, which maps the row's oid to a field via
 * SENSOR_CONSTRAINTS. A new sensor is written to the store under DataStore.lock and later attached
 * to its parent unit by onAdded; a stored sensor is rebuilt by reading all fields from the file.
 * getBytes2 and describeSensor lay out the display fields under a key built from the index.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

final class FcConnSensor extends FibreSubObject
{
   private static final int LOG_BASE = 90000;

   static final int FIELD_INDEX = 0;
   static final int FIELD_PARENT = 1;
   static final int FIELD_UNIT_ID = 2;
   static final int FIELD_NAME = 3;
   static final int FIELD_INFO = 4;
   static final int FIELD_MESSAGE = 5;
   static final int FIELD_STATUS = 6;
   static final int FIELD_TYPE = 7;
   static final int FIELD_CHARACTERISTIC = 8;
   static final int FIELD_COUNT = 9;

   /**
    * Fields shown in records and reports; index and parent are left out here because the index
    * already appears in the record key.
    */
   private static final short[] SENSOR_DISPLAY_FIELDS =
   { FIELD_UNIT_ID, FIELD_NAME, FIELD_INFO, FIELD_MESSAGE,
     FIELD_STATUS, FIELD_TYPE, FIELD_CHARACTERISTIC };

   /**
    * The S is a literal prefix and the digits are zero-padded to at least three, so index 7 gives
    * "S007" and 1234 gives "S1234".
    */
   private static final DecimalFormat SENSOR_FORMAT =
      new DecimalFormat ("S000");

   private final static String[] STATUS_NAMES =
   {
      null, "unknown", "Other", "Ok", "Warning", "Failed", "Absent"
   };

   private final static String[] TYPE_NAMES = new String []
   {
      null, "unknown", "Other", "Battery", "Fan", "Power-Supply",
      "Transmitter", "Enclosure", "Board", "Receiver"
   };

   private final static String[] CHARACTERISTIC_NAMES = new String []
   {
      null, "unknown", "Other", "Temperature", "Pressure", "EMF",
      "CurrentValue", "Airflow", "Frequency", "Power", "Door"
   };


   /**
    * Has one entry for each STATUS_NAMES entry and is passed along with those names to the status
    * EnumField.
    */
   private static final int[] STATUS_WIDTHS =
   {
      0x2, 0x4, 0x4, 0x1, 0x2, 0x3, 0x4
   };


   static final OidNode SENSOR_TYPE = new ChildMap (FcConnUnit.SENSORS_OID, 1);


   /**
    * Maps column numbers under SENSOR_TYPE to field indices. Column 2, the index and the parent
    * are never set from an oid.
    */
   static final OidNode[] SENSOR_CONSTRAINTS = new OidNode[]
   {
      new OidEntry (SENSOR_TYPE, 1, FIELD_UNIT_ID),
      new OidEntry (SENSOR_TYPE, 3, FIELD_NAME),
      new OidEntry (SENSOR_TYPE, 4, FIELD_STATUS),
      new OidEntry (SENSOR_TYPE, 5, FIELD_INFO),
      new OidEntry (SENSOR_TYPE, 6, FIELD_MESSAGE),
      new OidEntry (SENSOR_TYPE, 7, FIELD_TYPE),
      new OidEntry (SENSOR_TYPE, 8, FIELD_CHARACTERISTIC)
   };


   /**
    *  construct a new sensor in the data store.
    */
   FcConnSensor (int index, FcConnUnit parent)
   {
      super ('\u0012');

      // findSpace and writeRecord both run while DataStore.lock is held, so no other code that
      // synchronizes on the lock can run between finding the space and writing the record.
      synchronized (DataStore.lock)
      {
         this.address = DataStore.findSpace (flags);

         createFields ( );
         ((LongField) fields[FIELD_PARENT]).setValue (parent.getAddress ( ));
         ((IntField) fields[FIELD_INDEX]).setValue (index);
         DataStore.writeRecord (this);
      }

      this.parent = parent;
      // Must follow the index assignment, because name and number are derived from the index
      // field.
      initDefaults ( );
   }




   /**
    *  construct a sensor from the data store.
    */
   FcConnSensor (RandomAccessFile raf) throws IOException
   {
      super ('\u0012');

      createFields ( );
      DataField.readAll (fields, raf);

      initDefaults ( );
   }




   /**
    *  initialize objects including this{number} and this{name}.
    */
   private void initDefaults ( )
   {
      name = "Sensor [" + getFieldText (FIELD_INDEX) + ']';
      number = new Integer (getFieldInt (FIELD_INDEX));
      // This slot is the one onAdded uses when registering with the parent.
      slot = 1;
   }




   /**
    *  create the data fields of this table in memory.
    */
   private void createFields ( )
   {
      fields = new DataField [FIELD_COUNT];

      fields[FIELD_INDEX] = new IntField ("Index");
      fields[FIELD_PARENT] = new LongField ("FcConnUnit Parent Address");
      fields[FIELD_UNIT_ID] = new ByteField ("Unit ID.",16);
      fields[FIELD_NAME] = new InputField ("Name", 40);
      fields[FIELD_INFO] = new InputField ("Info", 40);
      fields[FIELD_MESSAGE] = new InputField ("Message", 60);
      fields[FIELD_STATUS] = new EnumField ("Status", STATUS_NAMES, 
         STATUS_WIDTHS);
      fields[FIELD_TYPE] = new EnumField ("Type", TYPE_NAMES);
      fields[FIELD_CHARACTERISTIC] = new EnumField ("Characteristic",
         CHARACTERISTIC_NAMES);
   }




   /**
    *  called by this{DataStore.writeRecord ( )} immediately after adding this
    *  to parents child-list.
    */
   void onAdded ( )
   {
      parent = (FcConnUnit) DataStore.getSpecific (fields[FIELD_PARENT].getMaxLength ( ));
      parent.addSubObject (slot, this);
   }




   /**
    *  get the binary representation of this fibre connect sensor.
    */
   byte[] getBytes2 ( )
   {
      return DataField.buildRecord (
         SENSOR_FORMAT.format (fields[FIELD_INDEX].getMaxLength ( )), 
         fields, SENSOR_DISPLAY_FIELDS);
   }




   /**
    *  get a report about this display object: table or list.
    */
   static String describeSensor (int flags)
   {
      FcConnSensor form = null;

      // A single null argument selects the RandomAccessFile constructor. Any exception leaves form
      // null, and the fallback paragraph is returned instead.
      try { form = new FcConnSensor (null); }
      catch (Exception ex)
      {
      }

      if (form == null) return "<p>No FcConnSensor object!</p>\n";

      // Flag 0 gives the data-store layout, 1 gives the report layout, and any other value gives
      // an error paragraph.
      switch (flags)
      {
      case 0:
         return DataField.layoutHtmlDataStore(form.fields, form.getKey ( ),
            "CNT / Inrange Sensor");
      case 1:
         return DataField.layoutHtmlReport (form.fields, SENSOR_DISPLAY_FIELDS,
            SENSOR_FORMAT.format (form.fields[FIELD_INDEX].getMaxLength ( )),
            "CNT / Inrange Sensor");
      default:
         return "<p>Bad Type: " + flags + "</p>\n";
      }
   }




   /**
    *  store a value from a mib node on the sensor data object.
    *
    *  @return whether this operation is the last operation on the current sub-
    *  object and potentially a post-operation should take place.
    */
   boolean storeField (int[] oid, String value)
   {
      // Zeroes every oid component past the column number so the row suffix does not affect
      // matching. This changes the caller's array.
      for (int x = SENSOR_TYPE.getDepth ( ) + 1; x < oid.length; x++) oid[x] = 0;
      int index = OidNode.indexOf (oid, SENSOR_CONSTRAINTS);
      if (index >= 0)
      {
         modified = true;
         fields[index].setValue (value);
      }
      // Returns true even when no constraint matched and nothing was stored.
      return true;
   }
}
