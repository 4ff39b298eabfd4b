/*
 * Numeric enumeration field whose short value indexes a label table and, optionally, a parallel
 * table of status codes that pick cell styles: 1 good, 2 warn, 3 error. When status codes are
 * present, the field also keeps the value seen at the last isFlagged check and stores it on disk
 * after the value, so its disk length is 4 bytes instead of 2. The HTML helpers render the label
 * table either as a legend with values or as bare cells.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class EnumField2 extends DataField {
   private short value;
   private short lastValue;
   private String[] labels;
   private int[] statusCodes;
   private static final short DEFAULT_STATE = -119;

   EnumField2(String name, String[] labels) {
      super(name);
      this.labels = labels;
      this.value = 0;
      this.lastValue = -119;
   }

   EnumField2(String name, String[] labels, int[] statusCodes) {
      super(name);
      this.labels = labels;
      this.statusCodes = statusCodes;
      this.value = 0;
      this.lastValue = -119;
   }

   boolean appliesTo(HTTPService http) {
      return false;
   }

   public boolean isFlagged() {
      if(this.statusCodes == null) {
         return false;
      } else {
         boolean flagged = false;
         // Reports only a change into an error state. It returns true when the value differs from
         // the one seen last and its status code is 3, and it remembers the current value either
         // way. With statusCodes[2] == 3 and value 2, the first call returns true and the next
         // returns false until the value changes.
         if(this.value != this.lastValue) {
            if(this.value >= 0 && this.value < this.statusCodes.length) {
               flagged = 3 == this.statusCodes[this.value];
            } else {
               flagged = false;
            }
         }

         this.lastValue = this.value;
         return flagged;
      }
   }

   String getHtmlPrefix() {
      return "NOT SUPPORTED";
   }

   int getTypeCode() {
      return null == this.statusCodes?4:(this.value >= 0 && this.value < this.labels.length?this.statusCodes[this.value]:4);
   }

   DataField.TypeField getType() {
      return DataField.TypeField.typeSnum;
   }

   boolean appendExtra(StringBuffer buf) {
      buf.append("<h3> Field \'" + this.getName() + "\'</h3>\n");
      buf.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");

      for(int i = 0; i < this.labels.length; ++i) {
         // Null labels are skipped, and so is slot 0 when its label is shorter than two chars.
         if(this.labels[i] != null && (0 != i || 2 <= this.labels[i].length())) {
            buf.append("<tr><td>");
            buf.append(i);
            buf.append("</td>");
            switch(null == this.statusCodes?4:this.statusCodes[i]) {
            case 1:
               buf.append("<td class=statusGood>");
               break;
            case 2:
               buf.append("<td class=statusWarn>");
               break;
            case 3:
               buf.append("<td class=statusError>");
               break;
            default:
               buf.append("<td>");
            }

            buf.append(this.labels[i]);
            buf.append("</td></tr>");
         }
      }

      buf.append("</table></p>\n");
      return true;
   }

   boolean appendCells(StringBuffer buf) {
      // With more than five labels nothing is appended and false is returned.
      if(this.labels.length > 5) {
         return false;
      } else {
         for(int i = 0; i < this.labels.length; ++i) {
            if(this.labels[i] != null && (0 != i || 2 <= this.labels[i].length())) {
               switch(null == this.statusCodes?4:this.statusCodes[i]) {
               case 1:
                  buf.append("<td class=statusGood>");
                  break;
               case 2:
                  buf.append("<td class=statusWarn>");
                  break;
               case 3:
                  buf.append("<td class=statusError>");
                  break;
               default:
                  buf.append("<td>");
               }

               buf.append(this.labels[i]);
               buf.append("</td>");
            }
         }

         return true;
      }
   }

   int getLength(boolean ram) {
      // Must agree with read and write: the last-checked value is stored only on disk, and only
      // when statusCodes exists.
      return null != this.statusCodes && !ram?4:2;
   }

   public void read(RandomAccessFile diskFile) throws IOException {
      this.value = diskFile.readShort();
      if(null != this.statusCodes) {
         this.lastValue = diskFile.readShort();
      }

   }

   int putBytes(byte[] buf, int offset) {
      byte[] b = NetUtil.shortToBytes(this.value);
      NetUtil.copyPadded(b, buf, offset, 2);
      return 2;
   }

   void setValue(String val) {
      try {
         // The int is narrowed to short, so "70000" stores 4464; non-numeric text stores 0.
         this.value = (short)Integer.parseInt(val);
      } catch (NumberFormatException e) {
         this.value = 0;
      }

   }

   long getMaxLength() {
      return (long)this.value;
   }

   public String toString() {
      // An out-of-range or unlabelled value shows as "Unknown Value-" plus the number, for example
      // "Unknown Value-7" with five labels.
      return null == this.labels?"Not Set":(!this.isValid()?(new StringBuffer()).append("Unknown Value-").append(this.value).toString():this.labels[this.value]);
   }

   boolean isValid() {
      return this.value >= 0 && this.value < this.labels.length?null != this.labels[this.value]:false;
   }

   public void write(RandomAccessFile diskFile) throws IOException {
      diskFile.writeShort(this.value);
      if(null != this.statusCodes) {
         diskFile.writeShort(this.lastValue);
      }

   }
}
