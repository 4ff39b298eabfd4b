package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/*!\class DevicePoll
   \brief Thread which does actual device polling

 This thread takes its commands from the controller and polls
 the devices it is given.
*/
class DevicePoll implements RestartableRunnable
   {
   /**
    * Cleared by action code 5, an InterruptedException or a RuntimeException in run(); once false
    * the thread ends and checkForRestart never asks for a restart.
    */
   private boolean running;                //!< Set false to stop polling
   private static final int maxIdleTime = 90000;
   /**
    * Zero means the watchdog is off; while it stays zero the one hour check in checkForRestart
    * never fires.
    */
   long watchDog;
   protected int scanTime;                 //!< Seconds per check - from queue
   protected static final String noReportText = "(NoReport)";
   private static final long pollTimeout = 900000;
   protected static String notifyCommError = "No";
   /**
    * Comms-reporting mode used when a device's own bits 0x30000000 are zero; 268435456
    * (0x10000000) means no comms-failure report is sent.
    */
   protected static int globalReportComms = 268435456;
   protected static Date configRead = new Date(0);

   private LinkedList commands;        // Commands from controller about our list
   protected Device device;
   protected Thread threadId;          //!< Thread running this poller
   protected String threadName;
   protected int index;                //!< Index of this poller
   protected PollControl controller;   //!< global thread list manager

   DevicePoll (int index)
   {
      this.index = index;
      running = true;
      scanTime = 150;              // just until commands set
      watchDog = 0;
      commands = new LinkedList ();
   }

/**
 * Returns true only when the poller should be running but its thread has died. Before that it
 * interrupts a thread whose watchdog is more than an hour old and resets the watchdog, so one
 * interrupt is sent per hour at most.
 */
public boolean checkForRestart()
   {
   if (!running)
      return false;
   if (watchDog != 0)
      {
      long now = new Date().getTime();
      if ((now - watchDog) > 3600000) // 1 hour
         {
         watchDog = new Date().getTime();
         LogWriter.addEntry (90627, "WATCHDOG TIMER");
         threadId.interrupt();
         }
      }
   // A live thread is never restarted, even one that was just interrupted by the watchdog.
   if (threadId.isAlive())
      return false;
   return true;
   }

   int getIndex ()
      {
      return index;
      }

   protected void pollOverview (Device device)
      {
      }



/*!\brief Queue a command for this poll thread

   This is called by the controller, and runs in the controller's
   thread.
*/
   void queueCommand (Device device, int code)
      {
      // Lock shared with run(), which waits on this same list.
      synchronized (commands)
         {
         commands.addLast (new PollState (device, code));
         // Only the move from empty to one entry needs a wakeup; with more entries queued, run()
         // has not yet emptied the list and takes them without waiting.
         if (commands.size () < 2)
            commands.notify ();
         }
      }

/*!\brief Re-read the notify configuration

On the first call, or if it has changed, compute global notify flags
*/
static void readConfig ()
   {
   // Reloads only when the configuration changed since configRead, so this can be called on every
   // report. The first call always loads, because configRead starts at time zero.
   if (Config.isBeforeStartup (configRead))
      {
      configRead = new Date();
      notifyCommError = Config.getStringValueOrDefault ("NotifyCommError", notifyCommError);
      // Values: "local" gives 0x20000000, "yes" gives 0x30000000, and anything else gives
      // 0x10000000, which is the no-report mode checked in reportFailure.
      if (notifyCommError.equalsIgnoreCase ("local"))
         globalReportComms = 536870912;
      else if (notifyCommError.equalsIgnoreCase ("yes"))
         globalReportComms = 805306368;
      else
         globalReportComms = 268435456;
      }
   }


/**\brief Called if a device report is required

This updates the device status fields and, depending upon 'pollType',
produces an incident report.

@param pollType indicates the type of change
@param text Description of the condition. Null is treated as empty.
@param trigger contains the reason for the report. Null is treated as empty.

@return return TRUE if report send was attempted and succeeded
*/
   protected boolean reportFailure (int pollType, String text, String trigger)
      {
      LocalAddressEntry address = device.getAddress (0);
      LocalAddressEntry address2 = device.getAddress (-1);
      // Per-device comms mode, in the same encoding as globalReportComms; zero means use the
      // global value.
      int monitorComms = device.getStatusBits() & 0x30000000;
      int devType = device.getStatusBits() & 0xf000;
      int severity = 0;
      boolean send = true;
      LogWriter.addEntry (90100,
            "Report ("+pollType+") - text:"+text+";  trigger:"+trigger);
      if (text == null)
         text = "";
      if (trigger == null)
         trigger = "";

      // Set field 5 before we perhaps set the Okay text into field 4 ...
      if (pollType != 1)
         device.setField (5, trigger);

      // For type 2, don't update status fields here
      if (pollType != 2)
         {
         // Status is written here for every type except 2; type 2 sets status later, depending on
         // the device type and the second address.
         device.updateStatus (15, pollType);
         device.setField (4, text);
         // Clears flag 0x100, which later marks that a comms failure was already reported. Any
         // non-failure result therefore allows the next failure to be reported again.
         address.setStatusBits (256, 0);
         }

      switch (pollType)
         {
         case 1 :

            // An 'Okay' result updates the display text
            if (devType == 4096
                   && address2 != null
                   && (address2.getStatus() & 0xf0) != 32
                   && "Okay".equalsIgnoreCase (text))
               device.setField(4, "Single Port");
            return false;

         case 4 :
         case 6 :
            // Type 6 is stored and reported as type 4.
            pollType = 4;
            device.updateStatus (15, pollType);
            break;

         // If comms fails ...
         case 2 :

            // Not if CommsFailureDelay Secs since last success
            long now = new Date().getTime();
            // Example: with commsFailureDelay 300 and a last success 120 s ago, 120000 < 300000
            // ms. Status is still updated, but "(NoReport)" is added to the text and nothing is
            // sent.
            if ((now - device.getDate2 (8).getTime ())
                        < (PollControl.commsFailureDelay * 1000L))
               {
               LogWriter.addEntry (90100,
                  "Report cancelled as last-successful("
                  + (new Date().getTime()
                    - device.getDate2 (8).getTime ())/1000
                  + ") < CommsFailureDelay ("
                  + PollControl.commsFailureDelay + ')');
               text = text + noReportText;
               send = false;
               }

            if (devType == 4096)
               {
               // Replaces the low nibble of the address flags (0xf0 mask) with 16 to mark this
               // port as failed.
               address.setStatusBits (240, 16);
               // When the second port is usable (flag 0x20 set), device status stays as it is, so
               // a single failed port does not show the whole device as failed.
               if (address2 == null
                     || (address2.getStatus() & 0x20) == 0)
                  {
                  device.updateStatus (15, pollType);
                  device.setField (4, text);
                  device.setField (5, trigger);
                  }
               }

            else
               {
               device.updateStatus (15, pollType);
               device.setField (4, text);
               device.setField (5, trigger);
               }
            if (!send)
               return false;

            readConfig();
            if (monitorComms == 0)
               monitorComms = globalReportComms;
              // No-report mode: the status is updated but no incident is raised.
              if (monitorComms == 268435456)
                 return false;
              else if (
                     (address.getStatus () & 0x100)
                               != 0)
                 return false;
              // Sets 0x100 so later failures send nothing until a successful poll clears it.
              address.setStatusBits (0, 256);
            break;

         // Trap errors here
         default :
            return false;
         }

      // Build incident report
      List reportList = device.getReportList ();
      // A limiter is built for each report and added to the device's report list, so throttling
      // counts past reports, including ones whose send then fails.
      CallHomeLimiter limiter = new CallHomeLimiter (
            pollType != 2);
      if (!limiter.isWithinLimit (reportList))
         {
         LogWriter.addEntry (90118, "Call Home Throttled ! "+device.getField (-2));
         return false;
         }
      reportList.add (limiter);
      try
         {
         // Type 2 with local-mode builds no incident report
         if ((pollType != 2)
                  || (monitorComms != 536870912))
            {
            device.produceReport ('I');
            LogWriter.addEntry (90117, "Incident Report for " + device.toString());
            device.setDate2 (11);
            }

         new CleanupTask (device).send ();
         return true;
         }
      catch (Exception e)
         {
         String name = e.getClass().getName();
         // Interrupts are matched by class name and turned into thread termination; any other
         // failure is only logged.
         if ("java.io.InterruptedIOException".equals(name)
                  || "java.lang.InterruptedException".equals (name))
            throw new MonitorThreadTerminateException (true);
         LogWriter.addEntry (90619,
            "FAILED TO WRITE REPORT FILE - " + e);
         return false;
         }
      }

   public void run ()
      {
      HitDFmon.INSTANCE.registerDaemonThread (this);
      LogWriter.addEntry (90118, "DevicePoll Thread Starting");
      // The loop also ends when the thread is interrupted, for example by the watchdog.
      while (running && !threadId.isInterrupted())
         {
         PollState state;
         try
            {
            // Wait for a command, or time out as idle
            state = null;
            synchronized (commands)
               {
               // Idle wait is three scan periods; with the default scanTime of 150 that is 450 s.
               if (commands.size () == 0)
                  commands.wait (scanTime * 3 * 1000);
               if (commands.size () > 0)
                  state = (PollState) commands.removeFirst ();
               }
            // An empty queue after the wait, whether a timeout or a spurious wakeup, is reported
            // as idle.
            if (state == null)
               {
               LogWriter.addEntry (90119, "Notify Idle");
               controller.enqueue (this, null, 2);
               continue;
               }

            // Do as requested ....
            LogWriter.addEntry (90120, state.toString ());
            switch (state.state)
               {
               case 3 :
                  long started = new Date()
                           .getTime();
                  // Tracing is switched on per device and always switched off again after the
                  // poll, including when the poll throws.
                  if (state.device.updateTrace())
                     Config.setThreadTracing(true);
                  device = state.device;
                  try
                     {
                     pollOverview (state.device);
                     }
                  catch (Exception e)
                     {
                     LogWriter.addEntry (90623,
                           "EXCEPTION POLLING "
                           + device
                           + " - " + e);
                     device.notifyNotMonitored ("Logic Error",
                           "A program error occurred while "
                           + "polling this device. See the "
                           + "current Log File for more details.");
                     }
                  Config.setThreadTracing(false);
                  state.device.store.recordPollTime(
                        new Date().getTime()
                        - started);
                  // Code 1 tells the controller this poll is done, so it can queue the next
                  // device.
                  controller.enqueue (this, state.device, 1);
                  break;
               case 5 :
                  running = false;
                  break;
               default :
                  LogWriter.addEntry (90621,
                        "INVALID ACTION CODE: "
                        + state.state);
                  break;
               }
            }
         catch (InterruptedException e)
            {
            LogWriter.addEntry (90222, "Interrupted !");
            running = false;
            }
         catch (RuntimeException e)
            {
            LogWriter.addEntry (90624,
               "THREAD FAILURE: DevicePoll: " + e);
            running = false;
            new StackTraceRecorder (e);
            }
         }

   // Tell scheduler thread has finished
   controller.enqueue (this, null, 4);
   // Must run on this thread: deregister looks the entry up by the current thread's name.
   HitDFmon.INSTANCE.deregister (this);
   LogWriter.addEntry (90126, "DevicePoll Thread Ending");
   }

   public boolean start ()
      {
      try
         {
         // A new Thread object is made on each start, so a restart after the old thread has died
         // is allowed.
         threadId = new Thread (this, threadName);
         threadId.setDaemon (true);
         threadId.start ();
         LogWriter.addEntry (90129, "Created DevicePoll Thread ["
             + threadName + ']');
         return true;
         }
      catch (IllegalThreadStateException e)
         {
         LogWriter.addEntry (90630,
            "FAILED TO START DevicePoll SERVICE THREAD " + e);
         return false;
         }
      }
   }
