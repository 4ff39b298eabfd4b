/*
 * Keeps the shared behaviour of Call Home targets held in the DataStore: a pending contact
 * address, pruning of the file store, and sending status reports. The status word carries the
 * report state in its low four bits and a pending-contact flag in bit 18, which setContact and
 * callHome read and update. purgeObsoleteDirectories walks every record via getFirstDevice/getNext
 * to learn the valid local directory names, then deletes anything else and any stale child
 * entries. callHome records a state or name change, applies the notification setting and the
 * throttle, and only then hands the record to CleanupTask to send.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** Class to support common features of Call Home targets */

class CallHomeRecord extends Device
{
  /**
   * Log event codes below are this base plus an offset, e.g. 43000 + 101 = 43101 for a successful
   * file delete and 43000 + 602 = 43602 for a failed one.
   */
  private static final int BASE_EVENT_CODE = 43000;

  static final int STATE_FLAG_LOW = 1 << 4;
  static final int STATE_FLAG_HIGH = 1 << 5;

  // '1' in flag bit in status word indicates that a change is pending:
  static final int PENDING_CONTACT_FLAG = 1 << 18;
  /**
   * In setContact the flag is set with updateStatus(0, flag) and cleared with updateStatus(flag,
   * 0).
   */
  static final int PENDING_REPORT_FLAG = 1 << 19;

  static final int CONTACT_EVENT_CODE = -10;
  static final int REPORT_EVENT_CODE = -11;

  /**
   * Key handed to DataStore.getNext by both getFirstDevice and getNext, so iteration stays within
   * records of this kind.
   */
  private static char[] STORE_KEY = { '\u0103', '\u0131', '\u0132' };

  /**
   * Both entries are loaded lazily by getAddress: which < 2 gives the report entry, and anything
   * else gives the contact entry.
   */
  protected LocalAddressEntry reportRecord; // Null if not present
  protected LocalAddressEntry contactRecord; // Null if not present
  protected Date lastUpdate;

  CallHomeRecord(char type) {
    super(type);
    store = new PollSchedule();
    // Starts at the epoch so getDate2(11) never returns null before a real update.
    lastUpdate = new Date(0L);
    }

  /**
   * A null or blank contact clears a pending contact by removing the flag, deleting the entry,
   * zeroing field 13 and writing the record. If nothing is pending, it changes nothing. A
   * non-blank contact renames the pending entry if one exists. Otherwise it creates a new entry,
   * stores its address in field 13, sets the flag and persists. Input is trimmed first, so " host
   * " is stored as "host".
   */
  void setContact(String contact) {
    if ( contact == null ) contact = "";
    contact = contact.trim();
    if ( contact.length() < 1 ) {
      if ( (getStatusBits() & PENDING_CONTACT_FLAG) != 0 ) {
        updateStatus(PENDING_CONTACT_FLAG, 0);
        if ( contactRecord != null )
          contactRecord.delete();
        contactRecord = null;
        ((LongField)fields[13]).setValue(0L);
        DataStore.writeRecord(this);
        }
      }
    else {
      // While PENDING_CONTACT_FLAG is set, the contact entry is loaded through getAddress.
      if ( (getStatusBits() & PENDING_CONTACT_FLAG) != 0 ) {
        // getAddress(2) fetches contactRecord from the store when this instance has not loaded it
        // yet.
        getAddress(2).setIpName(contact);
        }
      else {
        updateStatus(0, PENDING_CONTACT_FLAG);
        contactRecord = new LocalAddressEntry(contact, 1);
        ((LongField)fields[13]).setValue(contactRecord.getAddress());
        DataStore.writeRecord(this);
        }
      }
    }

  /** Recursively delete directory */
  static void deleteRecursive(String path) {
    // Works depth-first: children are deleted before their directory, because File.delete fails on
    // a non-empty directory. Each path is logged as deleted (101) or failed (602), and a failure
    // does not stop the remaining siblings.
    File file = new File(path);
    if ( file.isDirectory() ) {
      String[] list = file.list();
      for ( int i=0; i<list.length; i++ )
        deleteRecursive(new StringBuffer()
          .append(path).append(File.separatorChar).append(list[i])
          .toString());
      }
    if ( file.delete() )
      LogWriter.addEntry(BASE_EVENT_CODE + 101, "Delete File: " + path);
    else
      LogWriter.addEntry(BASE_EVENT_CODE + 602, "FAILED TO DELETE FILE: " + path);
    }

  /** Purge child directories of the FILESTORE directory */
  static void purgeObsoleteDirectories() {
    // If the file store path is not a directory, the problem is logged as 603 and nothing is
    // deleted.
    File fileStore = new File(DeviceFileStorePoll.fileStoreDir);
    if ( fileStore.isDirectory() == false ) {
      LogWriter.addEntry(BASE_EVENT_CODE + 603, "FILESTORE "
        + DeviceFileStorePoll.fileStoreDir + " IS NOT A DIRECTORY !");
      return;
      }

    // Make a list of valid file device local directories
    java.util.List okList = new Vector(); // Directory names
    // Collects the local directory name of every record from getFirstDevice along getNext. Each
    // record is cast to CallHomeRecord.
    for ( CallHomeRecord obj = (CallHomeRecord)getFirstDevice();
      obj != null; obj = (CallHomeRecord)obj.getNext() )
      okList.add(obj.getLocalDirectoryName());

    // Go through all files/directories in FILESTORE
    String[] fileList = fileStore.list();
    for ( int i=0; i<fileList.length; i++ ) {
      String dirPath = new StringBuffer()
        .append(DeviceFileStorePoll.fileStoreDir).append(File.separatorChar)
        .append(fileList[i]).toString();
      File inFile = new File(dirPath);

      // Is entry level file
      if ( inFile.isDirectory() == false ) {
        // No plain files are allowed at the top level; each is deleted, and a failed delete is
        // logged as 605.
        if ( inFile.delete() )
          LogWriter.addEntry(BASE_EVENT_CODE+104, "Deleted "
           + dirPath + " in FileStore direcory; no files allowed");
        else
          LogWriter.addEntry(BASE_EVENT_CODE + 605,
            "COULD NOT DELETE: " + dirPath);
        continue;
        }

      // Check valid LocalDir
      boolean validDirectory = false;
      Iterator iter = okList.iterator();
      // Linear search that stops at the first name equal to this entry.
      while ( iter.hasNext() && validDirectory == false ) {
        String t = (String)iter.next();
        validDirectory = t.equals(fileList[i]);
        }

      if ( validDirectory ) {
        // check each file name
        String[] fileList1 = inFile.list();
        for ( int j=0; j<fileList1.length; j++ ) {
          // A child named exactly "PRD" is kept without any checks.
          if ( fileList1[j].equals("PRD") ) continue;
          // Every other child must decode as a FileName; those that do not are deleted whole.
          FileName filename = new FileName(null, fileList1[j]);

          // check valid name
            if ( filename.decode() == false ) {
            LogWriter.addEntry(BASE_EVENT_CODE + 106,
              "Invalid Name - Delete: " + filename.getFileName());
            deleteRecursive(new StringBuffer().append(dirPath)
              .append(File.separatorChar).append(fileList1[j]).toString());
            continue;
            }

          // An entry whose decoded flags lack the value-2 bit is deleted as not being a directory
          // entry.
          if ( (filename.getFlags() & 2) == 0 ) {
            LogWriter.addEntry(BASE_EVENT_CODE + 107,
              "Expected Directory - Delete: " + filename.getFileName());
            deleteRecursive(new StringBuffer().append(dirPath)
              .append(File.separatorChar).append(fileList1[j]).toString());
            continue;
            }

          // Check old age
          Date compareDate = new Date(
            (new Date()).getTime()
            - (DeviceFileStorePoll.softMonDays * 24L * 3600L * 1000L));

          // Cutoff is now minus softMonDays days; with softMonDays = 30 that is 30 × 86,400,000 =
          // 2,592,000,000 ms earlier. The long literals keep the product from overflowing int.
          // Entries dated before the cutoff are removed.
          if ( filename.getDate().before(compareDate) ) {
            LogWriter.addEntry(BASE_EVENT_CODE + 108,
              "Directory Obsolete: " + filename.getFileName());
            deleteRecursive(new StringBuffer().append(dirPath)
              .append(File.separatorChar).append(fileList1[j]).toString());
            continue;
            }
          // Else OK
          }
        // A directory that belongs to a device is kept; only its invalid or stale children were
        // pruned.
        continue;
        }

      // bad directory
      LogWriter.addEntry(BASE_EVENT_CODE + 109, "Directory: " + fileList[i]
        + " no longer current");
      // A directory matching no device's local name is removed with everything in it.
      deleteRecursive(dirPath);
      continue;
      }
    }

  /** Query output text */
  String export() { return ""; }

  Date getDate2(int col) {
    // Column 11 reports lastUpdate; every other column falls through to Device.
    return (col == 11) ? lastUpdate : super.getDate2(col);
    }

  /** Query the first device. */
  static Device getFirstDevice() {
    // Passing null as the current record starts the walk from the first matching record.
    return (CallHomeRecord)DataStore.getNext(null, STORE_KEY);
    }

  String getLocalDirectoryName() { return "LocalDirectoryName"; }

  LocalAddressEntry getAddress(int which) {
    // Each entry is cached after its first lookup. The store address comes from the matching
    // field's getMaxLength value.
    if ( which < 2 ) {
      if ( reportRecord == null )
        reportRecord = (LocalAddressEntry)DataStore.getSpecific(
          fields[12].getMaxLength());
      return reportRecord;
      }
    else {
      if ( contactRecord == null )
        contactRecord = (LocalAddressEntry)DataStore.getSpecific(
          fields[13].getMaxLength());
      return contactRecord;
      }
    }

  Device getNext() { return (CallHomeRecord)DataStore.getNext(this, STORE_KEY); }

  /** Poll Device; The base class does nothing at present */
  protected boolean poll() { return false; }

  /**
   * Cause report email to be sent
   * @param newState one of the States
   * @param name reason for the CallHome
   * @param details more detail on the status
   */
  protected boolean callHome(int newState, String name, String details) {
    // Returns true only when a report is handed off for sending. A call is ignored unless the low
    // four status bits or field 4 change, so repeating the same state and name sends nothing.
    boolean ruleApplied = false;
    // Only the low nibble holds the state, so newState is expected to fit in 0–15.
    if ( (getStatusBits() & 0x0f) != newState ) {
      updateStatus(0x0f, newState);
      ruleApplied = true;
      }
    if ( getField(4).equals(name) == false ) {
      setField(4, name);
      ruleApplied = true;
      }
    // State and name are already saved at this point. A state-2 report is suppressed afterwards
    // when notifyCommError is "no", and that call does not resend later.
    if ( ruleApplied == false ) return false;

    // Don't send comm notice if not wanted
    if ( newState == 2
     && DeviceFileStorePoll.notifyCommError.equalsIgnoreCase("no") )
      return false;

    // Logged only when configuration flag 4096 is set.
    if ( Config.hasFlag(4096) )
      LogWriter.addEntry(BASE_EVENT_CODE + 423, "Report ("
       + newState + ") - " + name);
    if ( details != null ) {
      setField(5, details);
      }

    // Check email throttling
    List repList = getReportList();
    // The limiter is told whether this is a non-state-2 report and is checked against the existing
    // report list.
    CallHomeLimiter newRecord = new CallHomeLimiter(newState != 2);
    if ( newRecord.isWithinLimit(repList) == false ) {
      LogWriter.addEntry(BASE_EVENT_CODE + 118, "Call Home Throttled ! "
        + getField(-2));
      return false;
    } else {
      // Only reports that pass the check are added to the list, so throttled attempts do not count
      // toward the limit.
      repList.add(newRecord);
    }

    // Send it
    new CleanupTask(this).send();
    return true;
    }


  } // End CallHomeRecord
