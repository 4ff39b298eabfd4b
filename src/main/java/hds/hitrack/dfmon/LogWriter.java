/*
 * Keeps an in-memory queue of log entries and writes it to a per-day log file. Creating an entry
 * stamps it with the time and thread name and links it to the tail of a static list under a shared
 * lock. Until the first flush finishes, or while config flag 1 is set, the message is also echoed
 * to standard output. flushQueue detaches the whole list and writes each entry to a file named
 * from a configured template, the entry's compact date and ".log". It writes a header block to new
 * files. deleteOldLogs removes files that match that naming pattern and are older than a
 * configured number of days.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

final class LogWriter
{
  private static final int logCodeBase = 99000;

  private String threadName;
  private String message;
  private int code;
  /**
   * Set when the entry is created, so the file date and the time printed reflect when the message
   * was queued, not when it was flushed.
   */
  private Date timestamp = new Date();

  /**
   * Guards head, tail and the pending counters, which both the constructor and finalize change.
   */
  private static Object lock = new Object();
  private static LogWriter head = null;
  private static LogWriter tail = null;
  private static GregorianCalendar calendar = null;
  private static SimpleTimeZone timeZone = null;
  private static String logDirectory = "./";
  private static Date fileOpenTime = new Date();
  /**
   * Rises with each new entry and falls only when an entry is finalized by the garbage collector.
   * maxPendingCount and minPendingCount record the high and low points, with -1 meaning no low
   * point yet.
   */
  private static int pendingCount = 0;
  private static int minPendingCount = -1;
  private static int maxPendingCount = 0;
  private static boolean flushing = false;
  /**
   * Set at the end of a flushQueue that reaches its end. Until then every new message is also
   * printed to standard output.
   */
  private static boolean initialized = false;
  /**
   * Set once a header has been fully written and never cleared in this class. After that, a later
   * file gets a header only when it is empty on opening.
   */
  private static boolean headerWritten = false;
  /**
   * The compact date of the current file. When an entry has a different date, the open file is
   * closed and a file for the new date is opened.
   */
  private static String currentDate = null;
  /**
   * Loaded in the first flushQueue together with version and startTime, which the header prints.
   */
  private static String logNameTemplate = null;
  private static String version = null;
  private static String startTime = null;

  // Single-bit values and masks:
  private static final int bitOne = (1 << 0);
  private static final int bitTwo = (1 << 1);
  private static final int bitFour = (1 << 2);
  private static final int bitEight = (1 << 3);
  private static final int bitMask = (bitEight | bitFour | bitTwo | bitOne);
  private static final int bitSixteen = (1 << 4);
  private static final int bitThirtyTwo = (1 << 5);
  private static final int bitSixtyFour = (1 << 6);
  private static final int bitOneTwentyEight = (1 << 7);
  private static final int bitTwoFiftySix = (1 << 8);
  private static final int bitFiveTwelve = (1 << 9);
  private static final int bitOneKilo = (1 << 10);
  private static final int bitMaxWord = 0xFFFF;

  /**
   * Pads log codes to five digits, so 12 prints as "00012" and 90601 as "90601".
   */
  private static final DecimalFormat indexFormat = new DecimalFormat("00000");


  /**
   * Links entries into a singly linked queue from head to tail, with null marking the end.
   */
  private LogWriter nextEntry;


  // Constructor:
  private LogWriter(int code, String message)
  {
    this.message = message;
    this.code = code;

    threadName = Thread.currentThread().getName();

    if (Config.hasFlag(1) || !initialized)
    {
      System.out.println(message);
    }

    synchronized (LogWriter.lock)
    {
      pendingCount++;
      if (pendingCount > maxPendingCount)
      {
        maxPendingCount = pendingCount;
      }
      // A null head means the queue is empty, so the entry becomes both ends. Otherwise it is
      // linked after the current tail.
      if (head == null)
      {
        head = this;
      }
      else
      {
        tail.nextEntry = this;
      }
      tail = this;
      this.nextEntry = null;
    }

  }  /* LogWriter() */


  /**
   * The constructor queues the new entry itself, so there is no need to keep the returned object.
   */
  static void addEntry(int logCode, String message)
  {
    new LogWriter(logCode, message);
  }  /* addEntry() */


  /**
   * Splits the template at its last separator into a directory and a file-name prefix. A template
   * of "logs/App" scans "logs" for names such as "App12345678.log": the prefix, eight characters
   * that parse as an int, then ".log". Age is measured from the file's last-modified time, not
   * from the name. The default of 14 days is 1,209,600,000 ms.
   */
  static void deleteOldLogs()
  {
    File oldFile;
    Date now;
    int daysKept;
    long oldest;
    String logDir;
    String fileName;
    String[] fileNames;
    int index;
    int lastSlash;
    int prefixLength;
    String logName;


    oldest = 0;
    fileNames = null;
    oldFile = null;
    now = null;
    daysKept = Config.getIntValueOrDefault("KeepLogFiles", 14);

    String logPath = Config.getStringValueOrDefault("LogNameTemplate", "HiTrack");

    lastSlash = logPath.lastIndexOf(File.separatorChar);
    // A separator only at index 0 counts as no directory, so the working directory is used and the
    // whole template becomes the prefix.
    if (lastSlash > 0)
    {
      logDir = logPath.substring(0, lastSlash);
      logName = logPath.substring(lastSlash + 1);
    }
    else
    {
      logDir = System.getProperty("user.dir");
      logName = logPath;
    }
    
    if (Config.hasFlag(1))
    {
      LogWriter.addEntry(99409, "Log File Directory Path: " + logDir);
    }
    
    File logDirFile = new File(logDir);

    if (!logDirFile.isDirectory())
    {
      LogWriter.addEntry(99710, "NOT A DIRECTORY: " + logDir);
      return;
    }

    fileNames = logDirFile.list();

    prefixLength = logName.length();

    for (index = 0; index < fileNames.length; index++)
    {
      fileName = fileNames[index];

      oldFile = new File(logDirFile, fileName);
      if (oldFile.isFile())
      {
        if (Config.hasFlag(1))
        {
          LogWriter.addEntry(99411, "Checking File: " + fileName);
        }

        // Name length must be prefix + 8 + 4 for ".log". Together with the prefix, suffix and
        // numeric checks below, this keeps other files in the directory from being deleted.
        if (fileName.length() == prefixLength + 8 + 4)
        {
          if (fileName.startsWith(logName) && fileName.endsWith(".log"))
          {
            try
            {
              Integer.parseInt(fileName.substring(prefixLength, prefixLength + 8));
            }
            catch (NumberFormatException nfe)
            {
              // Not a numeric date stamp:
              continue;
            }

            if (((now = new Date()).getTime() - oldFile.lastModified())
                  > (daysKept * 24L * 3600L * 1000L))
            {
              if (oldFile.delete())
              {
                LogWriter.addEntry(99112, "Delete: " + fileName);
              }
              else
              {
                LogWriter.addEntry(99712, "FAILED TO DELETE: " + fileName);
              }
            }
          }
        }
      }
    }

  }  /* deleteOldLogs() */


  /**
   * Runs when the garbage collector reclaims an entry, and lowers the pending count under the same
   * lock that the constructor uses.
   */
  protected void finalize()
  {
    synchronized (LogWriter.lock)
    {
      pendingCount--;
      if (minPendingCount < 0 || pendingCount < minPendingCount)
      {
        minPendingCount = pendingCount;
      }
    }
  }


  static String serviceDescription(HTTPService service)
  {

    return ("");

  }  /* serviceDescription() */


  static Date getFileOpenTime()
  {

    return (fileOpenTime);

  }  /* getFileOpenTime() */


  private static int calendarOffset(Calendar calendar)
  {

    return (0);

  }  /* calendarOffset() */


  /**
   * Writes a block of lines, each ending in CRLF, between two separator lines. The block gives the
   * start time, current date, version, JVM, OS, each NIC with its address and display name, the
   * transports (agents numbered from 1), and each config item whose flags have 0x2 set and 0x100
   * clear. An interrupted write becomes a MonitorThreadTerminateException. Other I/O errors are
   * ignored and headerWritten stays false, so the next flush tries again.
   */
  private static void writeHeader(RandomAccessFile log)
  {

    int index;
    int debugFlags;
    int dailyCall;
    String dailyCallTime;
    StringBuffer logEntry;
    ReportField field;
    Enumeration items;
    DecimalFormat format;
    String separator;
    String[] nicNames;
    NetworkInterface nicDetails;
    CallHomeAgent agent;
    int agentCount;
    final String newline = "\r\n";


    debugFlags = -1;
    dailyCall = -1;
    dailyCallTime = "(unknown)";

    try
    {
      // Both values are read in one try block, so if DebugFlags fails, DailyCall is not read and
      // the time stays "(unknown)".
      debugFlags = Config.getIntValue("DebugFlags");
      dailyCall = Config.getIntValue("DailyCall");
    }
    catch (ConfigException ce)
    {
    }

    if (dailyCall >= 0)
    {
      format = new DecimalFormat("00");
      // DailyCall is taken as minutes after midnight, so 125 prints as "02:05".
      dailyCallTime = new String(format.format(dailyCall / 60) + ':' + format.format(dailyCall % 60));
    }

    separator = "********************************************************************************\r\n";

    try
    {
      log.writeBytes(separator);
      logEntry = new StringBuffer();
      logEntry.append("Started:        ").append(startTime).append(newline);
      log.writeBytes(logEntry.toString());
      logEntry.setLength(0);
      logEntry.append("Current Date:   ").append(NetUtil.formatDate(new Date(), NetUtil.zoneDate)).
                                                                append(newline);
      log.writeBytes(logEntry.toString());
      logEntry.setLength(0);
      logEntry.append("Version:        ").append(version).append(newline);
      log.writeBytes(logEntry.toString());
      logEntry.setLength(0);
      logEntry.append("Java VM:        ").append(System.getProperty("java.vm.version")).append(newline);
      log.writeBytes(logEntry.toString());
      logEntry.setLength(0);
      logEntry.append("Host OS:        ").append(System.getProperty("os.name")).
                                                                append(' ').
                                                                append(System.getProperty("os.version")).
                                                                append(newline);
      log.writeBytes(logEntry.toString());

      nicNames = NetUtil.getLocalNicNames(false);
      for (index = 0; index < nicNames.length; index++)
      {
        logEntry.setLength(0);
        logEntry.append("NIC [").append(index).append("]         ").
                        append(nicNames[index]).append(" '").
                        append(NetUtil.getNicInetAddress(nicNames[index])).append("' = ");
        nicDetails = NetworkInterface.getByName(nicNames[index]);
        if (nicDetails == null)
        {
          logEntry.append("(null)");
        }
        else
        {
          logEntry.append(nicDetails.getDisplayName());
        }
        logEntry.append(newline);
        log.writeBytes(logEntry.toString());
      }

      agentCount = CallHomeAgent.getAgentCount();
      logEntry.setLength(0);
      logEntry.append("Transports:     ").append(agentCount).append(newline);
      log.writeBytes(logEntry.toString());

      for (index = 1; index <= agentCount; index++)
      {
        agent = CallHomeAgent.getAgent(index);
        if (agent != null)
        {
          log.writeBytes(agent.getLogDetail());
        }
        else
        {
          log.writeBytes("Agent [" + index + "] missing");
        }
        log.writeBytes(newline);
      }

      log.writeBytes("   **********   Following Configuration Items Changed:\r\n");

      items = Config.itemEnumeration();
      field = null;
      while (items.hasMoreElements())
      {
        field = Config.nextItem(items);
        // Skip items without bit 0x2 set and items with bit 0x100 set:
        if (((field.flags & 0x2) == 0) || ((field.flags & 0x100) != 0))
        {
          continue;
        }

        logEntry.setLength(0);
        logEntry.append(field.name).append(": ");
        // Pads the name and colon to 24 columns so that the values line up, for example
        // "DailyCall: " followed by 13 spaces.
        while (logEntry.length() < 24)
        {
          logEntry.append(' ');
        }
        logEntry.append(field.value);

        if (field.name.equals("DailyCall"))
        {
          logEntry.append("  (").append(dailyCallTime).append(')');
        }

        logEntry.append(newline);
        log.writeBytes(logEntry.toString());
      }

      log.writeBytes(separator);

      LogWriter.headerWritten = true;
    }
    catch (InterruptedIOException iioe)
    {
      throw new MonitorThreadTerminateException(true);
    }
    catch (IOException ioe)
    {
    }

  }  /* writeHeader() */



  /////////////////
  //
  // PACKAGE FRIENDLY METHODS:
  //


  static synchronized void flushQueue()
  {
    LogWriter entry;
    LogWriter next;
    StringBuffer thread;
    String timestamp;
    String index;
    String logEntry;
    RandomAccessFile log;
    long fileSize;
    boolean clearStatistics;


    entry = null;
    next = null;
    log = null;
    logEntry = null;
    clearStatistics = false;

    synchronized (LogWriter.lock)
    {
      entry = LogWriter.head;
      LogWriter.head = null;
      LogWriter.tail = null;
    }

    if (LogWriter.logNameTemplate == null)
    {
      fileSize = -1L;
      
      LogWriter.logNameTemplate = Config.getStringValueOrDefault("LogNameTemplate", "NoTemp");
      LogWriter.version = Config.getStringValueOrDefault("Version", "(unknown)");
      LogWriter.startTime = Config.getStringValueOrDefault("StartTime", "(unknown)");
    }

    while (entry != null)
    {
      next = entry.nextEntry;

      timestamp = NetUtil.formatDate(entry.timestamp, NetUtil.compactDate);
      // When the date changes, the open file is closed. The file for the new date is opened lazily
      // below, before the entry is written.
      if (LogWriter.currentDate == null || !LogWriter.currentDate.equals(timestamp))
      {
        try
        {
          if (log != null)
          {
            log.close();
            log = null;
          }
          LogWriter.currentDate = timestamp;
          LogWriter.fileOpenTime = new Date();
        }
        catch (InterruptedIOException iioe)
        {
          throw new MonitorThreadTerminateException(true);
        }
        catch (IOException ioe)
        {
          log = null;
          return;
        }
      }
        
      thread = new StringBuffer(8);
      timestamp = NetUtil.formatDate(entry.timestamp, NetUtil.timeOfDayMillis);
      index = LogWriter.indexFormat.format(entry.code);

      // Default thread names are shortened and then fixed at four characters: "Thread-5" becomes
      // "T'-5", "main" stays "main", and "Worker" becomes "Work".
      if (entry.threadName.startsWith("Thread"))
      {
        thread.append("T'").append(entry.threadName.substring(6));
      }
      else
      {
        thread.append(entry.threadName);
      }
      thread.append("    ");
      thread.setLength(4);

      // Each line has the form "time [thrd] code message" followed by CRLF.
      logEntry = new String(timestamp + " [" + thread + "] " +
                              index + " " + entry.message + "\r\n");

      try
      {
        if (log == null)
        {
          // Opened read-write and positioned at the end so that lines are appended. A file that is
          // empty on opening gets the header first.
          log = new RandomAccessFile(LogWriter.logNameTemplate + LogWriter.currentDate + ".log", "rw");
          fileSize = log.length();
          log.seek(fileSize);
          if (fileSize == 0)
          {
            LogWriter.writeHeader(log);
          }
        }
        // Also writes the header into an existing non-empty file if no header has been written
        // since startup.
        if (!LogWriter.headerWritten)
        {
          LogWriter.writeHeader(log);
        }

        log.writeBytes(logEntry);
      }
      catch (InterruptedIOException iioe)
      {
        throw new MonitorThreadTerminateException(true);
      }
      catch (IOException ioe)
      {
        log = null;
        // Returning here leaves initialized unchanged and skips writing the rest of the detached
        // entries.
        return;
      }

      // Any entry with a code other than 99461 causes the pending high and low counters to be
      // reset after this flush.
      if (entry.code != 99461)
      {
        clearStatistics = true;
      }

      // Clears the entry's links and fields once it is written.
      entry.nextEntry = null;
      entry.threadName = null;
      entry.message = null;
      entry.timestamp = null;

      entry = next;

    }  /* while list not empty */

    entry = null;
    next = null;
    logEntry = null;

    // The file is closed at the end of each flush and reopened on the next one.
    if (log != null)
    {
      try
      {
        log.close();
      }
      catch (IOException ioe)
      {
        // Ignore it.
      }
    }

    if (clearStatistics)
    {
      LogWriter.minPendingCount = -1;
      LogWriter.maxPendingCount = 0;
    }

    LogWriter.initialized = true;

  }  /* flushQueue() */

}
