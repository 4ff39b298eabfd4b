/*
 * Tag handler that writes HTML for choosing a time zone when its block ends. It lists every zone
 * ID the JVM knows with its standard UTC offset, then offers a yes/no choice of using the host OS
 * zone. The saved TimeZoneName setting drives both preselections, and control then goes back to
 * the parent handler.
 */
package hds.hitrack.dfmon;

import java.util.TimeZone;

final class TimeZoneConfig extends JLFilter {
   private static final int CONFIG_ERROR_BASE = 90000;

   TimeZoneConfig(JLFilter tagHandler, Device dev, String debugName) {
      this.endTag = "</jltimezone";
      this.parent = tagHandler;
   }

   void endBlock() {
      Object currentTZ = null;
      Object allTZs = null;
      int counter = 0;

      String tzName;
      try {
         tzName = Config.getStringValue("TimeZoneName");
      } catch (Exception e) {
         tzName = "";
      }

      String[] allNames = TimeZone.getAvailableIDs();
      // A missing, failing or empty setting preselects the JVM default zone instead.
      if(tzName == null || tzName.length() < 1) {
         tzName = TimeZone.getDefault().getID();
      }

      this.dispatchString("<p><table>\n");
      this.dispatchString("<tr> <td>TimeZone: (Offset from UTC/GMT)</td> <td><select name=\"cfg_TimeZoneName\">");

      String desc;
      for(int i = 0; i < allNames.length; ++i) {
         TimeZone z = TimeZone.getTimeZone(allNames[i]);
         desc = allNames[i];
         this.dispatchString((new StringBuffer()).append("<option value=\"").append(desc).append('\"').toString());
         if(tzName.equals(allNames[i])) {
            this.dispatchString(" selected ");
         }

         this.dispatchChar('>');
         // getRawOffset ignores DST, and the division truncates to whole hours, so +5:30 shows as
         // 5 and -3:30 as -3.
         this.dispatchString((new StringBuffer()).append(desc).append("  (").append(z.getRawOffset() / 3600000).append(')').toString());
         if(z.useDaylightTime()) {
            this.dispatchString(" uses DST");
         }

         this.dispatchChar('\n');
      }

      this.dispatchString("</select></td></tr></table>\n");
      desc = Config.getStringValueOrDefault("TimeZoneName", "");
      this.dispatchString("<table><tr>\n");
      this.dispatchString("<td>Use Value from Host OS?</td>");
      this.dispatchString("<td><select name=\"cfg_tzdefault\">");
      this.dispatchString("<option value=\"yes\"");
      // An empty saved name means the host OS zone is in use, so "Yes" is preselected; any saved
      // name selects "No".
      if(desc.length() < 1) {
         this.dispatchString(" selected");
      }

      this.dispatchString(">Yes, Use Host OS Timezone</option>");
      this.dispatchString("<option value=\"no\"");
      if(desc.length() > 0) {
         this.dispatchString(" selected");
      }

      this.dispatchString(">No, Use Timezone from above list</option>");
      this.dispatchString("</td></tr></table>\n");
      this.parent.resetTagHandler();
   }
}
