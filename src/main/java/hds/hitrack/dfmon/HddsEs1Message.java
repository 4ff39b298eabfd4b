package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParsePosition;
import java.util.Date;

/**
 * One HDDS (ES1) message row. It is persisted in the DataStore and hangs under its HddsEs1Sys
 * parent in slot 3.
 */
final class HddsEs1Message extends AbstractReportItem
{
   private static final int LOG_BASE = 90000;

   static final int FIELD_PARENT = 0;
   static final int FIELD_INDEX = 1;
   static final int FIELD_SERVER_ID = 2;
   static final int FIELD_DATE = 3;
   static final int FIELD_COMPONENT = 4;
   static final int FIELD_MESSAGE_ID = 5;
   static final int FIELD_SEVERITY = 6;
   static final int FIELD_REPORTED = 7;
   static final int FIELD_TEXT = 8;
   static final int FIELD_COUNT = 9;

   private static final String[] BOOLEAN_TEXT = {"False", "True"};

   /**
    * The parent address is left out. This order sets the element order in toXml and in the XML
    * report layout.
    */
   private static final int[] DISPLAY_FIELDS =
   { FIELD_INDEX, FIELD_SERVER_ID, FIELD_DATE, FIELD_COMPONENT,
     FIELD_MESSAGE_ID, FIELD_SEVERITY, FIELD_REPORTED, FIELD_TEXT };

   private static final String TAG_NAME = "Message";


   // HDDS_ES1.*.9.*
   static final OidNode DATASTORE_TYPE = new OidNode(
      HddsEs1Sys.defaultPollEntry, 9);


   // HDDS_ES1.*.9.1.*
   static final OidNode MESSAGE_TYPE = new ChildMap (DATASTORE_TYPE, 1);


   /**
    * Maps each MIB column to a field index. FIELD_REPORTED has no entry, so it only changes
    * locally, never from a poll.
    */
   static final OidNode[] FIELD_CONSTRAINTS = new OidNode[]
   {
      new OidEntry(MESSAGE_TYPE, 1, FIELD_INDEX),
      new OidEntry(MESSAGE_TYPE, 2, FIELD_SERVER_ID),
      new OidEntry(MESSAGE_TYPE, 3, FIELD_DATE),
      new OidEntry(MESSAGE_TYPE, 4, FIELD_COMPONENT),
      new OidEntry(MESSAGE_TYPE, 5, FIELD_MESSAGE_ID),
      new OidEntry(MESSAGE_TYPE, 6, FIELD_SEVERITY),
      new OidEntry(MESSAGE_TYPE, 7, FIELD_TEXT)
   };



   /**
    *  construct a new form (row) object.
    */
   HddsEs1Message (int index, HddsEs1Sys parent)
   {
      super ('\u00b4');

      this.parent = parent;

      // Holding the lock from findSpace through writeRecord keeps another record from claiming the
      // same space before this one is written.
      synchronized (DataStore.lock)
      {
         this.address = DataStore.findSpace (flags);

         createFields ( );
         ((LongField) fields[FIELD_PARENT]).setValue (parent.getAddress ( ));
         ((IntField) fields[FIELD_INDEX]).setValue (index);
         // a new message is not reported yet
         ((EnumField) fields[FIELD_REPORTED]).setValue(0);
         DataStore.writeRecord (this);
      }

      initDefaults ( );
   }




   /**
    *  construct an existing message object from the data store.
    */
   HddsEs1Message (RandomAccessFile raf) throws IOException
   {
      super ('\u00b4');

      this.parent = null;

      createFields ( );
      // The fields are read in array order, so createFields must keep the order in which the
      // record was written.
      DataField.readAll (fields, raf);

      initDefaults ( );
   }




   /**
    *  initialize objects including this{number} and this{name}.
    */
   private void initDefaults ( )
   {
      // Number and name come from the index field, so this must run after the fields are filled or
      // read.
      number = new Integer (getFieldInt (FIELD_INDEX));
      name = toString ( );
      slot = 3;
   }




   /**
    *  create the data fields of this table in memory.
    */
   private void createFields ( )
   {
      // The array position of each field is its storage order and its FIELD_* constant. Reordering
      // it breaks records already stored.
      fields = new DataField [FIELD_COUNT];

      fields[FIELD_PARENT] = new LongField ("Parent DataStore Address");
      fields[FIELD_INDEX] = new IntField ("Index");
      fields[FIELD_SERVER_ID] = new InputField ("Server ID", 40);
      fields[FIELD_DATE] = new InputField ("Date", 40);
      fields[FIELD_COMPONENT] =
         new EnumField ("Component", HddsEs1Server.SERVER_TYPE_NAMES);
      fields[FIELD_MESSAGE_ID] = new InputField ("Message ID.", 30);
      fields[FIELD_SEVERITY] = new IntField ("Severity");
      fields[FIELD_REPORTED] = new EnumField ("Reported",  BOOLEAN_TEXT);
      fields[FIELD_TEXT] = new InputField ("Text", 600);
   }




   /**
    *  report this message as critical if its severity is below 400 and it is
    *   newer than the latest message date of the parent.
    */
   void writeTo (ReportBuilder report)
   {
      if (fields[6].getMaxLength ( ) < 400)
      {
         HddsEs1Sys parent = (HddsEs1Sys) this.parent;
         Date msg_date =  NetUtil.dashDateTime.parse
            (fields[FIELD_DATE].toString ( ), new ParsePosition (0));

         // Only messages dated after the parent's latest date are reported. Advancing that date
         // keeps the same message from being reported on the next pass.
         if (msg_date != null && parent.getLatestDate ( ).before (msg_date))
         {
            LogWriter.addEntry (LOG_BASE + 101,
               "Report this message: " + fields[FIELD_TEXT]);
            report.truncated = true;
            report.addCritical (toString ( ));
            parent.setLatestMessageDate (msg_date);
         }
      }
   }




   /**
    *  called by this{DataStore.writeRecord ( )} immediately after adding this to
    *  parents child-list.
    */
   void onAdded ( )
   {
      parent = (HddsEs1Sys) DataStore.getSpecific (fields[FIELD_PARENT].getMaxLength ( ));
      parent.addSubObject (slot, this);
   }




   /**
    *  get an xml representation of this message and mark it as reported.
    */
   String toXml ( )
   {
      StringBuffer buf = new StringBuffer (1000);

      // Building the XML also marks the message as reported, so every call has that side effect.
      buf.append ("<" + TAG_NAME + ">\r\n");

      for (int i = 0; i < DISPLAY_FIELDS.length; i++)
      {
         buf.append (NetUtil.toXml (fields[DISPLAY_FIELDS[i]]));
      }
      buf.append ("</" + TAG_NAME + ">\r\n");
      ((EnumField) fields[FIELD_REPORTED]).setValue(1);
      return buf.toString ( );
   }




   /**
    *  messages have no binary representation.
    */
   byte[] getBytes2 ( )
   {
      return null;
   }





   /**
    *  get a report about this display object: table or list.
    */
   static String describeMessage (int flags)
   {
      HddsEs1Message form = null;

      // Any exception leaves form null, and the placeholder paragraph is returned instead.
      try { form = new HddsEs1Message (null); }
      catch (Exception ex)
      {
      }

      if (form == null) return "<p>No HddsEs1Message object!</p>\n";

      switch (flags)
      {
      case 0:
         return DataField.layoutHtmlDataStore(form.fields, form.getKey ( ),
            "HDDS (ES1) Message");
      case 1:
         return DataField.layoutXmlReport (form.fields, DISPLAY_FIELDS,
            TAG_NAME, HddsEs1Sys.sectionNames[3]);
      default:
         return "<p>Bad Type: " + flags + "</p>\n";
      }
   }




   /**
    *  store a value from a mib node on the message data object.
    *
    *  @return whether this operation is the last operation on the current sub-
    *  object and potentially a post-operation should take place.
    */
   boolean storeField (int[] oid, String value)
   {
      // The last OID component is zeroed so any row instance matches the constraint entries. This
      // changes the caller's array.
      oid[oid.length-1] = 0;
      int index = OidNode.indexOf (oid, HddsEs1Message.FIELD_CONSTRAINTS);
      if (index >= 0)
      {
         modified = true;
         fields[index].setValue (value);
      }
      else if (Config.hasFlag (64))
      {
         LogWriter.addEntry (LOG_BASE + 612, 
            "HddsEs1Message.store() ILLEGAL INDEX: " + index);
      }
      // Text is the last column in FIELD_CONSTRAINTS, so storing it ends this sub-object and may
      // trigger a post-operation.
      return (index == HddsEs1Message.FIELD_TEXT);
   }




   /**
    *  get a description of this HDDS (ES1) message.
    */
   public String toString ( )
   {
      return TAG_NAME + " [" + fields[FIELD_INDEX] + "]";
   }
}
