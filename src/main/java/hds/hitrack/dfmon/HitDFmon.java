package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**!\class HitDFmon

@brief Provides main entry point and high level monitoring.

This is used to start the application. It provides the main application
instance. If no command arguments, this loads the defaults and goes continuous.
*/

public final class HitDFmon
{
   private static final int unusedLimit = 12000;
   /**
    * Offset of the 30-byte destination field in the daily report header; it is set from the header
    * layout when a header is built.
    */
   private static int destOffset = 112;
   static final String reportName = "htdf_cfg";
   static final HitDFmon INSTANCE = new HitDFmon();
   private String productName;
   private Map threads;
   private Calendar dailyReportCalendar;
   private Calendar nowCalendar;
   private int keepLogFiles;
   private boolean running;
   private boolean idleMode;
   private int dailyCallTime;
   private int lastReportDay;
   private int reportEndOffset;
   private String dueBackupName;
   private String lastRestartedThread;
   private Date lastConfigCheck;
   private Date lastRestartTime;
   private long queryDeadline;

   private HitDFmon()
   {
      Runtime.getRuntime().addShutdownHook (new ShutdownHook());
      running = true;
      idleMode = false;
      lastReportDay = 0;
      dailyCallTime = 570;
      keepLogFiles = 14;
      productName = "HiTrack";
      threads = Collections.synchronizedMap (new HashMap());
      lastRestartedThread = null;
      lastRestartTime = new Date(0);
      queryDeadline = new Date().getTime ();
      lastConfigCheck = new Date ();
   }


   /**! \brief Exit the monitor if all devices have been inactive too long
    * If the days since the most recent activity reach the InactiveTimeout
    * limit, wait until the monitor has been running for InactiveSleep
    * seconds, then exit the monitor.
    */
   private void checkInactivity ()
      {
      if (idleMode)
         return;
      long now = new Date().getTime ();
      // Days since the data store was created, the upper limit for how long any device has been
      // inactive.
      int days = (int)((now - DataStore.getCreateTimestamp ().getTime ()) / 86400000);
      LogWriter.addEntry (12499, "DataStore created "+days+" ago");
      for (Device dev = Device.getFirstDevice (); dev != null; dev = dev.getNextDevice ())
         {
         long diff = (now - dev.getDate2 (8)
               .getTime ()) / 86400000;
         LogWriter.addEntry (12499, "Device "+dev+" inactive for "+diff);
         // Keeps the smallest inactivity, so the monitor exits only when every device has been
         // idle at least InactiveTimeout days.
         if (diff < days)
            days = (int) diff;
         }

      LogWriter.addEntry (12499, "Most Recent Activity in "+days+" days");
      if (days < 1)
         return;
      int recycleDays = Config.getIntValueOrDefault ("InactiveTimeout", 30);
      if (recycleDays < 1)
         return;
      if (recycleDays > days)
         return;
      int windSleep = Config.getIntValueOrDefault ("InactiveSleep", 30);
      if (windSleep > 0)
         {
         // queryDeadline is start time plus twice QueryInterval, so this gives the seconds since
         // startup. Example: an interval of 150 and a deadline of start+300 s give now-start.
         long ran = (now - (queryDeadline - Config.getIntValueOrDefault ("QueryInterval", 150)*1000L*2L))
                    / 1000;
         LogWriter.addEntry (12499, "Running for "+ran+" already");
         if (ran < windSleep)
            {
            ran = windSleep - ran;
            LogWriter.addEntry (12110, "Sleeping for "+ran+" seconds before Terminating");
            // Keeps the monitor up for at least InactiveSleep seconds before exiting.
            NetUtil.sleepMillis ((int) ran * 1000);
            }
         }
      HitDFmon.fatal (12909, "INACTIVITY TIMEOUT AFTER " + recycleDays + " DAYS");
      }


   /**! \brief Restart any failed daemon threads
    */
   private void restartFailedThreads ()
      {
      RestartableRunnable rr = null;
      // At most one thread is restarted per call; the main loop calls again every 1.8 s.
      // The map is locked while it is walked, since daemon threads register and deregister.
      synchronized (threads)
      {
      Iterator ii = threads.keySet().iterator ();
      while (ii.hasNext() && running && rr == null)
         {
         String name = (String) ii.next ();
         RestartableRunnable rt = (RestartableRunnable) threads.get(name);
         if (rt.checkForRestart())
            {
            Date now = new Date ();
            // Reference comparison of the key strings: the same map key means the same thread.
            // That thread is not restarted again within 5 minutes.
            if (lastRestartedThread != null
                     && lastRestartedThread == name
                     && (now.getTime () - lastRestartTime.getTime ()) < 300000)
               continue;
            lastRestartedThread = name;
            lastRestartTime = now;
            rr = rt;
            }
         }
      }
      if (rr != null)
         {
         LogWriter.addEntry (12226, "Restarting Failed Thread");
         try
            {
            rr.start ();
            }
         catch (IllegalThreadStateException e)
            {
            LogWriter.addEntry (12527, "Thread Already Started!");
            }
         }
      }


   /**! \brief Write Daily Report if required
    */
   private void checkDailyReport ()
      {
      // No daily report in the first two query intervals after startup.
      if (new Date ().getTime () < queryDeadline)
         return;
      nowCalendar.setTime (new Date ());
      if (nowCalendar.get (Calendar.DAY_OF_YEAR) == lastReportDay)
         return;
      // Minutes since midnight compared with DailyCall; the default 570 means 09:30.
      if (((nowCalendar.get (Calendar.HOUR_OF_DAY) * 60)
            + nowCalendar.get (Calendar.MINUTE)) < dailyCallTime)
         {
         return;
         }

      // Produce the report for this, as past call-time ...
      LogWriter.addEntry (12123, "Starting Daily Report: ("
            + nowCalendar.get (Calendar.HOUR_OF_DAY) + "H:"
            + nowCalendar.get (Calendar.MINUTE) + "M) > " + dailyCallTime);
      runDailyTasks ();
      writeDailyReport ();
      // Recorded only after the report is written, so a failure during writing does not skip the
      // day.
      lastReportDay = nowCalendar.get (Calendar.DAY_OF_YEAR);
      DataStore.setReportDate (nowCalendar.getTime());
      LogWriter.addEntry (12124, "Daily Report Complete");
      }

   private void checkBackupDue ()
      {
      dueBackupName = DataStore.isBackupDue ();
      if (dueBackupName == null)
         return;
      int nobjs = 0;
      for (Device dev = Device.getFirstDevice (); dev != null; dev = dev.getNextDevice ())
         nobjs += 1;
      if (nobjs > 0)
         new DeviceFileManager ().exportCsv (dueBackupName);
      }


   /**! \brief Delete files that begin ipw and end .tmp
    *
    *  Only files older than one day are deleted.
    */
   private void deleteTempFiles ()
      {
      try
         {
         // Age limit of one day in milliseconds; 86400*1000 fits in an int.
         long before = (new Date().getTime () - (86400*1000));
         String dirname = "."+File.separatorChar;
         String[] names = new File(dirname).list ();
         for (int ii = 0; ii < names.length; ii += 1)
            {
            try
               {
               if (names [ii].startsWith("ipw")
                     && names [ii].endsWith(".tmp"))
                  {
                  File tmp = new File (names[ii]);
                  if (tmp.lastModified() < before)
                     LogWriter.addEntry (12125, "Delete File "+names[ii]+" ? "+tmp.delete ());
                  }
               }
             catch (Exception e)
               {
               LogWriter.addEntry (12506, "Unable to Delete '"+names[ii]+"' - "+e);
               }
            }
         }
      catch (Exception e)
         {
         LogWriter.addEntry (12507, "Unable to read home directory - "+e);
         }
      }

   /**! \brief Remove completed/failed threads
   */
   void deregister (RestartableRunnable rt)
      {
      // Keyed by thread name, matching registerDaemonThread; this must be called from the thread
      // that registered.
      if (threads.remove (Thread.currentThread().getName()) == null)
         LogWriter.addEntry (12628, "FAILED TO REMOVE RESTARTABLE THREAD");
      }


   /*!\brief Global fatal error handler

    Logs the error, closes the data store and exits the program.

    \param code - Log entry code.
    \param message - Error message, may be null.
    */
   static void fatal (int code, String message)
      {
      INSTANCE.running = false;
      LogWriter.addEntry (code, message);
      LogWriter.addEntry (917, "ABOVE ERROR IS FATAL");
      LogWriter.flushQueue ();
      DataStore.quickClose ();
      System.err.println ("Fatal Error: See LogFile HiTrack<Date>.log");
      System.exit (1);
      }


   /**! \brief During startup, go into the scan/process cycle
    */
   private void runMonitor ()
      {
      int nobj = 0;
      LogWriter.addEntry (12101, "Configuration Complete");
      LogWriter.flushQueue
            ();
      // The daily-report deadline begins two query intervals after construction, 300 s with the
      // default.
      queryDeadline += Config.getIntValueOrDefault ("QueryInterval", 150) * 1000L * 2L;

      String zoneName = Config.getStringValueOrDefault ("TimeZoneName","");
      if (zoneName.length() > 0)
         {
         // Set before any threads start and before formats are used, so all timestamps use the new
         // zone.
         setTimeZone (zoneName);
         // Reset StartTime so that it is in the new time zone
         try
            {
            Config.getItem ("StartTime").setValue(
                  NetUtil.formatDate (new Date(), NetUtil.slashDateTime));
            }
         catch (CodedException ex)
            {
            LogWriter.addEntry (12529, "Failed to reset StartTime after TimeZone change");
            }
         }

      // Start all threads that will be around for whole run
      startOtherThreads ();
      runDailyTasks();
      initDailyState ();
      LogWriter.addEntry (12108, "IP Version:   8.0.0.2833");

      // 1.8 seconds each loop
      while (running)
         {
         try
            {
            Thread.currentThread ();
            Thread.sleep (1800);
            if (Config.isBeforeStartup (lastConfigCheck))
               {
               lastConfigCheck = new Date ();
               dailyCallTime = Config.getIntValueOrDefault ("DailyCall"
                  , dailyCallTime);
               keepLogFiles = Config.getIntValueOrDefault ("KeepLogFiles"
                  ,keepLogFiles);
               }
            restartFailedThreads ();
            checkBackupDue ();
            checkDailyReport ();
            Session.expireSessions ();
            LogWriter.flushQueue();
            }
         catch (MonitorThreadTerminateException e)
            {
            running = false;
            }
         catch (InterruptedException e)
            {
            LogWriter.addEntry (12703, "INTERRUPTED !");
            running = false;
            }
         }

      LogWriter.addEntry (12204, "PROGRAM TERMINATING");
      LogWriter.flushQueue();
      }



/*!\brief Post-process call-home

 Writes the call-home agent's target into the destination field
 of the report file.
 */
   void modifyReport (ReportFile source, CallHomeAgent agent)
      {
      // Only if the report file was written
      if (!source.verifyFileWritten())
         return;

      // Write to the file, with an output stream for random access
      String fileName = source.getFieldValue (9);
      String dest = agent.getTarget();
      byte[] dtext = new byte[30];
      // The target is padded or cut to 30 bytes to fill the fixed header field at destOffset
      // without moving later bytes.
      NetUtil.copyStringPadded (dest, dtext, 0, dtext.length);
      RandomAccessFile of = null;
      try
         {
         of = new RandomAccessFile (fileName, "rw");
         of.seek (destOffset);
         of.write (dtext);
         of.close();
         of = null;
         }
      catch (IOException e)
         {
         LogWriter.addEntry (12630,
               "FAILED TO WRITE CALL HOME DESTINATION TO " + fileName
                  + ", " + e);
         }
      // Set to null only after a successful close, so a non-null value here means the write failed
      // and the file still needs closing.
      if (of != null)
         {
         try
            {
            of.close ();
            }
         catch (IOException e)
            {
            }
         }
      }


   /**\brief Main Entry to Daemon
    * @param argv May be "?" for help, "import" or "export" to use the extra argument as
    * a comma-delimited filename to read or write as requested, or the optional configuration
    * item from the command line
    */
   public static void main (String[] argv)
   {
      try
      {
         int action = 0;                    // Default to startup and run service
         String versionString = "(unknown)";
         String configName = "HitDFmon.config";

         // Read early to get version to for log file entry
         Config.loadDefaults ();
         versionString = Config.getStringValueOrDefault ("Version",versionString);
         if ((argv.length == 1) && argv [0].equals ("?"))
         {
            System.out.println ("Hi-Track DF Monitor "+versionString);
            System.out.println ("Usage:-");
            System.out.println ("   (configurationFile) {to run monitor}");
            System.out.println ("   [import | export] Comma-Delimited-File (configurationFile)");
            System.out.println ("   idle (configurationFile)");
            System.out.println ("   secureid");
            System.out.println
                  ("where (configurationFile) is optional, and defaults to '"+configName+"'");
            System.out
                  .println ("import and export are keywords to allow the device database to be imported or");
            System.out
                  .println
                  ("exported to/from a Comma-Delimited file - which must always be specified");
            System.out.println ("after the import/export keyword");
            System.exit (0);
         }

         // Open logfile
         LogWriter.addEntry (12314, "Hi-Track Monitor "+
             versionString+" STARTING");

         if (argv.length == 0)
         {
            action = 1;
         }
         else if (argv [0].equalsIgnoreCase ("import"))
         {
            // Use comma-delimited File to reload stored data
            action = 2;
         }
         else if (argv [0].equalsIgnoreCase ("export"))
         {
            // Save devices to a comma-delimited file
            action = 3;
         }
         else if (argv [0].equalsIgnoreCase ("idle"))
            {
            // Run without starting the poll controllers
            action = 1;
            INSTANCE.idleMode = true;
            if (argv.length > 1)
               configName = argv [1];
            }
         else if (argv [0].equalsIgnoreCase ("secureid"))
            {
            action = 1;
            SecurityUser.setDebug (true);
            Config.loadConfigFile (configName);
            if (Config.getStringValueOrDefault("FeatureSet","").indexOf("secureid") >= 0)
               SnmpV3Security.setDebug (true);
            }
         // Hidden options for debugging
         else if (argv [0].equalsIgnoreCase ("showstorage"))
            {
            // Update storage on all devices ....
            action = 4;
            }
         else if (argv.length == 1)
         {
            // There is an 'additional argument', rather than a keyword
            action = 1;
            configName = argv [0];
         }

         // If we're importing or exporting, require a File too
         if (action == 2 || action == 3)
         {
            switch (argv.length)
            {
               case 1 :
                  // fatal exits the process, so the fall-through into case 2 is never reached.
                  fatal (919, "COMMA-DELIMITED-FILE MUST BE SPECIFIED");
               case 2 :
                  break;
               default:
                  // A third argument is the configuration file name; the second stays the CSV file
                  // name.
                  configName = argv [2];
                  break;
            }
         }

         // Load configuration file and storage
         Config.loadConfigFile (configName);
         Config.ensureConfigFile();
         // True only for import, which reloads the stored data from the file.
         DataStore.initialise(action == 2);
         SecurityStore.load();

         // Perform sub-function requested from command line
         switch (action)
         {
            case 2 :
               // Import devices from file
               DeviceFileManager csvfile = new DeviceFileManager ();
               csvfile.loadDevicesFromFile (argv [1]);
               break;
            case 3 :
               // Spill devices to file
               DeviceFileManager csvfile2 = new DeviceFileManager ();
               csvfile2.exportCsv (argv [1]);
               break;
            case 1 :
               // Main Function !
               INSTANCE.runMonitor ();
               break;
            case 4 :
               // Refresh storage ....
               INSTANCE.refreshDevices ();
               break;
         }
      }
      catch (RuntimeException e)
      {
         // Should never get here - only for NullPointerExceptions and the like !
         new StackTraceRecorder (e);
      }
      LogWriter.flushQueue ();
      System.exit (0);
   }


   /**\brief Purge files for each daily-operation
    */
   private void runDailyTasks ()
      {
      deleteTempFiles ();
      LogWriter.deleteOldLogs ();
      ReportFile.deleteUndelivered ();
      CallHomeAgent.deleteLogEntries ();
      CallHomeRecord.purgeObsoleteDirectories ();
      checkInactivity ();
      }


   void registerDaemonThread (RestartableRunnable rt)
      {
      threads.put (Thread.currentThread().getName(), rt);
      }


   /**\brief Build the 154 byte header of the daily report
    *
    * @return Header bytes for storage structure
    */
   private byte[] buildReportHeader ()
      {
      byte[] vs = new byte[154];
      final String notSet = "unknown";
      String IpAddress = notSet;
      String nvramText = "NOT_SET";
      String[] sdns = NetUtil.getLocalNicNames (false);
      if (sdns.length > 0)
         IpAddress = NetUtil.getNicInetAddress (sdns[0]).getHostAddress();
      String hideIp = Config.getStringValueOrDefault ("HideIPaddresses", "no").toLowerCase ();
      if (hideIp.equals("yes"))
         IpAddress = Config.getStringValueOrDefault ("HiddenIPText", "(hidden)");
      String x = Config
            .getStringValueOrDefault ("version", notSet);
      String startTime = Config.getStringValueOrDefault ("startTime"
            , notSet);
      String siteId = Config.getStringValueOrDefault ("SiteId", nvramText);
      int notTyp = 68;             // 'D'
      String notifyCommError = Config.getStringValueOrDefault ("NotifyCommError"
         , "no");
      if (notifyCommError.equalsIgnoreCase ("yes"))
      {
         notTyp = 69;           // 'E'
      }
      else if (notifyCommError.equalsIgnoreCase ("local"))
      {
         notTyp = 76;           // 'L'
      }

      // Convert the start time to YYMMDDhhmmss form
      StringBuffer sb = new StringBuffer ();
      // Expects startTime in a fixed layout with the year at index 0, as in "2024-01-31 12:34:56";
      // a shorter value such as "unknown" throws StringIndexOutOfBoundsException.
      sb.append (startTime.substring (2, 4));   // YY
      sb.append (startTime.substring (5, 7));   // MM
      sb.append (startTime.substring (8, 10));  // DD
      sb.append (startTime.substring (11, 13)); // HH
      sb.append (startTime.substring (14, 16)); // MM
      sb.append (startTime.substring (17, 19)); // SS
      startTime = sb.toString ();
      // Fields not fully written stay as spaces, the fixed header padding.
      Arrays.fill (vs, (byte) 32);

      // Set SITE ID and time/flag
      int off = NetUtil.copyStringPadded (siteId, vs, 0, 7);
      off = NetUtil.copyStringPadded (NetUtil.formatDate (new Date(), NetUtil.shortStamp), vs, off, 12);
      // Offset of the 'F' flag byte (7+12 = 19), stored as the report's transfer offset.
      reportEndOffset = off;
      vs [off++] = 'F';

      // Version, IP address and start time
      off = NetUtil.copyStringPadded (x, vs, off, 5);
      off = NetUtil.copyStringPadded (IpAddress, vs, off, 15);
      off = NetUtil.copyStringPadded (startTime, vs, off, 12);

      // Java version & OS name and version
      off = copySystemProperty ("java.vm.version", vs, off, 20);
      off = copySystemProperty ("os.name", vs, off, 20);
      off = copySystemProperty ("os.version", vs, off, 20);
      // Recorded for modifyReport: 19+1+5+15+12+60 = 112, the same as the initial value.
      destOffset = off;
      off = NetUtil.copyStringPadded ("destination", vs, off, 30);
      vs [off++] = (byte) notTyp;    // Notify mode
      // Bytes 143 to 151 stay as spaces; the header always ends with CRLF at 152 and 153.
      off  = 152;
      vs [off++] = '\r';
      vs [off++] = '\n';
      return vs;
      }


   /**\brief Copy one system property into the header block
     */
   private int copySystemProperty (String name, byte[] vs, int offset
            ,int len)
      {
      return NetUtil.copyStringPadded (System.getProperty (name), vs
            , offset, len);
      }


   /**\brief Refresh storage for all devices ....
    */
   private void refreshDevices ()
      {
      for (Device dev = Device.getFirstDevice(); dev != null; dev = dev.getNextDevice())
         dev.showStorage2 ();
      }


   /**\brief Initialise the state of the DailyReport processing
    */
   private void initDailyState ()
      {
      dailyCallTime = Config.getIntValueOrDefault ("DailyCall", dailyCallTime);
      keepLogFiles = Config.getIntValueOrDefault ("KeepLogFiles", keepLogFiles);
      lastConfigCheck = new Date ();

      // Get last report day from dataStore
      dailyReportCalendar = Calendar.getInstance ();
      dailyReportCalendar.setTime (DataStore.getDailyReportTimestamp());
      lastReportDay = dailyReportCalendar.get (Calendar.DAY_OF_YEAR);
      nowCalendar = Calendar.getInstance();
      nowCalendar.setTime (new Date ());
      LogWriter.addEntry (12105, "Last Daily Report on "+lastReportDay
            +", now "+nowCalendar.get (Calendar.DAY_OF_YEAR)+", Report at "+dailyCallTime);
      }


    /**\brief Set new time zone
     */
   void setTimeZone (String newValue)
      {
         TimeZone.setDefault(TimeZone.getTimeZone(newValue));
         NetUtil.initFormats (); // re-initialise formatters for the new zone
         LogWriter.addEntry (12131, "Set TimeZone: " + newValue);
      }



   /**\brief Start other daemon threads
    * In idle mode the poll controllers are not started.
    */
   private void startOtherThreads ()
      {
      LogWriter.addEntry (122, "Starting other threads");
      HTTPService.initialise ();
      CallHomeAgent.initialise();
      if (!idleMode)
         PollControl.createControllers();
      }


   /**\brief Create daily report
    * Purpose is to get status on ALL units, even if no exception !
    *
    * Holds the CallHomeAgents long enough to get this into one report
    */
   void writeDailyReport ()
      {
      Device devb;
      if (CallHomeAgent.getAgentCount () < 1)
         return;
      // No report without a SiteId
      if (Config.getStringValueOrDefault ("SiteId", "NOT_SET")
            .equals ("NOT_SET"))
         {
         LogWriter.addEntry (12232, "Daily Report not generated: No SiteId defined");
         return;
         }

      // Hold off other transfers now
      CallHomeAgent.startHold();
      try
         {
         int reportCount = 0;
         for (devb = Device.getFirstDevice(); devb != null; devb = devb.getNextDevice())
            {
            try
               {
               // Devices whose low status nibble is 3 are left out of the daily report.
               if ((devb.getStatusBits() & 0xf) == 3)
                  {
                  LogWriter.addEntry (12116, "Device: "
                       + devb.getField (-2)
                       + " [" + devb.getReferenceNumber()
                       + "] Not Reported");
                  }
               else
                  {
                  LogWriter.addEntry (12102, "Producing Daily Report for: "
                        + devb.getField (-2));
                  devb.produceReport ('P');
                  reportCount += 1;
                  }
               }
            catch (Exception e)
               {
               String name = e.getClass ().getName ();
               if ("java.io.InterruptedIOException".equals (name)
                        || "java.lang.InterruptedException".equals (name))
                  throw new MonitorThreadTerminateException (true);
               LogWriter.addEntry (12612,
                     "DEVICE REPORT FAILED " + e);
               }
            }
         // All done if not generating
         if (reportCount > 0
               || "yes".equalsIgnoreCase (Config.getStringValueOrDefault ("InactiveTransport","no")))
            {
            ReportFile source = new ReportFile (null, reportName, 'P');
            source.appendBytes (buildReportHeader());
            source.setTransferOffset (reportEndOffset);
            source.closeReport (true);
            }
         }
      catch (Exception e)
         {
         String name = e.getClass().getName();
         if ("java.io.InterruptedIOException".equals (name)
                 || "java.lang.InterruptedException".equals (name))
            throw new MonitorThreadTerminateException (true);
         LogWriter.addEntry (12613,
            "FAILED TO CREATE DAILY REPORT - " + e);
         }

      // Not run when a termination exception is thrown above, so the hold stays in place while the
      // program ends.
      CallHomeAgent.stopHold();
      }
   }
