package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Manage a report file for upload.  Also provides static methods for maintaining
* the report store which provides persistence across service restarts.
* Each instance of a ReportFile object has a unique file path in the FTP directory
* and can be written to.  The report store which holds the Report entries has a
* common format and is parsable as CSV records.
*/
final class ReportFile {

  private static final int errorCodeBase = 20000;

  static final String xferTypeFtp   = "<XferType>FTP   </XferType>";
  static final String xferTypeDialUp = "<XferType>DialUp</XferType>";
  static final String xferTypeSmtp  = "<XferType>SMTP  </XferType>";
  static final String xferTypeHttps = "<XferType>HTTPS </XferType>";

  // byte values of single characters
  static final byte byteF = 0x46, byteD = 0x44, byteM = 0x4D, byteH = 0x48,
                    byteStar = 0x2a, byteQuestion = 0x3f, byteE = 0x45,
                    byteSpace = 0x20, byteCr = 0x0d, byteLf = 0x0a;

  // define the Report types
  static final char reportTypeI = 'I';
  static final char reportTypeP = 'P';
  private static final char reportTypeE = 'E';  // used for invalid types

  private static final long millisPerDay = 86400000L;

  // used to extract "mapped" values from each report instance
  static final int fieldDate = 1;
  static final int fieldTime = 2;
  static final int fieldSiteId= 3;
  static final int fieldSerial = 4;
  static final int fieldDescription = 5;
  static final int fieldCustomer = 6;
  static final int fieldDevice = 7;
  static final int fieldFileName = 8;
  static final int fieldPath = 9;
  static final int fieldExtra = 10;

  static Date lastWriteDate = new Date(0);

  private static List reportList = new LinkedList();  // all Report objects in
    // memory are stored here.  A Report must be inserted into the ReportStore
    // (CSV) file for inclusion on restart.
  private static String reportStorePath = null;  // has form: <ftpDir>/<reportStoreName>
  // protects various critical areas such as reportStore, sequenceNumber, & reportList
  private static Object reportLock = new Object();

  private static int sequenceNumber = 100;  // used to identify HiTrack reports
  private static int suffixCounter = 1;  // used to create unique report names
  private static final DecimalFormat suffixFormat = new DecimalFormat("_00000_");
  private static String ftpDirectory = null;  // <ftpDir> where report files kept
  private static BufferedWriter storeWriter = null;  // open when Store is being written

  private String reportName;  // the part of filePath after the last '.'
  private String filePath;  // full report path.  Its form: <ftpDir>/CHA<type><time><sequence>.<reportName>
  private long timestamp;  // when the object was created
  private int transferOffset;  // transfer offset, kept in the report store
  private char reportType;  // must be 'I', 'P', or 'E'
  private boolean binary;  // set if 'reportStream' contains binary data
  private String deviceDescription;
  private String customerName;
  private String siteId;
  private String serialNumber;
  private String productType;
  private String deviceId;
  private String fileSuffix;  // unique suffix of this report's legible name, taken on first use

  private OutputStream reportStream;  // OPEN only for reports held in memory

  ReportFile(Device device, char type) {
    initialize(device, null, type);
  }

  ReportFile(Device device, String name, char type) {
    initialize(device, name, type);
  }

  // construct a ReportFile from a CSV stored description, as read from the
  // report store.  Values other than 'filePath' may be corrupt, in which case
  // fall back to defaults.
  private ReportFile(String[] fields) {

    if (fields.length < 11) {
      LogWriter.addEntry(20601, "INVALID FIELD COUNT IN REPORTFILE CTOR: " +fields.length);
      return;
    }
    // the order of fields below must match that in writeRecord() !

    // these fields are considered critical;
    filePath = fields[0];
    // Only 'I' and 'P' survive a reload; any other stored type, including 'E', is read back as
    // 'P'.
    reportType = fields[1].charAt(0);
    if (reportType != reportTypeI && reportType != reportTypeP)
      reportType = reportTypeP;

    try {
      timestamp = Long.parseLong(fields[2]);
    } catch (NumberFormatException failed) {
      LogWriter.addEntry(20502, "Timestamp Format Error: " + fields[2]);
      timestamp = new Date().getTime();
    }

    try {
      // fields[8] holds transferOffset, because writeRecord() puts productType at index 7 and the
      // offset at index 8.
      transferOffset = Integer.parseInt(fields[8]);
    } catch (NumberFormatException failed) {
      LogWriter.addEntry(20503, "XferOffset Error: " + fields[8]);
      transferOffset = 0;
    }

    siteId = fields[3];
    serialNumber = fields[4];
    deviceDescription = fields[5];
    customerName = fields[6];
    productType = fields[7];
    deviceId = fields[10];
    binary = "binary".equalsIgnoreCase(fields[9]);

    // The report name is everything after the last '.', so a dot in the directory part with no dot
    // in the file name would give the wrong name. A dot at index 0 also counts as no name.
    int dotIndex = filePath.lastIndexOf('.');
    if (dotIndex > 0)
      reportName = filePath.substring(dotIndex + 1);
    else {
      LogWriter.addEntry(20503, "Cannot construct filename: " + reportName);
      // A zero timestamp makes this entry older than any cutoff, so the next deleteUndelivered()
      // removes it.
      timestamp = 0;
      reportName = "";
    }
  }

  // insert common operations for building Report.
  private boolean initialize(Device device, String name, char type) {

    // check for valid type: 'I', 'P', or 'E' only
    if (type != reportTypeI && type != reportTypeP) {
      LogWriter.addEntry(20504, "Invalid Report Type: 0x" +NetUtil.toHex((int)type, 4));
      type = reportTypeE;
    }
    reportType = type;
    timestamp = new Date().getTime();

    if (device != null) {
      // Only the top nibble of the status bits picks the protocol. 0x1000, 0x2000 and 0x3000 are
      // handled, and anything else is rejected without being added to reportList.
      switch (device.getStatusBits() & 0xf000) {  // extract protocol bits only
        case 0x1000 : {  // DF devices

          if (name == null) {
            LogWriter.addEntry(20605, "DF DEVICE MUST SUPPLY REPORT NAME!");
            // Returning false here leaves filePath null, and the object is never added to
            // reportList. Constructors ignore the result, so callers get a half-built ReportFile.
            return false;
          }

          reportName = name;
          productType = DfDevice.describeType(name);
          deviceId = ((DfDevice)device).getTypeName();
          break;
        } // end of DF block

        case 0x2000 : {  // Fibre devices

          SnmpDeviceBase snmp = ((FibreDevice)device).getSystemData();

          if (snmp == null) {
            reportName = "FibreC";  // cannot determine what device is
            productType = "Unknown Fibre Device";
            deviceId = "unknown";
          } else {  // get info from SNMP
            reportName = snmp.describeField(-4);
            productType = snmp.describeField(-1);
            deviceId = snmp.describeField(-2);
          }

          if (name != null)  // want to use passed name as priority
            reportName = name;

          break;
        } // end of block for Fibre

        case 0x3000 : {   // UNIX devices such as c2nas

          String file = name == null ? "" : name.toLowerCase();
          if (file.startsWith("c2nas"))
            reportName = name;  // associate name with device for filePath
          else {
            // Padding with nine filler characters and cutting to nine means a short name is filled
            // out and a long one is cut. For example "abc" becomes "abcxxxyyy". A null name
            // appends as "null", giving "nullxxxyy".
            reportName = new StringBuffer().append(name).append("xxxyyyzzz").toString().substring(0,9);
              // force the name to be 9 chars long
            timestamp = device.getDate2(11).getTime();
          }
          productType = "SW";
          break;
        } // end of block for UNIX

        default : {
          LogWriter.addEntry(20606, "DEVICE NOT SUPPORTED: 0x" +NetUtil.toHex(device.getStatusBits(), 8));
          return false;
        }
      }

      deviceDescription = device.getField(0);
      customerName = device.getField(1);
      siteId = device.getField(3);
      serialNumber = device.getField(2);

    } else {
      deviceDescription = "";
      customerName = "";
      siteId = Config.getStringValueOrDefault("SiteId", "NOT_SET");
      // Reports with no device get a fixed serial number, so submitReport() never rejects them for
      // a missing serial.
      serialNumber = "812";
      reportName = name;
      productType = "Hi-Track";
    }

    // The FTP directory is read from Config once and then cached for every later report.
    if (ftpDirectory == null)
      ftpDirectory = Config.getStringValueOrDefault("FTPdirectory", "ftpDir");

    int sequence;
    synchronized (reportLock) {

      // sequenceNumber starts at 100 and wraps from 0xffff back to 1, so it always fits the four
      // hex digits used in the file name. Copied under the lock, so no two reports share one.
      if (++sequenceNumber > 0xffff)
        sequenceNumber = 1;
      sequence = sequenceNumber;
    }

    StringBuffer buf = new StringBuffer(100);
    buf.append(ftpDirectory);
    buf.append(File.separatorChar);
    buf.append("CHA");  // make it unique in directory such that it can be better managed
    buf.append(reportType);
    // The file name is built as CHA + type + compact time + 4-hex sequence. Two reports in the
    // same time unit differ only by the sequence number.
    buf.append(NetUtil.formatDate(new Date(), NetUtil.compactTime));
    buf.append(NetUtil.toHex(sequence, 4));

    buf.append('.');
    buf.append(reportName);

    filePath = buf.toString();
    reportStream = null;  // do not open until needed

    // The report becomes visible to getReports() and deleteUndelivered() as soon as it is built,
    // before anything is written or submitted.
    synchronized (reportLock) {
      reportList.add(this);
    }

    lastWriteDate = new Date();
    return true;
  }

  // write a field and its following comma
  private void writeCsvField(String text) throws IOException {

    if (text == null)
      text = "";

    // A field is quoted only when it holds a comma or a '"'; an embedded '"' is doubled, as
    // loadReportStore() expects.
    boolean quoted = text.indexOf(',') >= 0 || text.indexOf('"') >= 0;

    if (quoted)
      storeWriter.write('"');

    // Leading and trailing spaces are dropped, so a reloaded value can differ from the one held in
    // memory.
    storeWriter.write(text.trim().replace("\"", "\"\""));

    if (quoted)
      storeWriter.write('"');

    storeWriter.write(',');
  }

  void closeReport(boolean submit) {

    // Calling this twice is harmless, because the second call returns at once and never submits
    // again.
    if (reportStream == null)  return;  // may have closed explicitly earlier
    try {
      reportStream.close();
    } catch (IOException failed) {
      LogWriter.addEntry(20607, "FAILED TO CLOSE REPORT FILE [" +filePath+ "]: " +failed);
    }
    reportStream = null;

    if (submit)
      submitReport();
  }

  // make this report visible to CallHomeAgent for upload
  void submitReport() {

    ensureStorePath();  // force reportStore name

    // A report without a usable serial number is deleted instead of queued. delete2() also
    // rewrites the store without it.
    if (NetUtil.removeSpaces(serialNumber).length() < 1) {
      LogWriter.addEntry(20618, "REPORT NOT CREATED - NO SERIAL NUMBER");
      delete2();  // clean up
      return;
    }

    // adds a new report entry to the Store, then hands the file to CallHomeAgent

    synchronized (reportLock) {

      try {
        // Appending adds only this record. The whole store is rewritten only by
        // rewriteReportStore().
        storeWriter = new BufferedWriter(new FileWriter(reportStorePath, true));  // OPEN for append

        writeRecord();  // write Report entry building from this Report

      } catch (IOException failed) {
        LogWriter.addEntry(20608, "FAILED TO ADD REPORT ENTRY TO REPORT STORE: " +failed.getMessage());
      }

      // If the FileWriter constructor failed, storeWriter may still hold null from the last reset,
      // so the null check is needed.
      if (storeWriter != null)
        try {
          storeWriter.close();
        } catch (IOException ignored) {}
      storeWriter = null;

    }  // end of synchronized (reportLock)

    // verify file written here, outside the lock: a failed check deletes the report, which may wait
    if (verifyFileWritten())
      CallHomeAgent.addFile(filePath);
  }

  // open the ReportStream for write.  Does nothing if already open
  private void openStream() throws IOException {

    if (reportStream == null)
      reportStream = new BufferedOutputStream(new FileOutputStream(filePath));
  }

  // remove this report from the list, delete its file and rewrite the store
  void delete2() {

    synchronized (reportLock) {
      reportList.remove(this);
    }

    File file = new File(filePath);
    if (file.exists()) {

      if (file.delete())
        LogWriter.addEntry(20109, "Deleted " + toString());
      else {
        LogWriter.addEntry(20610, "FAILED TO DELETE: " +filePath+ " (" +toString()+ ')');
        // After a failed delete this thread waits three minutes before rewriting the store. In
        // deleteUndelivered() that happens once for each failed report.
        NetUtil.sleepMillis(180000);
      }
    }

    rewriteReportStore();  // update persistent list of reports
  }

  // delete all reports which are more than a day old
  static void deleteUndelivered() {

    long now = new Date().getTime();
    // The cutoff is a rolling 24 hours before now.
    long dayAgo = now - millisPerDay;
    List deadReports = new LinkedList();

    ReportFile report;  // holds report being deleted, which are added to 'deadReports'
    boolean reportsDeleted = false;

    LogWriter.addEntry(20111, "Deleting Undelivered Report Files");

    // the old reports are collected under the lock and deleted outside it,
    // so that other threads are not kept waiting during file I/O

    synchronized (reportLock) {

      for (Iterator it = reportList.iterator(); it.hasNext(); ) {

        report = (ReportFile)it.next();

        // Reports that failed to load were given timestamp 0 and are always caught here.
        if (report.timestamp < dayAgo) {

          it.remove();
          deadReports.add(report);
        }
      }
    }

    for (Iterator it = deadReports.iterator(); it.hasNext(); ) {

      reportsDeleted = true;
      report = (ReportFile)it.next();

      // delete2() rewrites the store for every report. The later rewrite covers the case where the
      // list changed without any delete.
      report.delete2();
      it.remove();
    }

    if (reportsDeleted)
      rewriteReportStore();
  }

  // return a String containing the Report field requested
  String getFieldValue(int fieldNumber) {

    switch (fieldNumber) {

      case fieldDate: return NetUtil.formatDate(new Date(timestamp), NetUtil.slashDate);
      case fieldTime: return NetUtil.formatDate(new Date(timestamp), NetUtil.timeOfDay);
      case fieldSiteId : return siteId;
      case fieldSerial : return serialNumber;
      case fieldDescription : return deviceDescription;
      case fieldCustomer : return customerName;
      case fieldDevice : return productType;
      case fieldPath : return filePath;

      case fieldFileName : {  // return a legible version of file name (does NOT include report directory)

        // A report rebuilt from a store record with too few fields has null members. In that case
        // reportName.startsWith() below throws an exception.
        if (productType == null)
          productType = "";

        if (reportName.startsWith("dfst_")) {
          StringBuffer buf = new StringBuffer();
          buf.append(siteId);
          buf.append('_');
          buf.append(serialNumber);
          buf.append('_');
          buf.append(reportName.substring(5));
          buf.append(".dfst_");
          buf.append(NetUtil.formatDate(new Date(timestamp), NetUtil.logStamp));
          return buf.toString().replace(' ', '_');
        }

        if (reportName.startsWith("dfn") ||
            reportName.startsWith("dfd")) {

          StringBuilder buf = new StringBuilder();

          buf.append(siteId);  // site
          buf.append('_');

          buf.append(serialNumber);
          buf.append('_');

          buf.append("df700.");
          // This needs at least 13 characters in reportName, or substring throws an exception. For
          // example "dfn0123456789x" yields "0123456789".
          buf.append(reportName.substring(3, 13));
          buf.append('_');

          buf.append(NetUtil.formatDate(new Date(timestamp), NetUtil.logStamp));
          return buf.toString().replace(' ', '_');
        }  // end if dfn or dfd

        if (productType.equals ("SW")) {  // software reports, e.g. from c2nas devices

          StringBuilder buf = new StringBuilder(40);

          buf.append(siteId);  // site
          buf.append('_');

          buf.append(serialNumber);
          buf.append('_');

          buf.append(NetUtil.formatDate(new Date(timestamp), NetUtil.compactStamp));  // used on filename for uniqueness
          buf.append(nextFileSuffix());

          String file = reportName == null ? "" : reportName.toLowerCase();

          if (file.startsWith("c2nas")) {

            if (file.equals ("c2nas"))
              buf.append("c2nas.xml");
            else  {
              buf.append(file);
              buf.append(".tar.gz");
            }
          } else {  // other SW reports: the first 3 chars become the extension
            // For example, a reportName of "logabcxyz" becomes "abcxyz.log". A name shorter than 3
            // characters throws an exception.
            buf.append(reportName.substring(3));
            buf.append('.');
            buf.append(reportName.substring(0, 3));
          }

          return buf.toString().replace(' ', '_');
        }  // end if SW

        if (!binary) {  // XML content

          StringBuffer buf = new StringBuffer();
          buf.append(siteId);
          buf.append('_');

          String sn = NetUtil.removeSpaces(serialNumber);
          // This uses the current global sequence number, not the one taken when this report was
          // made.
          if (sn.length() < 1)
            sn = new StringBuffer().append("SSNR").append(sequenceNumber).toString();

          buf.append(sn);  // device serial number

          buf.append('_');
          buf.append(NetUtil.formatDate(new Date(timestamp), NetUtil.compactStamp));  // used on filename for uniqueness
          buf.append(nextFileSuffix());

          buf.append(reportName);
          buf.append('_');
          buf.append(deviceId);

          if ("HddsEs1Log".equalsIgnoreCase(reportName))
            buf.append(".tar.gz");
          else
            buf.append(".xml");

          return buf.toString().replace(' ', '_');
        }

        // process binary files

        StringBuffer buf = new StringBuffer(reportName);
        buf.append('.');

        buf.append(siteId);
        buf.append('_');

        String sn = NetUtil.removeSpaces(serialNumber);
        if (sn.length() < 1)
          sn = new StringBuffer().append("SSNR").append(sequenceNumber).toString();

        buf.append(sn);  // device serial number

        buf.append('_');

        buf.append(NetUtil.formatDate(new Date(timestamp), NetUtil.compactStamp));  // used on filename for uniqueness
        buf.append(nextFileSuffix());
        // The suffix format ends in '_', and that trailing '_' is removed here. For example
        // "_00042_" becomes "_00042".
        buf.setLength(buf.length() - 1);  // discard final '_'

        return buf.toString().replace(' ', '_');  // be sure no spaces
      }

      default : return new StringBuffer("*UNKNOWN* ").append(fieldNumber).toString();
    }
  }

  // the 'reportStream' should have been closed before the object is collected;
  // close it here if it was not.
  protected void finalize() {

    if (reportStream == null)  return;  // ok
    LogWriter.addEntry(20517, "Finalize run: " +toString());
    try {
      reportStream.close();
    } catch (IOException ignored) {}
  }

  // return a string used as a key to ensure unique names; taken once per report, so the
  // log, the zip entry and the upload all use the same name
  private String nextFileSuffix() {

    if (fileSuffix != null)  return fileSuffix;
    fileSuffix = suffixFormat.format(suffixCounter++);
    // The counter goes 1..99999 and then wraps back to 1. It is static, is not kept across
    // restarts, and is not guarded by reportLock.
    if (suffixCounter > 99999)  suffixCounter = 1;
    return fileSuffix;
  }

  // access routines
  long getTimestamp() {
    return timestamp;
  }

  char getReportType() {
    return reportType;
  }

  int getTransferOffset() {
    return transferOffset;
  }

  // returns all current reports.  There's no guarantee that they'll remain
  // unsubmitted.
  static ReportFile[] getReports() {

    ReportFile[] array;

    synchronized (reportLock) {
      array = new ReportFile[reportList.size()];
      array = (ReportFile[])reportList.toArray(array);
    }

    return array;
  }

  // return an array of all ReportFiles, grouped by report name
  static ReportFile[] getReportsGroupedByName() {

    HashMap map = new HashMap();  // maps String name to List of Reports with that name
    List list;
    int n = 0;  // number of reports in total
    ReportFile[] array = null;
    int toW = 0;

    synchronized (reportLock) {  // prevent changes during tabulation of report list

      for (Iterator it = reportList.iterator(); it.hasNext(); ) {  // build map
        ReportFile r = (ReportFile)it.next();
        ++n;  // count current reports

        list = (List)map.get(r.reportName);  // check if a list exists for this name
        if (list == null) {
          list = new LinkedList();
          map.put(r.reportName, list);  // build a new list for group
        }
        list.add(r);
      }
    }

    array = new ReportFile[n];

    Set set = map.keySet();  // get a list of the unique names

    // Map iteration order is not defined, so groups come out in arbitrary order. Within each
    // group, reports keep their order in the list.
    for (Iterator it1 = set.iterator(); it1.hasNext(); ) {

      for (Iterator it2 = ((List)map.get(it1.next())).iterator(); it2.hasNext(); )
        array[toW++] = (ReportFile)it2.next();
    }

    return array;
  }

  /**
   * This is read without reportLock.
   */
  static int getReportCount() {
    return reportList.size();
  }

  // load the report store from disk
  static void loadReportStore() {

    BufferedReader reader = null;
    String line = "";
    String[] fields;  // holds parsed fields from single entry
    StringBuffer token = new StringBuffer(40);
    boolean inQuote;
    char chr;
    int fieldCount, n;

    ensureStorePath();  // be sure path is set

    try {
      reader = new BufferedReader(new FileReader(reportStorePath));

      while ((line = reader.readLine()) != null) {

        fieldCount = 0;
        token.setLength(0);
        // Fields beyond the 11th are dropped.
        fields = new String[11];

        for (n = 0, inQuote = false; n < line.length(); n++) {

          chr = line.charAt(n);

          if (chr == '"' && inQuote && n + 1 < line.length() && line.charAt(n + 1) == '"')
            token.append(line.charAt(++n));  // a doubled quote inside quotes stands for one '"'
          else if (chr == '"')
            inQuote = !inQuote;
          else  if (!inQuote && chr == ',') {

            if (fieldCount < fields.length) {
              // A field is stored only when its comma is reached. writeRecord() ends every field,
              // including the last, with a comma.
              fields[fieldCount++] = token.toString();
              token.setLength(0);
            }
          } else
            token.append(chr);
        }

        // The report is added without reportLock. This assumes it runs at startup, before other
        // threads use the list. A blank or cut-short line, as an interrupted write leaves, is
        // skipped.
        if (fieldCount == fields.length)
          reportList.add(new ReportFile(fields));
      }
    } catch (IOException failed) {
      LogWriter.addEntry(20612, "FAILED TO READ REPORT STORE: " +failed);
    }

    if (reader != null)
      try {
        reader.close();
      } catch (IOException ignored) {}

    // now cleanup extra files in the FTP directory
    // an orphaned file in this directory takes the form:  <ftpDirectory>/CHA<timestamp>.<reportName>
    String directory = Config.getStringValueOrDefault("FTPdirectory", "ftpDir");
    String[] files = new File(directory).list();
    String head = new StringBuffer().append(directory).append(File.separatorChar).append("CHA").toString();
    String unqualifiedFile, fullPath, aReport;
    boolean onList;

    for (int n1 = 0; files != null && n1 < files.length; n1++) {

      unqualifiedFile = files[n1];
      fullPath = new StringBuffer().append(directory).append(File.separatorChar).append(unqualifiedFile).toString();

      // Any CHA file in the directory that no loaded report names is deleted, including files from
      // reports that were never submitted.
      if (fullPath.startsWith(head)) {

        onList = false;
        for (Iterator it = reportList.iterator(); it.hasNext() && !onList; ) {
          aReport = ((ReportFile)it.next()).filePath;
          onList = fullPath.equals(aReport);
        }

        if (!onList) {
          if (new File(fullPath).delete())
            LogWriter.addEntry(20113, "Delete File: " +fullPath);
        }
      }
    }
  }

  boolean isBinary() {
    return binary;
  }

  // verify the file has been written.  Try for a few seconds at most; if the
  // file is still missing or empty, the report is deleted.
  boolean verifyFileWritten() {

    int delayCount = 0;
    long nowTime, startTime;
    startTime = (new Date()).getTime();  // current time in ms

    File reportFile;

    do {
      // The first check is immediate, then later checks run every 300 ms until 3000 ms have passed
      // since the start.
      if (delayCount != 0)  NetUtil.sleepMillis(300);
      delayCount += 300;
      reportFile = new File(filePath);

      if (!reportFile.exists() || reportFile.length() <= 0) {  // NOT written yet - try again
        nowTime = (new Date()).getTime();  // current time in ms
      } else
        return true;

    } while ((nowTime - startTime) < 3000);

    if (reportFile.exists())
      LogWriter.addEntry(20214, "Report Empty ! " + toString());
    else
      LogWriter.addEntry(20215, "No Report File ! " + toString());

    delete2();  // do some cleanup of our own

    return false;
  }

  // insure reportStorePath has been set
  private static void ensureStorePath() {

    synchronized (reportLock) {
      // The path is built once from Config, so later Config changes do not move the store.
      if (reportStorePath == null)
        reportStorePath = new StringBuffer().append(Config.getStringValueOrDefault("FTPdirectory", "ftpDir"))
          .append(File.separatorChar)
          .append(Config.getStringValueOrDefault("ReportStoreName", "Report.Store"))
          .toString();
    }
  }

  void setTransferOffset(int offset) {
    transferOffset = offset;
  }

  public String toString() {

    StringBuffer buf = new StringBuffer();
    buf.append(deviceDescription);
    buf.append('|');
    buf.append(customerName);
    buf.append('|');
    buf.append(serialNumber);
    buf.append('|');
    buf.append(reportName);
    buf.append(" [");
    buf.append(filePath);
    buf.append(']');
    return buf.toString();
  }

  // write a String to the report Stream (openStream called implicitly)
  void appendText(String text) throws IOException {

    openStream();
    reportStream.write(text.getBytes());
    // The last append decides the type: text after bytes marks the report as XML, and bytes after
    // text mark it binary.
    binary = false;
  }

  // write binary data to the ReportStream
  void appendBytes(byte[] bytes) throws IOException {

    if (bytes == null)  return;
    openStream();
    reportStream.write(bytes);  // binary
    binary = true;
  }

  // write binary data to the ReportStream in small sections.  The length
  // param is used to indicate how much of 'bytes' to copy
  void appendBytesWithLength(byte[] bytes, int length) throws IOException {

    openStream();
    reportStream.write(bytes, 0, length);
    binary = true;
  }

  // empty the report Store and rewrite it from the report list
  private static void rewriteReportStore() {

    ReportFile report;
    ensureStorePath();  // prepare pathname

    synchronized (reportLock) {

      try {
        // Without the append flag the file is truncated, so the store ends up matching reportList
        // exactly.
        storeWriter = new BufferedWriter(new FileWriter(reportStorePath));

        for (Iterator it = reportList.iterator(); it.hasNext(); ) {
          report = (ReportFile)it.next();

          report.writeRecord();
        }
      } catch (IOException failed) {
        LogWriter.addEntry(20616, "FAILED TO RE-WRITE REPORT STORE: " +failed.getMessage());
      }

      if (storeWriter != null)
        try {
          storeWriter.close();
        } catch (IOException ignored) {}
      storeWriter = null;

    }
  }

  /* record format:
   *  filePath,reportType,timestamp,siteId,serialNumber,deviceDescription,customerName,productType,transferOffset,binary,deviceId
   */
  private void writeRecord() throws IOException {

    writeCsvField(filePath);
    writeCsvField(String.valueOf(reportType));
    writeCsvField(String.valueOf(timestamp));
    writeCsvField(siteId);
    writeCsvField(serialNumber);
    writeCsvField(deviceDescription);
    writeCsvField(customerName);
    writeCsvField(productType);
    writeCsvField(String.valueOf(transferOffset));
    writeCsvField(binary ? "binary" : "XML");
    writeCsvField(deviceId);

    storeWriter.write("\n");
  }

}  // end of class ReportFile
