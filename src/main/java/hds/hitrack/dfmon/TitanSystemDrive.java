/*
 * One system drive record under a TitanSys parent, kept as eight typed DataStore fields: parent
 * address, index, WWN, LUN, status, capacity, RAID level and cache mode. A new instance reserves
 * store space under DataStore.lock and writes itself at once. An instance read back from the store
 * file has no parent until onAdded resolves one through field 0 and registers the drive with it.
 * store fills fields from OID-keyed values matched against SYSTEM_DRIVE_SLOTS, and toXml and
 * buildHtmlReport render fields 1 to 7.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class TitanSystemDrive extends AbstractReportItem
{
  private static final int DEFAULT_SIZE = 0x015f90; // 90000

  static final int NONE             = 0;
  static final int ONLINE           = 1;
  static final int CORRUPT          = 2;
  static final int FAILED           = 3;
  static final int NOT_PRESENT      = 4;
  static final int DISCONNECTED     = 5;
  static final int OFFLINE          = 6;
  static final int INITIALIZING     = 7;
  static final int FORMATTING       = 8;

  /**
   * Indexed by status value 0 to 8, with null for NONE and a last entry for out-of-range values;
   * STATUS_SEVERITIES must keep the same length and order.
   */
  static final String[]  STATUS_NAMES =
  {
    null,             // 0 NONE
    "Online",         // 1 ONLINE
    "Corrupt",        // 2 CORRUPT
    "Failed",         // 3 FAILED
    "Not Present",    // 4 NOT_PRESENT
    "Disconnected",   // 5 DISCONNECTED
    "Offline",        // 6 OFFLINE
    "Initializing",   // 7 INITIALIZING
    "Formatting",     // 8 FORMATTING
    "Unknown",        // bogus entry
  };

  /**
   * Indexed by RAID level value; index 0 is null and the last entry covers values beyond the known
   * levels.
   */
  static final String[] RAID_LEVEL_NAMES =
  {
    null,
    "RAID-0",
    "RAID-1",
    "RAID-3",
    "RAID-5",
    "RAID-10",
    "JBOD",
    "RAID-30",
    "RAID-50",
    "Unknown",        // bogus entry
  };

  /**
   * Uses the same layout as the RAID table: null at 0 and Unknown last.
   */
  static final String[] CACHE_MODE_NAMES =
  {
    null,
    "Write-Through",
    "Write-Back",
    "Unknown",        // bogus entry
  };

  /**
   * One severity per status index, paired with STATUS_NAMES in the status EnumField: corrupt and
   * failed rank 3, absent, disconnected and offline rank 2, and initializing and formatting rank
   * 4.
   */
  private static final int[] STATUS_SEVERITIES =
  {
    0,    // 0 NONE
    1,    // 1 ONLINE
    3,    // 2 CORRUPT
    3,    // 3 FAILED
    2,    // 4 NOT_PRESENT
    2,    // 5 DISCONNECTED
    2,    // 6 OFFLINE
    4,    // 7 INITIALIZING
    4,    // 8 FORMATTING
    2,    // 9 bogus entry
  };

  /**
   * Field indexes rendered by toXml and the XML report; field 0, the parent's store address, is
   * left out.
   */
  private static final int[] SYSTEM_DRIVE_FIELDS =
  {
    1,    // index
    2,    // WWN
    3,    // LUN
    4,    // status
    5,    // capacity
    6,    // raid level
    7,    // cache mode
  };

  private static final String SYSTEM_DRIVE_TAG = "SystemDrive";

  /**
   * These nodes form the OID prefix beneath TitanSys.FAN_OID under which the drive table entries
   * are defined.
   */
  static final OidNode PARENT_TYPE = new OidNode(TitanSys.FAN_OID, 2);
  static final OidNode SYSTEM_DRIVE_TYPE = new ChildMap(TitanSystemDrive.PARENT_TYPE, 1);

  /**
   * One entry for each of columns 1 to 7 of the drive table; store writes to whichever field index
   * OidNode.indexOf returns for these entries.
   */
  static final OidNode[] SYSTEM_DRIVE_SLOTS =
  {
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  1,  1),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  2,  2),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  3,  3),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  4,  4),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  5,  5),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  6,  6),
    new OidEntry(TitanSystemDrive.SYSTEM_DRIVE_TYPE,  7,  7),
  };


    /*
    ** New instance
    **     index - location of this disk
    **     parent - set "parent" and "slot" as convenience
    */

    TitanSystemDrive(int index, TitanSys parent)
    {
      // Reserving space, setting the parent address and index, and the first write all happen
      // inside one synchronized block on DataStore.lock.
      super('\u00ab');

      this.parent = parent;

      synchronized(DataStore.lock)
      {
        address = DataStore.findSpace(flags);
        createFields();
  
        // parent address
        ((LongField)fields[0]).setValue(parent.getAddress());
  
        // index
        ((IntField)fields[1]).setValue(index);
        DataStore.writeRecord(this);
      }

      // finishInit reads field 1, so it must run after the index has been stored.
      finishInit();
    } // constructor


    /*
    ** Constructing from DataStore
    */

    TitanSystemDrive(RandomAccessFile file) throws IOException
    {
      super('\u00ab');

      // A stored record gets its parent only later, through onAdded.
      parent = null;
      createFields();
      DataField.readAll(fields, file);
      finishInit();
    }


    /*
    ** finish initialization common to both constructors
    */

    private void finishInit()
    {
      // Both number and name come from field 1; slot 5 is the position under which onAdded
      // registers this drive with its parent.
      number = new Integer(getFieldInt(1));
      name   = toString();
      slot   = 5;
    }


  /**
   * createFields
   * build format container for this record
   */

  private void createFields()
  {
    // Eight fields in record order; readAll fills them in this order and by these types when a
    // record is read back.
    fields = new DataField[8];

    fields[0] = new LongField  ("Parent DataStore Address");
    fields[1] = new IntField  ("Index");
    fields[2] = new InputField("WWN", 30);
    fields[3] = new IntField  ("LUN");
    fields[4] = new EnumField ("Status", STATUS_NAMES, STATUS_SEVERITIES);
    fields[5] = new LongField  ("Capacity");
    fields[6] = new EnumField ("Raid Level", RAID_LEVEL_NAMES);
    fields[7] = new EnumField ("Cache Mode", CACHE_MODE_NAMES);
  } // createFields()


  /**
   * onAdded
   * resolve and attach to the parent; the parent DataStore Address
   * is in fields[0]
   */

  void onAdded()
  {
    // Looks up the parent through field 0 and attaches this drive at slot, which finishInit has
    // set to 5.
    parent = (TitanSys)DataStore.getSpecific(fields[0].getMaxLength());
    parent.addSubObject(slot, this);
  }


  String toXml()
  {
    // Builds a SystemDrive element that holds the XML of fields 1 to 7 in SYSTEM_DRIVE_FIELDS
    // order, each tag line ending in CRLF.
    StringBuffer buffer = new StringBuffer(1000);

    buffer.append("<");
    buffer.append(SYSTEM_DRIVE_TAG);
    buffer.append(">\r\n");

    for (int ix = 0; ix < SYSTEM_DRIVE_FIELDS.length; ix++)
    {
      buffer.append(NetUtil.toXml(fields[SYSTEM_DRIVE_FIELDS[ix]]));
    }

    buffer.append("</");
    buffer.append(SYSTEM_DRIVE_TAG);
    buffer.append(">\r\n");

    return buffer.toString();
  }


  /**
   * getBytes2()
   * no raw bytes for this item
   */

  byte[] getBytes2()
  {
    return null;
  }


  static String buildHtmlReport(int view)
  {
    TitanSystemDrive object = null;

    try
    {
      // A throwaway instance supplies the field layout and key; if building it throws, the
      // exception is ignored and the message below is returned.
      object = new TitanSystemDrive((RandomAccessFile)null);
    }
    catch(Exception exc)
    {}

    if (object == null)
    {
      return "<p>No TitanSystemDrive object!</p>\n";
    }
    else
    {
      switch (view)
      {
        // View 0 gives the DataStore HTML layout; view 1 gives the XML report layout, with
        // SystemDrive items under SystemDrives.
        case 0:
          return DataField.layoutHtmlDataStore(object.fields, object.getKey(), "Titan System Drive");
    
        case 1:
          return DataField.layoutXmlReport(object.fields, SYSTEM_DRIVE_FIELDS, SYSTEM_DRIVE_TAG, "SystemDrives");
    
        default:
          return "<p>Bad Type: " + view + "</p>\n";
      }
    }
  }


    /**
     * store
     * store into field indicated by 'oid'
     */

    boolean store(int[] oid, String value, int[] altIds)
    {
      // A negative result means oid matched none of the slots.
      int i = OidNode.indexOf(oid, SYSTEM_DRIVE_SLOTS, altIds);

      if (i >= 0)
      {
        modified = true;
        fields[i].setValue(value);
  
        // Returns true only when field 7, the cache mode and the highest field index, has just
        // been stored.
        return (i == 7);
      } // if good 'i'
  
      else
      {
        // Flag 64 turns on logging of unmatched OIDs; either way the method returns false.
        if (Config.hasFlag(64))
          LogWriter.addEntry(90612, "TitanSysDrive.store() ILLEGAL INDEX: " + i);

        return false;
      }
    } // store()

  /**
   * toString()
   * public interface to enumeration table
   */

  public String toString()
  {
    // fields[1] is the index field, so the text reads TitanSystemDrive [n], where n is that
    // field's own string form.
    return "TitanSystemDrive [" + fields[1] + "] ";
  }



} // TitanSystemDrive
