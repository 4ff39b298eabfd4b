package hds.hitrack.dfmon;

/**\class MonitorThreadTerminateException

   \brief Special type for releasing threads as early as possible.
 * Handle thread INTERRUPTS etc by throwing this during call-home
 * and before sleeping etc, and catching in main HitDFmon.
*/
final class MonitorThreadTerminateException
      extends RuntimeException
   {
   MonitorThreadTerminateException (boolean setInterrupt)
      {
      super ("Thread Termination requested");
      LogWriter.addEntry (90100, "Creating MonitorThread Terminator");
      // The interrupt flag is restored so loops that test isInterrupted also stop.
      if (setInterrupt)
         Thread.currentThread().interrupt ();
      }
   }
