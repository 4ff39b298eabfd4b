package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

abstract class SnmpDeviceBase extends DataStoreEntry
{
   /// returned for a null field
   static final int                      FIELD_NULL          = -1;
   /// returned for a non-existent field
   static final int                      FIELD_INVALID       = -2;
   static final int                      FIELD_UNKNOWN       = -3;
   static final int                      FIELD_ERROR         = -4;
   /// request for the number of fields
   static final int                      FIELD_COUNT         = -5;
   static final char                     CODE_A              = 'A';
   static final char                     CODE_H              = 'H';
   static final char                     CODE_B              = 'B';
   static final char                     CODE_C              = 'C';
   static final char                     CODE_D              = 'D';
   static final char                     CODE_I              = 'I';
   static final char                     CODE_X              = 'X';
   static final char                     CODE_M              = 'M';
   static final char                     CODE_N              = 'N';
   static final char                     CODE_Q              = 'Q';
   static final char                     CODE_T              = 'T';
   /// max SNMP block fetch count
   private static int                    maxCount            = -1;
   /// "yes" to discard records not seen on this scan
   protected static String               snmpDiscard         = null;
   /// minimum percentage of valid fields
   private static int                    validLimit          = -1;
   /// random number generator for serial numbers
   private static Random                 random              = null;
   /// serial number formatter
   private static DecimalFormat          serialFormat        = new DecimalFormat ("CSN00000");
   private static String                 serialPattern       = "^\\w{5,10}$";
   private static int                    serialRange         = 100000;
   protected        DataField []         fields;
   protected        String               target;
   protected        String               communityString;
   protected        int []               oidPrefix;
   protected        int []               instanceIndex;
   /// number of items to fetch
   protected        int                  fetchCount;
   /// true to also request array entries
   protected        boolean              fetchAll            = true;
   protected        HashMap []           subObjects;
   protected        FibreDevice          device              = null;
   /// true to sort sub-object keys when building the report
   protected        boolean              sortKeys            = false;

   //  create a new object to get data from
   SnmpDeviceBase (char type)
   {
      super (type);
      // maxCount is static and read from configuration only once, by the first instance; later
      // instances reuse that value.
      if (maxCount < 0)
         maxCount = Config.getIntValueOrDefault ("SNMPmaxCount", 10);
      fetchCount = maxCount;
      // New instances start at half of maxCount, for example 5 with the default of 10, rather than
      // at the full block size.
      reduceFetchCount (0);
   }

   void onPoll (FibreDevice device)
   {
   }

   void onComplete (FibreDevice device)
   {
   }

   /**
    *  Halve the number of fetches
    */
   void reduceFetchCount (int muggins)
   {
      // Integer halving truncates, so 10 becomes 5, then 2, then 1; the floor of 1 keeps every
      // request fetching at least one object.
      fetchCount /= 2;
      if (fetchCount < 1)
         fetchCount = 1;
      // A zero argument reduces silently, which the constructor relies on so that construction
      // writes no log entry.
      if (muggins != 0)
         LogWriter.addEntry (1111,
                             "Reduce fetch count to " + fetchCount);
   }

   /**
    *  Calculate optimum fetch count
    */
   void adjustFetchCount (int count, int msecs)
   {
      // old holds the previous count but is never read afterwards.
      int old;
      // no change on full fetch
      if (count == maxCount)
         return;
      // no change on very small sets
      if (count < 2)
         return;
      // no change on slow responses
      if (msecs > 1800)
         return;
      // calculate optimum number to fetch
      old = fetchCount;
      // Aims for about 1850 ms per request from the observed per-item time. Example: 8 items in
      // 400 ms gives 50 ms each, so 1850 / 50 = 37, which is then capped at maxCount. The Math.max
      // guard stops a division by zero when the items take under 1 ms each.
      fetchCount = (1850 / Math.max (1, msecs / count));
      if (fetchCount > maxCount)
         fetchCount = maxCount;
   }

   /**
    *  Test if this device meets the criteria.
    */
   abstract boolean accepts (FibreDevice device, char deviceType);

   protected abstract void beginPoll ();

   /**
    *  Initialisation before scanning starts.
    */
   abstract void onInit ();

   /**
    *  Called when operation completed
    */
   abstract void onClose ();

   abstract ScanOutcome processData (String name, byte [] data);

   /** 
    *  Build a file containing all data 
    */
   ReportBuilder buildReport (FibreDevice target)
   {
      Integer [] keys;
      FibreSubObject obj;
      ReportBuilder sb = new ReportBuilder ();

      DataField.addFieldLines (sb, fields, "");

      // append sub-objects
      for (int i = 0; i < subObjects.length; i++)
      {
         keys = sortedKeys (i, sortKeys);
         for (int j = 0; j < keys.length; j++)
         {
            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            if (obj != null)
               obj.writeTo (sb);
         }
      }
      return sb;
   }

   /**
    *  Get the Serial number.
    *  The proposed value is used if it matches the configured pattern,
    *  otherwise a random one is generated.
    */
   protected String createSerialNumber (String proposed, FibreDevice scanner)
   {
      int number;
      String str;

      if (random == null)
      {
         random = new Random();
         // parse the parameter to get the Serial number pattern
         str = Config.getStringValueOrDefault ("createSerialNumber",
            ".^[\\w-_]{4,}\\Z" +
            ".NOT_SET" + "000");
         // split the string into pattern /format
         int endpos = str.indexOf (str.charAt (0), 1);
         // If the delimiter is not repeated, the built-in pattern and format are kept. Random is
         // already created, so the template is not parsed again on later calls.
         if (endpos < 1)
            LogWriter.addEntry (1613,
                                "Invalid CreateSerialNumber Template: " + str);
         else
         {
            String format;
            serialPattern = str.substring (1, endpos);
            format = str.substring (endpos + 1);
            // parse the format to generate the size
            serialFormat = new DecimalFormat (format);
            // Counts the trailing '0' digits of the format to set the random range, capped at
            // 100000000. "CSN00000" gives 5 zeros and a range of 100000. Index 0 is never
            // examined.
            for (serialRange = 1, endpos = format.length() - 1;
                 endpos > 0 && serialRange < 100000000;
                 endpos--)
            {
               if (format.charAt (endpos) == '0')
                  serialRange *= 10;
               else
                  break;
            }
            LogWriter.addEntry (114,
                                "Configured Serial Number Template = '" +
                                serialPattern + "'/'" + format + "'/ *" +
                                serialRange);
         }
      }

      // A caller's value that matches the pattern always takes priority over a generated one.
      if (proposed != null && proposed.matches (serialPattern))
      {
         LogWriter.addEntry (1115,
                             "Using caller's Serial: " + proposed);
         return proposed;
      }

      // A format beginning "NOT_SET" means generation is disabled. The scanner is flagged and an
      // empty serial is returned instead of a random one.
      if (serialFormat.toPattern().startsWith ("NOT_SET"))
      {
         LogWriter.addEntry (1518, "NO SERIAL NUMBER !");

         scanner.updateStatus (15, 3);
         scanner.setField (4, "NO SERIAL NUMBER");
         scanner.refresh();
         return  "";
      }

      // Random serials are not checked for uniqueness, so two devices can receive the same value.
      number = random.nextInt (serialRange);
      str = serialFormat.format (number);
      LogWriter.addEntry (1116,
                          "Using Random Serial: " + str);
      return str;
   }

   /**
    *  Write data portion of record
      */
   void writeData (RandomAccessFile out)
                   throws IOException
   {
      DataField.writeAll (fields, out);
   }

   /**
    *  Delete object and all sub-objects
      */
   void delete ()
   {
      FibreSubObject obj;
      Integer [] keys;

      for (int i = 0; i < subObjects.length; i++)
      {
         keys = sortedKeys (i, false);
         for (int j = 0; j < keys.length; j++)
         {

            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            if (obj != null)
               obj.delete ();
         }
      }
      super.delete();
   }

   /**
    *  Remove records not seen on this scan
      */
   void discardUnscanned ()
   {
      boolean changed = false;
      FibreSubObject obj;
      Integer [] keys;

      if (snmpDiscard == null)
      {
         snmpDiscard =
            Config
            .getStringValueOrDefault ("SnmpDiscard", "yes");
      }

      // Any setting other than "yes", compared without regard to case, leaves stale sub-objects in
      // place.
      if (! "yes".equalsIgnoreCase (snmpDiscard))
         return;
      for (int i = 0; i < subObjects.length; i++)
      {
         // Keys are copied into an array first, so deleting entries during the loop does not
         // disturb iteration of the live map.
         keys = sortedKeys (i, false);
         for (int j = 0; j < keys.length; j++)
         {
            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            // consumeModified presumably resets the seen flag, so each object has to be observed
            // again on every scan to survive the next pass.
            if (obj != null && ! obj.consumeModified ())
            {
               LogWriter.addEntry (1103,
                                   "Delete " + obj.toString () +
                                   ": Not Scanned");
               obj.delete ();
               changed = true;
            }
         }
      }
      // The parent record is rewritten only when something was deleted, which avoids a write on
      // every scan.
      if (changed)
         DataStore.writeRecord(this);
   }

   /**
    *  Accesses a field element.
      */
   String describeField (int fieldnum)
   {
      if (fieldnum < 0 || fieldnum >= fields.length)
         return "NO FIELD: " + fieldnum;
      if (fields[fieldnum] == null)
         return "NULL: " + fieldnum;
      return fields[fieldnum].toString();
   }

   /**
    *  Gets the maximum length of a field, or the number of fields
    *  for FIELD_COUNT.
      */
   int getFieldValue (int fieldnum)
   {
      // FIELD_COUNT is negative and must be tested before the range check, which would otherwise
      // return FIELD_INVALID for it.
      if (fieldnum == FIELD_COUNT)
         return fields.length;
      if (fieldnum < 0 || fieldnum >= fields.length)
         return FIELD_INVALID;
      if (fields[fieldnum] == null)
         return FIELD_NULL;
      return (int) fields[fieldnum].getMaxLength ();
   }

   /**
    *  If it doesn't have a reference, find and assign.
      */
   protected void locateDevice ()
   {
      FibreDevice dev;
      if (device != null)
         return;
      dev = (FibreDevice) FibreDevice.getFirstDevice ();
      for (; dev != null; dev = (FibreDevice) dev.getNext ())
      {
         // Matched by identity: the device whose system data is this exact object. The result is
         // cached in device, so the search runs at most until it succeeds.
         if (dev.getSystemData() == this)
         {
            device = dev;
            return;
         }
      }
      LogWriter.addEntry (1617,
                          "UNABLE TO FIND DEVICE FOR " + toString());
   }

   /**
    *  Returns a read-only view of a field or null if it doesn't exist.
      */
   FieldSnapshot getFieldView (int fieldnum)
   {
      if (fieldnum < 0 || fieldnum >= fields.length)
         return null;
      if (fields[fieldnum] == null)
         return null;
      return new FieldSnapshot (fields[fieldnum]);
   }

   protected String formatOidIndex ()
   {
      StringBuilder sb;

      if (instanceIndex == null)
         return "";
      sb = new StringBuilder ();
      for (int i = 0; i < instanceIndex.length; i++)
      {
         sb.append ('.');
         sb.append (instanceIndex[i]);
      }
      return sb.toString();
   }

   abstract byte getCategory ();

   /**
    *  Return the number of re-tries.
      */
   @SuppressWarnings("static-method")
   int getRetryCount ()
   {
      return 1;
   }

   /**
    * Returns a snapshot copy of the keys. Sorting applies only to that copy and leaves the map
    * unchanged.
    */
   Integer [] sortedKeys (int ix, boolean sort)
   {
      Integer [] result;

      Collection<Integer> clection = subObjects[ix].keySet ();
      if (clection == null)
         return SnmpOid.EMPTY_INTEGERS;
      result = (Integer []) clection.toArray (new Integer [clection.size ()]);
      if (sort)
         Arrays.sort (result);            // ascending
      return result;
   }

   /**
    *  Look for specific SubType
      */
   FibreSubObject getSubObject (int type, Integer index)
   {
      if (! isValidType (type))
         return null;
      return (FibreSubObject) subObjects[type].get (index);
   }

   /**
    *  Format an SNMP GET request.
      *
      *  urlSuffix - material to append after each OID.
      */
   boolean sendSnmpGet (int [] appendOid, OidNode [] fields,
                        Snmpmgr target, String urlSuffix)
                        throws PelmeLorException
   {

      int cnt;
      boolean save;
      OidEntry node;
      // Requests are limited to fetchCount OIDs in total.
      String [] names = new String [fetchCount];
      OidNode next;

      cnt = 0;
      // A null result means there is no resume point, so collection starts with the first field.
      // Otherwise collection begins with the node after the one that matches.
      next = OidNode.findNode (appendOid, instanceIndex);
      save = next == null ? true : false;

      for (OidNode nd : fields)
      {
         node = (OidEntry)nd;
         // array entries are only requested when fetching all
         if (save && ((node.getFlags () & 2) == 0 || fetchAll))
         {
            names[cnt++] = node.toOid() + urlSuffix;
            if (Config.hasFlag (1088))
               LogWriter.addEntry (1404,
                                   "Request: [" + cnt + "] " + names[cnt - 1]);
         }
         if (cnt >= names.length)
            break;
         if (! save && nd == next)
            save = true;
      }

      // A false return means nothing remained to request past the resume point.
      if (cnt == 0)
         return false;
      target.setObjCount (cnt);
      for (int i = 0; i < cnt; i++)
         target.setObjId (i + 1, names[i]);
      target.sendGetRequest ();
      return true;
   }

   /**
    *  Parse and save response to GetNext request.
      *  Returns true for a valid response
      */
   abstract boolean handleResponse (Snmpmgr response)
                                    throws PelmeLorException;

   /**
    *  Add a sub-object to this record.
      */
   void addSubObject (int type, FibreSubObject object)
   {
      if (! isValidType (type))
         return;
      // Putting an object with an existing number replaces the earlier entry. A null key is still
      // stored and only logged.
      subObjects[type].put (object.getNumber (), object);
      if (object.getNumber () == null)
         LogWriter.addEntry (1505, "*** NULL KEY, SubObject[" +
                             type + "] = " + object);
   }

   public boolean deleteStale ()
   {
      FibreSubObject obj;
      Integer [] keys;
      boolean changed = false;

      for (int i = 0; i < subObjects.length; i++)
      {
         keys = sortedKeys (i, false);
         for (int j = 0; j < keys.length; j++)
         {
            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            if (obj != null && ! obj.consumeModified ())
            {
               LogWriter.addEntry (1106,
                                   "Deleting " + obj);
               obj.delete ();
               changed = true;
            }
         }
      }

      return changed;
   }

   void removeSubObject (int type, FibreSubObject object)
   {
      if (! isValidType (type))
         return;
      // attempt to remove object from list
      if (subObjects[type].remove (object.getNumber ()) == null)
         LogWriter.addEntry (1607,
                             "Failed to Remove SubType: " + type
                             + ", Index: " + object.getNumber ());
   }

   /**
    *  Store this object
      */
   long allocate ()
   {
      return DataStore.writeRecord(this);
   }

   /**
    *  Store object and all sub-objects
      */
   void saveAll ()
   {
      FibreSubObject obj;
      Integer [] keys;

      // store this object
      DataStore.writeRecord(this);

      for (int i = 0; i < subObjects.length; i++)
      {
         keys = sortedKeys (i, false);
         for (int j = 0; j < keys.length; j++)
         {
            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            if (obj != null)
               DataStore.writeRecord(obj);
         }
      }
   }

   /**
    *  Store a value in a field element.
      */
   void setField2 (int fieldnum, String value)
   {
      if (fieldnum < 0 || fieldnum >= fields.length)
      {
         LogWriter.addEntry (1608,
                             "setField()  invalid row[" + fieldnum + "] = " +
                             value);
         return;
      }
      if (fields[fieldnum] == null)
      {
         LogWriter.addEntry (1609,
                             "setField()  null row[" + fieldnum + "] = " +
                             value);
         return;
      }
      fields[fieldnum].setValue (value);
   }

   /**
    *  Init index for specific number of instances
      */
   void initIndex (int instances)
   {
      if (instanceIndex == null || instanceIndex.length != instances)
         instanceIndex = new int [instances];
      for (int i = 0; i < instances; i++)
         instanceIndex[i] = 0;
   }

   /**
    *  Verify if response index is next higher than current index (instanceIndex)
      *  and copy its trailing part into instanceIndex.
      *  Returns true if response is "higher"
      */
   boolean nextIndex (int [] exlIndex)
   {
      int rc,
            off,
            ndx,
            cnt;
      boolean gt;

      if (instanceIndex == null)
         return false;

      rc = 0;
      ndx = 0;
      // Only the trailing instanceIndex.length components of the response are compared. For
      // example, a response ending .3.7 against a current index of 3.5 is higher.
      off = exlIndex.length - instanceIndex.length;
      for (int i = off; i < exlIndex.length; i++)
      {
         if (rc == 0)
         {
            if (exlIndex[i] > instanceIndex[ndx])
            {
               rc = 1;
            }
            else
            if (exlIndex[i] < instanceIndex[ndx])
               rc = -1;
            else
            {
               // Equal in every component up to and including the last counts as not higher, which
               // stops a walk that repeats the same instance.
               if (ndx == (instanceIndex.length - 1))
               {
                  if (exlIndex[i] == instanceIndex[ndx])
                     rc = - 1;
               }
            }
         }
         // The index is always overwritten with the response's tail, even when the response is
         // lower, so the caller's position moves regardless of the result.
         instanceIndex[ndx++] = exlIndex[i];
      }

      // was index different/exceeds current
      gt = (rc >= 0);
      return gt;
   }

   /**
    *  Validate field data
      */
   boolean validateData (FibreDevice device)
   {
      int good,
            total,
            rc;
      FibreSubObject obj;
      Integer [] keys;

      good = total = 0;

      if (validLimit < 0)
         validLimit = Config.getIntValueOrDefault ("ValidLimit", 0);
      // see if validate disabled
      if (validLimit == 0)
         return true;

      for (int i = 0; i < fields.length; i++)
      {
         if (fields[i] != null)
         {
            if (fields[i].isValid ())
               good++;
            total++;
         }
      }
      // now process valid sub-objects
      int [] counts = { good, total };
      for (int i = 0; i < subObjects.length; i++)
      {
         keys = sortedKeys (i, false);
         for (int j = 0; j < keys.length; j++)
         {
            obj = (FibreSubObject) subObjects[i].get (keys[j]);
            if (obj != null)
               obj.countFields (counts);
         }
      }
      good = counts[0];
      total = counts[1];

      if (total < 1)
         return true;
      // This is an integer percentage. 7 valid fields out of 9 gives 77, which is compared against
      // ValidLimit. A limit of 0 disables the check entirely.
      rc = ((100 * good) / total);
      if (rc >= validLimit)
         return true;
      LogWriter.addEntry (1212,
                          "Received Data not valid (" + rc + "<" +
                          validLimit + ")");
      return false;
   }

   private boolean isValidType (int type)
   {
      if (type < 0 || type >= subObjects.length)
      {
         LogWriter.addEntry (1610,
                             "Invalid SubObject Type: " + type);
         return  false;
      }
      return true;
   }

   /// result of storing received data
   enum ScanOutcome
   {
      CARRY_ON,
      ALL_DONE,
      ERROR
   }
}
