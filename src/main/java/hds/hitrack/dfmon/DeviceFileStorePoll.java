/*
 * A polling thread that serves CallHomeRecord devices under the web poll controller. The
 * constructor reloads the shared static settings, names the thread from its number, and starts
 * only if the FileStore path exists as a directory or can be created. Otherwise it logs a message
 * and never starts. pollOverview skips devices whose low four status bits are 0 or 3 and calls
 * poll on the rest.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.DecimalFormat;

// device poll thread; only starts when the FileStore directory is usable
final class DeviceFileStorePoll extends DevicePoll
{

    // configuration 
    private final static int pollPort = 54000;

    /**
     * Formats the thread number with at least two digits, so 7 becomes "SW07".
     */
    private final static DecimalFormat threadNameFormat = new DecimalFormat("SW00");
    private static java.util.Date configReadTime = new java.util.Date(0);

      static String notifyCommError = ("no");
      static String fileStoreDir = ("FileStore");
      static int softMonDays = 0;

    private CallHomeRecord device;


   DeviceFileStorePoll(int random)
   { super(random);
     // Resetting configReadTime to the epoch hands readConfig the oldest possible time for its
     // startup check.
     configReadTime = new java.util.Date(0);
     readConfig();
     threadName = threadNameFormat.format(random);  // set thread name
 
     controller = PollControl.webControl;          // set polling controller
     
     String startMessage=null;
     File dirEnt = new File(fileStoreDir);

     // mkdir creates only the last path element, so a missing parent also prevents the thread from
     // starting.
     if (!dirEnt.exists()) {
       // try creating it
       if (!dirEnt.mkdir())
          startMessage = (" *** CANNOT START [" +threadName +
     					     "] FileStore Directory Invalid: " + fileStoreDir);
     }
     else {
       if (!dirEnt.isDirectory())
           startMessage = (" *** CANNOT START [" +threadName + 
             			   "} FileStore NOT a Directory! " + fileStoreDir);
     }

     //See if  failure occurred and dont start
     if (startMessage == null) {
         start();
     }
     else
        LogWriter.addEntry(54600, startMessage); 

   }

   public  void pollOverview (Device theDev) {

     device = (CallHomeRecord) theDev;
     if ((device.getStatusBits() & 0xF) ==0 ||  (device.getStatusBits() & 0xF) == 3 ) {
       LogWriter.addEntry(54100,( "Device No Longer Active"));
       return;
     }


     device.poll();

   }

 
  static void readConfig () {

   if (Config.isBeforeStartup(configReadTime)) {
	synchronized (configReadTime) {
	 LogWriter.addEntry(54145,( "Reading Configuration"));
	 configReadTime = new java.util.Date();

	 notifyCommError = Config.getStringValueOrDefault("NotifyCommError", notifyCommError);
	 fileStoreDir = Config.getStringValueOrDefault("FileStore",fileStoreDir);
	 // When the key is absent this falls back to 1, not to the value already held.
	 softMonDays = Config.getIntValueOrDefault("SoftMonDays",1);
	 
	}
  }

} 
}
