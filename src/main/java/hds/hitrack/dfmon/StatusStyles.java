/*
 * Maps a status or severity word to the table-cell tag that colours it, using parallel label and
 * style arrays in which style 1 is good, 2 warn and 3 error.
 */
package hds.hitrack.dfmon;

class StatusStyles {
   static final int KIND_COUNT = 4;
   static final int KIND_HOST = 0;
   static final int KIND_FAN = 1;
   static final int KIND_PSU = 2;
   static final int KIND_TEMP = 3;
   static final int KIND_SPARE = 5;
   static final int ITEM_NONE = 0;
   static final int ITEM_FIRST = 1;
   static final int ITEM_SECOND = 2;
   static final int ITEM_THIRD = 3;
   static final int ITEM_FOURTH = 4;
   static final int ITEM_LAST = 9;
   static final int LEVEL_NONE = 0;
   static final int LEVEL_INFO = 1;
   static final int LEVEL_WARNING = 2;
   static final int LEVEL_ERROR = 3;
   static final int LEVEL_4 = 4;
   static final int LEVEL_5 = 5;
   static final int LEVEL_6 = 6;
   static final int LEVEL_7 = 7;
   static final int LEVEL_8 = 8;
   static final int MODE_NONE = 0;
   static final int MODE_DEFAULT = 1;
   static final String[] SEVERITY_LABELS = new String[]{null, "Info", "Warning", "Error"};
   static final String[] STATUS_LABELS = new String[]{null, "OK", "Failed", "Not installed", "Cable Problem"};
   static final int[] STATUS_STYLES = new int[]{2, 1, 3, 4, 3};
   static final int[] SEVERITY_STYLES = new int[]{2, 4, 2, 3};
   String[] columnLabels;
   String[][] tableRows;
   boolean modified;

   StatusStyles() {
      this.columnLabels = null;
      this.tableRows = null;
      this.modified = false;
   }

   static String getCellTag(String what, int style) {
      String[] labels = null;
      int[] styles = null;
      // Style 0 picks the status tables and 1 the severity tables; any other style returns a plain
      // cell tag at once.
      switch(style) {
      case 0:
         labels = STATUS_LABELS;
         styles = STATUS_STYLES;
         break;
      case 1:
         labels = SEVERITY_LABELS;
         styles = SEVERITY_STYLES;
         break;
      default:
         return "<td>";
      }

      int value = 0;

      // Matching starts at 1 and ignores case; an unknown word stays at 0, whose style is 2, so it
      // renders as a warning cell.
      for(int i = 1; value == 0 && i < labels.length; ++i) {
         if(what.equalsIgnoreCase(labels[i])) {
            value = i;
         }
      }

      // For example, "Failed" is status 2 with style 3, giving statusError, while "Info" is
      // severity 1 with style 4, giving a plain cell tag.
      switch(styles[value]) {
      case 1:
         return "<td class=statusGood>";
      case 2:
         return "<td class=statusWarn>";
      case 3:
         return "<td class=statusError>";
      default:
         return "<td>";
      }
   }
}
