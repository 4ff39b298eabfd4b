package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * One revision entry of an FcConnUnit (connUnitRevsTable), persisted in the DataStore and
 * attached to its parent in slot 0.
 */
final class RevisionRecord extends FibreSubObject
{
   static final int FIELD_INDEX = 0;
   static final int FIELD_PARENT = 1;
   static final int FIELD_UNIT_ID = 2;
   static final int FIELD_REVISION = 3;
   static final int FIELD_DESCRIPTION = 4;
   static final int FIELD_COUNT = 5;

   /**
    * The fields written by getBytes2 and by the HTML report, in output order.
    */
   private static final short[] REVISION_DISPLAY_FIELDS =
   { FIELD_UNIT_ID, FIELD_REVISION, FIELD_DESCRIPTION };

   /**
    * Gives the record key from the index, padded to three digits: 7 becomes R007, 1234 becomes
    * R1234.
    */
   private static final DecimalFormat REVISION_FORMAT =
      new DecimalFormat ("R000");

   static final OidNode REVISION_TYPE = new ChildMap (FcConnUnit.REVS_OID, 1);

   /**
    * Only columns 1, 3 and 4 of a revision row are mapped; column 2 has no field.
    */
   static final OidNode[] REVISION_CONSTRAINTS = new OidNode[]
   {
      new OidEntry (REVISION_TYPE, 1, FIELD_UNIT_ID),
      new OidEntry (REVISION_TYPE, 3, FIELD_REVISION),
      new OidEntry (REVISION_TYPE, 4, FIELD_DESCRIPTION)
   };


   /**
    *  construct a new revision entry in the data store.
    */
   RevisionRecord (int index, FcConnUnit parent)
   {
      super ('\u0011');

      // Finding space and writing the record share one lock, so the address cannot be taken in
      // between.
      synchronized (DataStore.lock)
      {
         this.address = DataStore.findSpace (flags);

         createFields ( );
         ((LongField) fields[FIELD_PARENT]).setValue (parent.getAddress ( ));
         ((IntField) fields[FIELD_INDEX]).setValue (index);
         DataStore.writeRecord (this);
      }
      // parent is set only after the record has been written.
      this.parent = parent;
      initDefaults ( );
   }


   /**
    *  construct a revision entry from the data store.
    */
   RevisionRecord (RandomAccessFile raf) throws IOException
   {
      super ('\u0011');

      // Fields must exist before readAll fills them from the file.
      createFields ( );
      DataField.readAll (fields, raf);

      initDefaults ( );
   }


   private void initDefaults ( )
   {
      name = "Revision [" + getFieldText (FIELD_INDEX) + ']';
      number = new Integer (getFieldInt (FIELD_INDEX));
      // Every revision attaches to its parent in slot 0.
      slot = 0;
   }


   private void createFields ( )
   {
      fields = new DataField [FIELD_COUNT];

      fields[FIELD_INDEX] = new IntField ("Index");
      fields[FIELD_PARENT] = new LongField ("FcConnUnit Parent Address");
      fields[FIELD_UNIT_ID] = new ByteField ("Unit ID.", 16);
      fields[FIELD_REVISION] = new InputField ("Revision", 16);
      fields[FIELD_DESCRIPTION] = new InputField ("Description", 80);
   }


   /**
    *  called by this{DataStore.writeRecord ( )} immediately after adding this
    *  to parents child-list.
    */
   void onAdded ( )
   {
      // getMaxLength of the LongField gives the parent's store address.
      parent = (FcConnUnit) DataStore.getSpecific (fields[FIELD_PARENT].getMaxLength ( ));
      parent.addSubObject (slot, this);
   }


   /**
    *  get the binary representation of this revision entry.
    */
   byte[] getBytes2 ( )
   {
      // The key, e.g. R003, is followed by unit ID, revision and description in that order.
      return DataField.buildRecord (
         REVISION_FORMAT.format (fields[FIELD_INDEX].getMaxLength ( )),
         fields, REVISION_DISPLAY_FIELDS);
   }


   /**
    *  get a report about this record layout: 0 data store, 1 report file.
    */
   static String renderReport (int flags)
   {
      RevisionRecord form = null;

      try { form = new RevisionRecord (null); }
      catch (Exception ex)
      {
      }

      if (form == null) return "<p>No RevisionRecord object!</p>\n";

      switch (flags)
      {
      case 0:
         return DataField.layoutHtmlDataStore (form.fields, form.getKey ( ),
            "FC Connection Unit Revision");
      case 1:
         return DataField.layoutHtmlReport (form.fields, REVISION_DISPLAY_FIELDS,
            REVISION_FORMAT.format (form.fields[FIELD_INDEX].getMaxLength ( )),
            "FC Connection Unit Revision");
      default:
         return "<p>Bad Type: " + flags + "</p>\n";
      }
   }


   /**
    *  store a value of the revision table row on this record.
    */
   void applyValue (int[] oid, String value)
   {
      // Every component after the revision column is zeroed, so any row matches
      // REVISION_CONSTRAINTS. This changes the caller's array.
      for (int x = REVISION_TYPE.getDepth ( ) + 1; x < oid.length; x++) oid[x] = 0;
      int index = OidNode.indexOf (oid, REVISION_CONSTRAINTS);
      // A column without a mapping is dropped silently and modified is left as it was.
      if (index >= 0)
      {
         modified = true;
         fields[index].setValue (value);
      }
   }
}
