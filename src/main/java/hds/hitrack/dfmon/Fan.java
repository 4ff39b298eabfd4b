/*
 * Data-store record for one fan of an McdNishanSys parent, with index, parent address,
 * description, status and RPM fields. A new fan reserves space and writes its record under
 * DataStore.lock, while the stream constructor rebuilds the fields from a file; both then set up
 * the display name and number. Incoming status values are matched by OID against statusRules and
 * stored into the matching field. REPORT_FIELDS picks which fields the XML output shows.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class Fan extends FibreSubObject {
   private static final int FAN_ERROR_BASE = 52000;
   static final int IDX_INDEX = 0;
   static final int IDX_PARENT = 1;
   static final int IDX_DESCRIPTION = 2;
   static final int IDX_STATUS = 3;
   static final int IDX_RPM = 4;
   static final int IDX_SPARE = 5;
   private static final String[] STATUS_NAMES = new String[]{null, "Unknown", "Normal", "Critical", "Warning"};
   /**
    * Parallel to STATUS_NAMES, giving each status its cell style: Normal maps to 1, Critical to 3
    * and Warning to 2.
    */
   private static final int[] STATUS_STYLES = new int[]{2, 4, 1, 3, 2};
   /**
    * Index, Description, Status and RPM; the parent address is left out of reports.
    */
   private static final int[] REPORT_FIELDS = new int[]{0, 2, 3, 4};
   private static final String FAN_LABEL = "Fan";
   static final OidNode parentCategory;
   static final OidNode fanCategory;
   static final OidNode[] statusRules;

   Fan(int index, long parent) {
      super('\u0092');
      // The address, the fields and the first write happen together under the store lock, so the
      // record exists before the parent lookup that follows.
      synchronized(DataStore.lock) {
         this.address = DataStore.findSpace(this.flags);
         this.createFields();
         ((LongField)this.fields[1]).setValue(parent);
         ((IntField)this.fields[0]).setValue(index);
         DataStore.writeRecord(this);
      }

      this.initDisplay();
      this.parent = (McdNishanSys)DataStore.getSpecific(this.fields[1].getMaxLength());
   }

   Fan(RandomAccessFile buf) throws IOException {
      super('\u0092');
      this.createFields();
      DataField.readAll(this.fields, buf);
      this.initDisplay();
   }

   private void initDisplay() {
      this.name = this.toString();
      this.number = ((IntField)this.fields[0]).getValueObject();
      this.slot = 1;
   }

   private void createFields() {
      this.fields = new DataField[5];
      IntField myi = new IntField("Index");
      myi.setOffset(-1);
      this.fields[0] = myi;
      this.fields[1] = new LongField("Parent");
      this.fields[2] = new InputField("Description", 24);
      this.fields[3] = new EnumField("Status", STATUS_NAMES, STATUS_STYLES);
      this.fields[4] = new IntField("RPM");
   }

   void onAdded() {
      this.parent = (McdNishanSys)DataStore.getSpecific(this.fields[1].getMaxLength());
      this.parent.addSubObject(1, this);
   }

   String toXml() {
      StringBuffer out = new StringBuffer(1000);
      out.append("<Fan>\r\n");

      for(int i = 0; i < REPORT_FIELDS.length; ++i) {
         out.append(NetUtil.toXml(this.fields[REPORT_FIELDS[i]]));
      }

      out.append("</Fan>\r\n");
      return out.toString();
   }

   byte[] getBytes2() {
      return null;
   }

   static String getReport(int type) {
      Fan f = null;

      try {
         // Builds a throwaway fan only for its field layout; if construction throws, the "no
         // object" paragraph is returned.
         f = new Fan((RandomAccessFile)null);
      } catch (Exception e) {
         ;
      }

      if(f == null) {
         return "<p>No McData/Nishan Fan (McdNishanFan) object!</p>\n";
      } else {
         switch(type) {
         case 0:
            return DataField.layoutHtmlDataStore(f.fields, f.getKey(), "McData/Nishan Fan");
         case 1:
            return DataField.layoutXmlReport(f.fields, REPORT_FIELDS, "Fan", "Report");
         default:
            return (new StringBuffer()).append("<p>Bad Type: ").append(type).append("</p>\n").toString();
         }
      }
   }

   boolean applyStatusValue(int[] oid, String value, int[] entries) {
      int index = OidNode.indexOf(oid, statusRules, entries);
      // A negative result is negated and stored in the parent's communityString as a child OID
      // under fanCategory; -2 becomes the category OID followed by ".2".
      if(index < 0) {
         this.parent.communityString = (new StringBuffer()).append(fanCategory.toOid()).append('.').append(index * -1).toString();
         return false;
      } else {
         this.modified = true;
         this.fields[index].setValue(value);
         // Returns false once the field named by the last rule is set, and true for any earlier
         // field.
         return index != statusRules[statusRules.length - 1].getIndex();
      }
   }

   public String toString() {
      return (new StringBuffer()).append("Fan [").append(this.fields[0]).append("]").toString();
   }

   static {
      parentCategory = new OidNode(McdNishanSys.FAN_NODE, 1);
      fanCategory = new ChildMap(parentCategory, 1);
      statusRules = new OidNode[]{new OidEntry(fanCategory, 1, -2), new OidEntry(fanCategory, 2, 2), new OidEntry(fanCategory, 3, -4), new OidEntry(fanCategory, 4, 3), new OidEntry(fanCategory, 5, 4)};
   }
}
