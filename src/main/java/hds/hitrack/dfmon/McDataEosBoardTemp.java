package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  holds data about a temperature sensor.
 */
final class McDataEosBoardTemp extends FibreSubObject
{
   private static final int LOG_BASE = 29000;

   static final int FIELD_INDEX = 0;
   static final int FIELD_PARENT = 1;
   static final int FIELD_STATUS = 2;
   static final int FIELD_VALUE = 3;
   static final int FIELD_INFO = 4;
   static final int FIELD_COUNT = 5;
   /**
    * The index packs slot type, slot position and index, 10 bits each. Each part must be 0..1023,
    * or it spills into its neighbour.
    */
   static final int BITS_PER_FIELD = 10;
   static final int FIELD_MASK = 0x3FF;

   private static final String[] STATUS_NAMES =
   {
      null, "Unknown", "Faulty", "Below Min.", "Nominal", "Above Max."
   };

   /**
    * Parallel to STATUS_NAMES: one code per status name, with the same length.
    */
   private static final int[] STATUS_CODES =
   {
      0, 2, 3, 3, 1, 3
   };

   private static final int[] DISPLAY_FIELDS =
   { FIELD_STATUS, FIELD_VALUE, FIELD_INFO };


   // FABRIC.*.2.*
   static final OidNode PARENT_TYPE = new OidNode (McdEosSys.tempSensorNode, 2);


   // FABRIC.*.2.2.*
   static final OidNode BOARD_TYPE =
      new OidNode (PARENT_TYPE, 2);


   // FABRIC.*.2.2.2.*
   static final OidNode TEMP_TYPE =
      new ChildMap (BOARD_TYPE, 1);


   /**
    *  maps oids to data fields for temperature sensor.
    */
   static final OidNode[] TEMP_CONSTRAINTS = new OidNode[]
   {
      // mib_index.2.2.2.1.* -> SystemBoardTemperature.Status
      new OidEntry (TEMP_TYPE, 4, FIELD_STATUS),
      // mib_index.2.2.2.1.* -> SystemBoardTemperature.ActualValue
      new OidEntry (TEMP_TYPE, 5, FIELD_VALUE),
      // mib_index.2.2.2.1.* -> SystemBoardTemperature.Info
      new OidEntry (TEMP_TYPE, 6, FIELD_INFO)
   };




   /**
    *  constructs a new temperature sensor.
    */
   McDataEosBoardTemp (int index, long parentAddress)
   {
      super ('t');

      // The lock keeps space allocation and the record write atomic.
      synchronized (DataStore.lock)
      {
         this.address = DataStore.findSpace (flags);

         createFields ( );
         ((LongField) fields[FIELD_PARENT]).setValue (parentAddress);
         ((IntField) fields[FIELD_INDEX]).setValue (index);
         DataStore.writeRecord (this);
      }

      initDefaults ( );
   }




   /**
    *  construct a temperature sensor from the data store.
    */
   McDataEosBoardTemp (RandomAccessFile raf) throws IOException
   {
      super ('t');

      createFields ( );
      DataField.readAll (fields, raf);

      initDefaults ( );
   }




   /**
    *  initialization of defaults.
    */
   private void initDefaults ( )
   {
      name = toString ( );
      number = new Integer (getFieldInt (FIELD_INDEX));
      slot = 0;
   }




   /**
    *  create the field objects for this sensor.
    */
   private void createFields ( )
   {
      fields = new DataField [FIELD_COUNT];

      fields[FIELD_INDEX] = new IntField ("Index");
      fields[FIELD_PARENT] = new LongField ("Parent");
      fields[FIELD_STATUS] = new EnumField ("Status", STATUS_NAMES, 
         STATUS_CODES);
      fields[FIELD_VALUE] = new IntField ("Value");
      fields[FIELD_INFO] = new InputField("Info", 64);
   }




   /**
    *  pack an index to an int value from a fabric oid..
    */
   static int packIndex(int[] fab_oid)
   {
      // For example, (2, 5, 3) gives 2<<20 | 5<<10 | 3 = 2097152 + 5120 + 3 = 2102275.
      return (fab_oid[0] << (BITS_PER_FIELD *2)) |
         (fab_oid[1] << BITS_PER_FIELD) | fab_oid[2];
   }




   /**
    *  get the slot-type from the index of this object.
    */
   int getSlotType ( )
   {
      // Inverse of packIndex: bits 20..29 give the slot type. For example, 2102275 gives 2.
      return (int) (fields[FIELD_INDEX].getMaxLength ( ) >> (BITS_PER_FIELD * 2)) & FIELD_MASK;
   }




   /**
    *  get the slot-position from the index of this object.
    */
   int getSlotPosition ( )
   {
      // Bits 10..19 give the slot position. For example, 2102275 gives 5.
      return (int) (fields[FIELD_INDEX].getMaxLength ( ) >> BITS_PER_FIELD) &  FIELD_MASK;
   }




   /**
    *  get the index in the slot from the index of this object.
    */
   int getIndex ( )
   {
      // The low 10 bits give the index inside the slot. For example, 2102275 gives 3.
      return (int) fields[FIELD_INDEX].getMaxLength ( ) &  FIELD_MASK;
   }




   /**
    *  connect this sensor to its parent.
    */
   void onAdded ( )
   {
      parent = (McdEosSys) DataStore.getSpecific (fields[FIELD_PARENT].getMaxLength ( ));
      // Temperature sensors always go into slot 0 of the parent, matching the slot set in
      // initDefaults.
      parent.addSubObject (0, this);
   }




   /**
    *  get the binary representation of this.
    */
   byte[] getBytes2 ( )
   {
      StringBuilder buf = new StringBuilder (1000);
      int index = getIndex ( ),
          slot_type = getSlotType ( ),
          slot_pos = getSlotPosition ( );

      buf.append ("<Temp SlotType=\"" +
         slot_type + "\" SlotPosition=\"" + slot_pos +  "\" Index=\"" +
         index + "\">\r\n");
      for (int index2 = 0; index2 < DISPLAY_FIELDS.length; index2++)
      {
         buf.append (NetUtil.toXml (fields[DISPLAY_FIELDS[index2]]));
      }
      buf.append ("</Temp>\r\n");

      // The bytes use the platform default charset.
      return buf.toString().getBytes();
   }




   /**
    *  get a report about this display object: table or list.
    */
   static String describeTemp (int flags)
   {
      McDataEosBoardTemp temp = null;

      // Any exception leaves temp null, and the placeholder paragraph is returned.
      try { temp = new McDataEosBoardTemp (null); }
      catch (Exception ex) { }

      if (temp == null)
         return "<p>No McData EOS Board Temperature (McdEosBoardTemp) object!</p>\n";

      switch (flags)
      {
      case 0:
         return DataField.layoutHtmlDataStore(temp.fields, temp.getKey ( ),
            "McData EOS Board Temperature");
      case 1:
         return DataField.layoutXmlReport (temp.fields, DISPLAY_FIELDS,
            "Temp", "Report");
      default:
         return "<p>Bad Type: " + flags + "</p>\n";
      }
   }




   /**
    *  store a value from a MIB node on this field.
    */
   boolean storeField (int[] oid, String value, int[] index_buffer)
   {
      // index_buffer is passed through to OidNode.indexOf for the row-index parts of the OID.
      int index = OidNode.indexOf (oid, TEMP_CONSTRAINTS, index_buffer);

      if (index < 0)
      {
         if (Config.hasFlag (64))
         {
            LogWriter.addEntry (LOG_BASE + 421, "Invalid Object: " + SnmpOid.formatOid (oid));
         }
         return false;
      }

      modified = true;
      fields[index].setValue (value);
      // Returns false once the last constrained column (Info) is stored, and true otherwise. An
      // unmatched OID also returns false, earlier.
      return (index != TEMP_CONSTRAINTS[TEMP_CONSTRAINTS.length - 1].getIndex ( ));
   }




   /**
    *  get a description of this field.
    */
   public String toString ( )
   {
      return "Temp. Sensor " + fields[FIELD_INFO].toString ( ) + " (" +
         fields[FIELD_VALUE].getMaxLength ( ) + ')';
   }
}
