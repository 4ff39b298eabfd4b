/*
 * Monitors one two-controller NAS device. Each poll downloads hardware-status and event XML files
 * for each controller over HTTPS into a per-device directory, turns faulty components and error or
 * warning events into error strings, and calls home with an incident report when errors appear
 * that the previous poll did not have. Downloaded events are merged into a local event history
 * file, which is trimmed by age and marked as reported after each report. New errors can start a
 * log-archive fetch on a daemon worker thread (run), which requests the archive, retries the
 * download until it arrives or times out, and wraps it in a report. State is shared through
 * parallel per-file arrays indexed by the FILESELECT constants and per-controller log-fetch arrays
 * indexed 0 and 1, all built by setupFields, which must run before any poll or file read.
 */
package hds.hitrack.dfmon;

import elvovo.Https;
import elvovo.ElvoVoException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Persistent device record whose fields are stored through DataStore; it is also the Runnable that
 * its own log-fetch worker thread executes.
 */
final class DeviceSW_HiC2nas extends CallHomeRecord implements RestartableRunnable {

	// ******* SETTABLE (STATIC) PARAMETERS *******************************************************************************
	private static final int sampleRate = 48000 ;

	/**
	 * Joined with the file-store directory and the serial held in field 2 to form this device's
	 * local directory (see getLocalDirectoryName).
	 */
	private static String logDirName  = "c2nas" ;				// Sub-directory name under the file store
	/**
	 * Thread names are this prefix plus one letter, shared by every instance; start() advances the
	 * letter and wraps it from 'Z' back to 'A'.
	 */
	private static String threadNamePrefix = "C2L" ;
	private static char threadNameSuffix = 'A' ;
	/**
	 * XML tag names for the nine columns of an event row. setupFields fills them once for all
	 * instances. Columns 7 and 8 are filled locally by appendEvents (monitor date and the Yes/No
	 * "not yet reported" mark); the rest come from the device's event files.
	 */
	private static String[] eventFieldNames ;

	// ******* Data Fields ************************************************************************************************

	private static final int
		FLAG_SUCCESS     = 0x01 ,					// 'SUCCESS' indicator - last request successful
		FLAG_FAILED      = 0x02 ,					// 'FAILED' indicator - last request failed
		FLAG_REQUESTED   = 0x04 ,					// 'REQUESTED' indicator - fetch enabled for this file
		FLAG_INVALID     = 0x08 ,					// 'INVALID' indicator - this file read but in error
		FLAG_FAILED_STATUS = 0x10 ,					// 'Event file; read on success'
		FLAG_HARDWARE    = 0x20 , 					// 'Hardware info file; read on success'
		FLAG_LOGZIP      = 0x40 ;					// 'Log zip file'
	
	/**
	 * Indexes into the seven-entry per-file arrays built by setupFields. EHIST has no remote path
	 * and is never downloaded; it is only read and rewritten locally.
	 */
	static final int
		FILESELECT_HW_0 = 0 ,
		FILESELECT_HW_1 = 1 ,
		FILESELECT_EV_0 = 2 ,
		FILESELECT_EV_1 = 3 ,
		FILESELECT_EHIST = 4 ,
		FILESELECT_LOGZIP_0 = 5 ,
		FILESELECT_LOGZIP_1 = 6 ;

	/**
	 * Negative pseudo field ids. getField answers these from the log-fetch arrays instead of the
	 * stored record fields.
	 */
	static final int
		LOGFETCH_STATUS0 = -5 ,
		LOGFETCH_STATUS1 = -4 ,
		LOGFETCH_DATE0 = -7 ,
		LOGFETCH_DATE1 = -6 ;

	/**
	 * Per-controller log-fetch state. startLogFetch moves it to PENDING; run moves it to ACTIVE
	 * once the device accepts the getlog request, then to COMPLETE or FAILED. The label is what
	 * getField returns for display.
	 */
	private enum LogFetchStatus {
		NEVER("never") , PENDING("pending") , ACTIVE("active") , COMPLETE("complete") , FAILED("failed") ;

		private final String label ;

		LogFetchStatus(String label) {
			this.label = label ;
		}

		public String toString() {
			return label ;
		}
	}

	// ******* Instance Variables *****************************************************************************************

	private Https https ;						// The Https client object
	private HttpsEventLogger httpsListener ;
	/**
	 * Filled during each poll by readHWfile and readEventFile. At the start of the next poll, poll
	 * moves it to knownErrors, so compare treats as new only errors absent from the previous poll.
	 */
	private Collection currentErrors ;			// Current Errors (in first meaningful attempt)
	private Collection knownErrors ;			// A List of 'known and reported' error Strings
	/**
	 * Monitor date (column 7) of the oldest event kept in the history file. Date(0) means unknown
	 * and makes trimOldEvents do nothing.
	 */
	private Date latestEventDate ;				// Date of the oldest held Event, used for log trimming

	/**
	 * Stays null until the first log fetch starts the thread. checkForRestart reports true once a
	 * started thread has died.
	 */
	private Thread workerThread ;				// Worker thread for log zip fetching
	private String threadName ;

	/**
	 * remotePaths, localPaths, fileFlags and controllerIds are parallel arrays of length 7 indexed
	 * by the FILESELECT constants; fileFlags combines the FLAG_ bits.
	 */
	private String[] remotePaths ;
	private String[] localPaths ;				// Local path names
	private int[] fileFlags ;
	private int[] controllerIds ;
	/**
	 * Indexed by hardware file id (0 or 1), which matches the controller number.
	 * renameDirectoryBySerial reads it to choose the directory name.
	 */
	private String[] serialNumbers ;
	
	/**
	 * Indexed by controller number. logFetchTimes holds the request time, which run measures
	 * against logTimeoutSeconds.
	 */
	private LogFetchStatus[] logFetchStates ;	// Indicates whether the Zip file is being collected
	private Date[] logFetchTimes ;				// Indicates when collection started

	// **** Other static Data **********************************************************************************

	private static boolean settingsLoaded = false ;

	/**
	 * Defaults that setupFields overrides once from Config. logZipMode is checked in run for
	 * "always", "primary", "any" and "never".
	 */
	private static int logTimeoutSeconds = 600 ;
	private static int retryMinutes = 30 ;
	private static int keepEventDays = 30 ;
	private static String logZipMode = "any" ;
	
	private static final boolean verboseLogging = false;

	// ************************ CONSTRUCTORS ******************************************************************************

	// **** Constructor for a new Device ***************************************************************************
	DeviceSW_HiC2nas (String siteName, String siteLocation, String serialNr, String localAddress, String mgmtAddress) {
		// Creates a new device record, gives it a storage slot, writes it once, then builds the
		// runtime state.
		super('\u0132') ;
		initFields(15) ;
		// Blank or null addresses become "NOT_SET" entries, so both address records always exist
		// for the getAddress calls used later.
		reportRecord = makeField(localAddress) ;
		contactRecord = makeField(mgmtAddress) ;
		
		// Holding the DataStore lock keeps slot allocation, field setup and the first write
		// together against other code that also locks it.
		synchronized (DataStore.lock) {
			address = DataStore.findSpace(flags) ;
			fields[0].setValue(siteName) ;
			fields[1].setValue(siteLocation) ;
			fields[3].setValue(serialNr) ;
			fields[4].setValue("New Entry") ;
			// Temporary serial "TMP" plus the record address. Field 2 names the local directory,
			// and renameDirectoryBySerial replaces it once a controller reports a usable serial.
			// Fields 12 and 13 hold the storage addresses of the two address records.
			fields[2].setValue("TMP" + getAddress()) ;
			((LongField) fields[12]).setValue(reportRecord.getAddress()) ;
			((LongField) fields[13]).setValue(contactRecord.getAddress()) ;
			((IntField) fields[6]).setValue(12325) ;
			DataStore.writeRecord(this);
		}
		// Must follow the serial assignment, because setupFields builds the local file paths from
		// field 2.
		setupFields() ;									// Fill in the required fields

	}

	// **** Constructor to read from the data file **************************************************************************

	DeviceSW_HiC2nas(RandomAccessFile in) throws IOException {
		// Rebuilds a record from the data file. It reads the fields, repairs an empty serial, and
		// re-parses the files already on disk.
		super('\u0132');
		initFields(15);
		// Fields are read in array order from the file's current position, so this order must
		// match the order in which they were written.
		for (int i = 0; i < fields.length; i++) {
			fields[i].read(in);
		}
		// An empty serial would leave the directory path without its last component, so a
		// temporary one is created as in the other constructor.
		if (fields[2].toString().length() < 1) {
			fields[2].setValue("TMP" + getAddress());
			LogWriter.addEntry( 48101 , "Creating Temporary Serial Nr: " + fields[2]);
		}
		try {
			setupFields();
			// Re-parsing the stored hardware files restores serialNumbers and fills currentErrors.
			// The first poll then moves those errors to knownErrors, so faults present before a
			// restart are not reported again as new.
			for (int i = 0 ; i < fileFlags.length ; i++) {					//  Read all HW Status Files
				if ((fileFlags[i] & FLAG_HARDWARE) != 0) readHWfile(i,true) ;
			}
			// Scans the history rows to recover latestEventDate, which trimOldEvents needs.
			StatusStyles events = readEventFile(FILESELECT_EHIST,false) ;	// Read and format the Event History File
			if (events.modified) {
				for (int i = 0 ; i < events.tableRows.length ; i++) {
					Date d = NetUtil.slashDateTime.parse(events.tableRows[i][7],new ParsePosition(0)) ;
					// Keeps the earliest monitor date. The Date(0) start value stands for "unset",
					// so the first row is always taken.
					if (latestEventDate.getTime() == 0L || d.before(latestEventDate)) latestEventDate = d ;
				}
			}
		} catch (RuntimeException ex) {
			LogWriter.addEntry( 48637 , "Error Creating Device Entry: " + this.toString() + " - " + ex);
		}
	}

	// ******************************************************************************************************************
	// ********************************* INTERNAL FUNCTIONS *************************************************************
	// ******************************************************************************************************************

	// **** Internal function to set up all automatically-set fields ****************************************************

	private void setupFields() {
		// Builds all runtime state that is not stored in the record fields. Both constructors call
		// it, and the static settings are loaded only on the first call in the process.
		https = new Https() ;
		httpsListener = new HttpsEventLogger(sampleRate,4096) ;
		try {
			https.addHttpsEventListener(httpsListener) ;
		} catch (TooManyListenersException ex) {
			LogWriter.addEntry( 48602 , "TOO MANT LISTENERS") ;
		}
		// A still-empty serial is filled from the record address, so the directory name below is
		// never blank.
		if (getField(2).length() < 1) setLongField(2,getAddress()) ;

		//	Set up the required file retrieval parameters
		//  These are HW status files, event files, an event history file and log zip files

		String pathPrefix = getLocalDirectoryName() + File.separatorChar ;
		// Both hardware and event files carry REQUESTED, so poll downloads them. The history file
		// has flags 0 and no remote path. The log archives lack REQUESTED and are downloaded only
		// by the log-fetch thread.
		remotePaths = new String[7] ;
		localPaths = new String[7] ;
		fileFlags = new int[7] ;
		controllerIds = new int[7] ;

		// Both controllers use the same remote path; downloadFile chooses the host through
		// controllerIds (controller 0 uses address 1, controller 1 uses address 2).
		remotePaths[0] = "cgi-bin/htm_nasinfo.pl" ;								// HW Status 0 file
		localPaths[0] = pathPrefix + "p0_hwstatus.xml" ;
		fileFlags[0] = FLAG_HARDWARE | FLAG_REQUESTED ;
		controllerIds[0] = 0 ;
		remotePaths[1] = "cgi-bin/htm_nasinfo.pl" ;								// HW Status 1 file
		localPaths[1] = pathPrefix + "p1_hwstatus.xml" ;
		fileFlags[1] = FLAG_HARDWARE | FLAG_REQUESTED ;
		controllerIds[1] = 1 ;
		remotePaths[2] = "cgi-bin/htm_getevent.pl" ;							// Event File 0
		localPaths[2] = pathPrefix + "p0_event.xml" ;
		fileFlags[2] = FLAG_FAILED_STATUS | FLAG_REQUESTED ;
		controllerIds[2] = 0 ;
		remotePaths[3] = "cgi-bin/htm_getevent.pl" ;							// Event File 1
		localPaths[3] = pathPrefix + "p1_event.xml" ;
		fileFlags[3] = FLAG_FAILED_STATUS | FLAG_REQUESTED ;
		controllerIds[3] = 1 ;
		remotePaths[4] = null ;													// Events History File
		localPaths[4] = pathPrefix + "eventHistory.xml" ;
		fileFlags[4] = 0 ;
		// Controller -1 is never used as an index: the history file is not requested, and it is
		// always read with storeErrors false.
		controllerIds[4] = -1 ;
		remotePaths[5] = "logs/naslog.tar.gz" ;									// Logfile for Controller 0
		localPaths[5] = pathPrefix + "log0zip.tar.gz" ;
		fileFlags[5] = FLAG_LOGZIP ;
		controllerIds[5] = 0 ;
		remotePaths[6] = "logs/naslog.tar.gz" ;									// Logfile for Controller 1
		localPaths[6] = pathPrefix + "log1zip.tar.gz" ;
		fileFlags[6] = FLAG_LOGZIP ;
		controllerIds[6] = 1 ;

		serialNumbers = new String[2] ;

		latestEventDate = new Date(0L) ;							// Initially the event date is not set
		logFetchTimes = new Date[2] ;
		logFetchStates = new LogFetchStatus[2] ;					// Log Fetch not yet happened
		logFetchTimes[0] = new Date(0L) ;							// Log Fetch not yet happened
		logFetchTimes[1] = new Date(0L) ;							// Log Fetch not yet happened
		logFetchStates[0] = LogFetchStatus.NEVER ;					// Log Fetch not yet happened
		logFetchStates[1] = LogFetchStatus.NEVER ;					// Log Fetch not yet happened
		workerThread = null ;
		currentErrors = new ArrayList() ;

		// The array is static and filled once. Its positions define the column order of every
		// event row and of the history file.
		if (eventFieldNames == null) {
			eventFieldNames = new String[9] ;
			eventFieldNames[0] = "Date" ;
			eventFieldNames[7] = "MonitorDate" ;
			eventFieldNames[1] = "ReportOn" ;
			eventFieldNames[2] = "ClusterNodeId" ;
			eventFieldNames[3] = "Severity" ;
			eventFieldNames[4] = "Source" ;
			eventFieldNames[5] = "Desc" ;
			eventFieldNames[6] = "Serial" ;
			eventFieldNames[8] = "NewReport" ;
		}

		// Config is read only once per process, so later changes to these keys take effect only
		// after a restart.
		if (! settingsLoaded) {
			settingsLoaded = true ;
			keepEventDays = Config.getIntValueOrDefault("C2NASkeepEvents",keepEventDays) ;
			logTimeoutSeconds = Config.getIntValueOrDefault("C2NASlogTime",logTimeoutSeconds) ;
			logZipMode = Config.getStringValueOrDefault("C2NASlogZip","any") ;
		}

	}

	/**
	 * Null or blank input becomes "NOT_SET"; any other input is trimmed before the entry is built.
	 */
	private LocalAddressEntry makeField(String addr) {
		if (addr == null || addr.trim().length() < 1) addr = "NOT_SET" ;
		addr = addr.trim() ;
		return new LocalAddressEntry(addr,1) ;
	}

	/**
	 * Merges freshly parsed device events into the history file, newest first. The downloaded rows
	 * are written in reverse order, then the existing history follows. For example, history H1,H2
	 * plus downloaded A,B,C gives C,B,A,H1,H2. Each new row gets the current time in column 7, and
	 * column 8 is "Yes" when its severity is error or warning.
	 */
	private void appendEvents(StatusStyles events) {
		// Nothing is done when the download held no events or failed to parse, since readEventFile
		// then leaves modified false.
		if (! events.modified || events.tableRows == null) return ;
		int j = 0 ;
		StatusStyles cEvents = readEventFile(FILESELECT_EHIST,false) ;				// Read and format the Current Events File
		// A missing or unparsable history file is treated as an empty table, so the merged table
		// holds only the new rows.
		if (!cEvents.modified || cEvents.tableRows == null) {
			cEvents.tableRows = new String[0][9] ;
			cEvents.modified = true ;
		}
		String[][] events2 = new String[cEvents.tableRows.length + events.tableRows.length][9] ;
		Date now = new Date() ;
		// The first appended event starts the age tracking that trimOldEvents relies on.
		if (latestEventDate == null || latestEventDate.getTime() == 0L) latestEventDate = now ;
		String dateStamp = NetUtil.formatDate(now,NetUtil.slashDateTime) ;
		for (int i = events.tableRows.length-1 ; i >= 0 ; i--) {
			for (int k = 0 ; k < 9 ; k++) events2[j][k] = events.tableRows[i][k] ;
			String newStatus = "No" ;
			if ("error".equalsIgnoreCase(events2[j][3]) || "warning".equalsIgnoreCase(events2[j][3])) newStatus = "Yes" ;
			events2[j][7] = dateStamp ;
			events2[j][8] = newStatus ;
			j++ ;
		}
		for (int i = 0 ; i < cEvents.tableRows.length ; i++) {
			for (int k = 0 ; k < 9 ; k++) events2[j][k] = cEvents.tableRows[i][k] ;
			j++ ;
		}
		cEvents.tableRows = events2 ;
		writeEventFile(cEvents) ;
	}
	
	/**
	 * Returns false when no worker was ever started, and true only when a started worker has
	 * stopped.
	 */
	public boolean checkForRestart() {
		if (workerThread == null) return false ;
		return ! workerThread.isAlive() ;
	}
	
	// *** Compare any Current Errors with existing Errors. If the new ones constitute a change, call home ***

	boolean compare() {
		// Decides whether this poll's errors warrant a call home. An error is new when knownErrors
		// (last poll's list) lacks it. Error strings begin with "C" plus the controller number, so
		// a new error starting "C0" asks for a log fetch from controller 0 and any other from
		// controller 1.
		boolean newStuff =  false ;
		int doLogFetch = 0 ;
		int nNew = 0 ;
		int nTotal = 0 ;
		StringBuilder newList = new StringBuilder() ;
		StringBuilder totalList = new StringBuilder() ;
		Iterator i = currentErrors.iterator() ;
		while (i.hasNext()) {
			String s = (String) i.next() ;
			boolean known = knownErrors.contains(s) ;
			if (Config.hasFlag(4096))
				LogWriter.addEntry( 48436 , "Check Error " + s + ", known? " + known) ;
			nTotal++ ;
			if (totalList.length() > 0) totalList.append(", ") ;
			totalList.append(s) ;
			if (! known) {
				nNew++ ;
				if (newList.length() > 0) newList.append(", ") ;
				newList.append(s) ;
				newStuff = true ;
				if (s.startsWith("C0")) {
					doLogFetch |= 1 ;		// Primary controller
				} else {
					doLogFetch |= 2 ;		// Secondary controller
				}
			}
		}
		// Both texts are shortened to counts when long. Four total errors give "4 Errors"; two new
		// ones give "a, b", while three or more give "3 Errors".
		String reason1 ;
		if (nTotal == 1) reason1 = totalList.toString() ;	// If only 1 error return it
		else reason1 = "" + nTotal + " Errors" ;			// If several, just return the count
		String reason2 ;
		if (nNew >= 3) reason2 = "" + nNew + " Errors" ;	// Ditto if several new errors
		else reason2 = newList.toString() ;					// If only a few, give the details
		// A report and log fetches follow only when there are new errors and callHome accepts
		// them.
		if (newStuff && callHome(4,reason1,reason2)) {
			produceReport('I') ;
			LogWriter.addEntry( 48103 , "Incident Report for " + this.toString());
			if ((doLogFetch & 1) != 0) startLogFetch(0) ;
			if ((doLogFetch & 2) != 0) startLogFetch(1) ;
		} else if (nTotal > 0) {								// Otherwise still show the errors
			newStuff = true ;
			updateStatus(15,4) ;
			setField(4,nTotal == 1 ? totalList.toString() : "" + nTotal + " Errors") ;		// Update the displayed Error String
		}
		return newStuff ;
	}

	// ******* copyFile : Extract the content of a file's top element with XML corrections **********************************

	String copyFile(String path, String prefix) {
		// Returns the text between the first "<prefix>" and the first "</prefix>" in the file,
		// with CRLF line endings. It returns "" when the file cannot be read, or when either tag
		// is missing or the closing tag comes first. For example, "<Report>" + CRLF + "<Unit/>" +
		// CRLF + "</Report>" gives CRLF + "<Unit/>" + CRLF.
		BufferedReader in = null ;		// Line reader over the file
		FileReader fin = null ;			// Underlying file reader
		String line = null ;
		StringBuilder buff = new StringBuilder(5000) ;
		try {
			fin = new FileReader(path) ;
			in = new BufferedReader(fin) ;
			while ((line = in.readLine()) != null) {
				buff.append(line.replaceAll("<>","!=")) ;		// Replace <> (ILLEGAL IN XML !!!) with != for apps that can't cope
				buff.append("\r\n") ;
			}
			fin.close() ;
		} catch (IOException ex) {
			LogWriter.addEntry( 48604 , "CANNOT READ " + path + ": " + ex) ;
			return "" ;							// No valid file, return 'missing'
		}
		String str1 = '<' + prefix + '>' ;
		String str2 = "</" + prefix + '>' ;
		int pos1 = buff.indexOf(str1) ;
		int pos2 = buff.indexOf(str2) ;
		if (pos1 < 0 || pos2 < 0 || pos1 >= pos2) {
			return "" ;
		}
		return buff.substring(pos1 + str1.length(),pos2).toString() ;
	}

	// ******* Delete this Entry ***************************************************************************

	void delete() {
		// The local directory is removed before the superclass deletes the record, while field 2
		// still names it.
		LogWriter.addEntry( 48100 , "C2NAS Delete") ;
		deleteRecursive(getLocalDirectoryName()) ;
		super.delete() ;
	}

	// ****** XML Export function ***********************************************************************************

	String export() {
		// Wraps two buildReport outputs around the serial and both address entries in a Device
		// element.
		StringBuilder xmlOut = new StringBuilder(600) ;
		xmlOut.append("<Device type=\"HeNAS\">\r\n") ;
		xmlOut.append(buildReport(1)) ;
		xmlOut.append(NetUtil.buildXmlElement("Serial",getField(2))+"\r\n") ;
		if (reportRecord != null) xmlOut.append(reportRecord.getHtmlEntry(1)) ;
		if (contactRecord != null) xmlOut.append(contactRecord.getHtmlEntry(2)) ;
		xmlOut.append(buildReport(2)) ;
		return xmlOut.toString() ;
	}

	// **** getField can have extra fields !! *****************************************************

	String getField(int fieldId) {
		// Negative ids are pseudo fields. The LOGFETCH ids read the per-controller log-fetch
		// arrays, -10 and -11 return fixed texts, and every other id goes to the superclass.
		switch (fieldId) {
			case LOGFETCH_DATE0 :
				return NetUtil.formatDate(logFetchTimes[0],NetUtil.dayTime) ;
			case LOGFETCH_DATE1 :
				return NetUtil.formatDate(logFetchTimes[1],NetUtil.dayTime) ;
			case LOGFETCH_STATUS0 :
				return logFetchStates[0].toString() ;
			case LOGFETCH_STATUS1 :
				return logFetchStates[1].toString() ;
			case -11 :
				return "NAS Storage" ;
			case -10 :
				return "Sample NAS Platform" ;
			default :
				return super.getField(fieldId) ;
		}
	}

	// ****** get Local Directory Name for this Unit *****************************************************

	String getLocalDirectoryName() {			// ********* Get the local directory path
		return DeviceFileStorePoll.fileStoreDir + File.separatorChar + logDirName + File.separatorChar + getField(2) ;
	}

	// ****** download  a file **************************************************************************

	private boolean downloadFile(int file) {
		// Copies one remote file to its local path and returns true only when the whole body was
		// written. The host comes from address record controllerIds[file]+1 on port 443.
		boolean good = false ;
		IpAddressPort ipap = new IpAddressPort(getAddress(controllerIds[file]+1).getIpName(),443) ;
		
		String path = "https://" + ipap.host + ':' + ipap.port + '/' + remotePaths[file] ;
		String local = localPaths[file] ;
		String error = "" ;
		InputStream in = null ;
		OutputStream out = null ;
		byte[] buff = new byte[1024] ;

		if (Config.hasFlag(4096))
			LogWriter.addEntry( 48408 , "Device " + toString() + " download start: " + path) ;

		// The file is marked FAILED before the attempt, so any exception leaves it FAILED. Only a
		// completed copy switches it to SUCCESS.
		fileFlags[file] &= ~ FLAG_SUCCESS ;
		fileFlags[file] |= FLAG_FAILED ;
		
		try {
			error = "download" ;
			URLConnection http = new java.net.URL(path).openConnection();
			http.connect();
			in = new BufferedInputStream(http.getInputStream());
			File f = new File(local) ;
			// Any existing local copy is overwritten, so a partial transfer replaces the previous
			// good file.
			out = new FileOutputStream(f) ;
			int n ;
			int len = 0 ;
			while ((n = in.read(buff)) > 0) {
				out.write(buff,0,n) ;
				len += n ;
			}
			// Streams are set to null after closing so the finally block does not close them
			// again. On an exception the finally block closes whatever is still open.
			in.close() ;
			in = null ;
			out.close() ;
			out = null ;
			LogWriter.addEntry( 48111 , "Fetch from " + path + " to " + local + ", Length=" + len);
			fileFlags[file] &= ~ FLAG_FAILED ;
			fileFlags[file] |= FLAG_SUCCESS ;
			good = true ;
		} catch (MalformedURLException ex) {
			LogWriter.addEntry( 48509 , "File Download, Bad URL: " + path);
		} catch (IOException ex) {
			LogWriter.addEntry( 48510 , "Failed to " + error + ": [" + path + "] - " + ex);
		} finally {
			try {
				if (in != null) in.close() ;
				if (out != null) out.close() ;
			} catch (IOException ex) {}
		}
		return good ;
	}
	
	/**
	 * Returns "" when the node or the named child is missing, so callers can call length() and
	 * equalsIgnoreCase on the result.
	 */
	private String getChildText(XmlNode n,String tag) {
		if (n == null) return "" ;
		n = n.getChild(tag) ;
		if (n == null) return "" ;
		return n.text ;
	}

	// ****** Check for Duplicate record in database ******************************************************

	private boolean isDuplicate() {
		// Walks every device record looking for another record that shares any address name with
		// this one, in either position, or has the same serial field. Only records whose low
		// status nibble is not 3 and whose bits 0xff0 equal 32 are compared. A match marks this
		// record as state 3 "Duplicate" and stores it. Because state-3 records are skipped, once
		// one of a matching pair is marked, the other no longer matches it.
		CallHomeRecord rec = (CallHomeRecord) CallHomeRecord.getFirstDevice() ;
		while (rec != null) {
			if (rec != this && (rec.getStatusBits() & 0xf) != 3 &&
					(rec.getStatusBits() & 0xff0) == 32) {
				if (describeField(rec,1).equals(describeField(this,1)) ||
						describeField(rec,1).equals(describeField(this,2)) ||
						describeField(rec,2).equals(describeField(this,1)) ||
						describeField(rec,2).equals(describeField(this,2)) ||
						rec.getField(2).equals(this.getField(2))) {
					updateStatus(15,3) ;
					setField(4,"Duplicate") ;
					DataStore.writeRecord(this) ;
					LogWriter.addEntry( 48115 , "Duplicate of " + rec);
					return true ;
				}
			}
			rec = (CallHomeRecord) rec.getNext() ;
		}
		return false ;
	}

	/**
	 * A blank address becomes "this" or "other", which differ, so two blank addresses never count
	 * as a match.
	 */
	private String describeField(CallHomeRecord cr, int f) {
		String s = cr.getAddress(f).getIpName() ;
		if (s == null || s.length() < 1) s = cr == this ? "this" : "other" ;
		return s ;
	}

	// ******************************************************************************************************************
	// ********************************* INTERNAL FUNCTIONS *************************************************************
	// ******************************************************************************************************************

	// **** poll : Periodically polling function to get device status data ************************************************

	protected synchronized boolean poll() {
		// One polling cycle: check for duplicates, rotate the error lists, download and parse the
		// requested files, rename the directory from the serials, trim old events, then set
		// status, call home if needed and store the record.
		if (isDuplicate()) return false ;
		// The last poll's errors become the known set, and the new list collects this poll's
		// errors for compare.
		knownErrors = currentErrors ;
		currentErrors = new ArrayList() ;			// Initialise the current errors list
		boolean fetched[] = new boolean[2] ;
		fetched[0] = false ;
		fetched[1] = false ;
		boolean gotFiles = false ;
		int nOkay = 0 ;
		int nTried = 0 ;
		String targetDir = getLocalDirectoryName() ;
		File tFile = new File(targetDir) ;
		// The per-device directory is created on first use. If that fails, the record goes to
		// state 3 with "Directory Error" and nothing is fetched.
		if (! tFile.isDirectory()) {
			if (! tFile.mkdirs()) {
				LogWriter.addEntry( 48616 , "FAILED TO ESTABLISH TARGET DIRECTORY: " + targetDir) ;
				updateStatus(15,3) ;
				setField(4,"Directory Error") ;
				return false ;
			}
		}
		for (int i = 0 ; i < fileFlags.length ; i++) {				// Download the required files
			if ((fileFlags[i] & FLAG_REQUESTED) != 0) {
				if (downloadFile(i)) {
					gotFiles = true ;
					// The mask keeps only the file-type bits and SUCCESS. A hardware file that
					// downloaded has 0x20|0x04|0x01, which masks to 0x21 (HARDWARE|SUCCESS), so it
					// is parsed for errors.
					switch (fileFlags[i] & (FLAG_HARDWARE | FLAG_FAILED_STATUS | FLAG_SUCCESS)) {
						case FLAG_HARDWARE | FLAG_SUCCESS :
							readHWfile(i,true) ;					// Read hardware status of successful HW file download
							break ;
						case FLAG_FAILED_STATUS | FLAG_SUCCESS :
							appendEvents(readEventFile(i,true)) ;	// Read events of successful download and append to current events
							break ;
					}
				}
				nTried++ ;
				// Parsing runs before this test, so a file that downloaded but was malformed
				// carries INVALID and is not counted as okay. gotFiles is still true, which later
				// gives "File Error" rather than "Poll Error".
				if ((fileFlags[i] & (FLAG_FAILED | FLAG_INVALID)) == 0)	{
					// A controller counts as reached when any one of its files arrived valid.
					fetched[controllerIds[i]] = true ;
					nOkay++ ;
				}
			}
		}
		// Must follow the downloads, because the serial numbers come from the hardware files just
		// parsed.
		renameDirectoryBySerial() ;
		trimOldEvents() ;
		boolean errSet = false ;
		synchronized (this) {
			// A record in state 0 or 3 stops here without any status update or store. The nested
			// lock is re-entrant, since poll already holds this object's monitor.
			if ((getStatusBits() & 0xf) == 0 || (getStatusBits() & 0xf) == 3) return errSet ;
			// Each address record is marked with one of two values, depending on whether its
			// controller delivered a valid file.
			if (reportRecord != null) reportRecord.setStatusBits(240,fetched[0] ? 0x20 : 0x10) ;
			if (contactRecord != null) contactRecord.setStatusBits(240,fetched[1] ? 0x20 : 0x10) ;
			// When no file arrived valid, state 2 is set and callHome is tried, with "File Error"
			// if something downloaded but was invalid and "Poll Error" otherwise.
			if (nOkay < 1) {								// If no files have successfully downloaded then call home once
				updateStatus(15,2) ;
				if (callHome(2,gotFiles ? "File Error" : "Poll Error",null)) {
					produceReport('I') ;
					LogWriter.addEntry( 48117 , "Incident Report for " + this.toString()) ;
				}
			} else {
				errSet = compare() ;							// Call to produce a report if required
				if (! errSet) {
					// For example, 4 files tried and 3 valid shows "3/4 Fetched".
					if (nTried == nOkay) {
						updateStatus(15,1) ;
						setField(4,"Okay") ;					// Okay message if all files fetched okay
					} else {
						updateStatus(15,1) ;
						setField(4,"" + nOkay + '/' + nTried + " Fetched") ;	// Count message if only some files fetched okay
					}
				}
			}
			// Date field 8 changes only when something was downloaded; field 7 changes on every
			// poll that gets this far.
			if (gotFiles) setDate2(8) ;							// Update the 'last seen' date2 field if we communicated with the device
			setDate2(7) ;										// Update the last polled field
			DataStore.writeRecord(this) ;
		}
		return errSet ;
	}

	// **** produceReport : Assemble the Incident Report into single file

	synchronized void produceReport(char type) {
		// Writes an incident or periodic report, then clears the "Yes" marks in the history so
		// only events appended afterwards count as unreported.
		boolean good = false ;
		if (! validateForReport()) return ;
		setDate2(11) ;
		ReportFile rpt = null ;
		try {
			rpt = new ReportFile(this,"C2NAS",type) ;
			rpt.appendText(buildReport(type)) ;
			// previousState is the offset that buildReport recorded just before its transfer-type
			// placeholder.
			rpt.setTransferOffset(previousState) ;
			good = true ;
		} catch (IOException ex) {
			LogWriter.addEntry( 48606 , "FAILED TO CREATE REPORT: " + ex) ;
		}
		// The report is closed on both paths; good tells closeReport whether the content was
		// completed.
		if (rpt != null) rpt.closeReport(good) ;						// Write the completed report

		// Now re-write the Event History File to mark all Current events as previously reported

		StatusStyles events = readEventFile(FILESELECT_EHIST,false) ;				// Read Events from History File
		// A missing or empty history is only logged; the report itself has already been written.
		if (events == null || ! events.modified || events.tableRows == null) {
			LogWriter.addEntry( 48118 , "No Event Data to ReWrite after Report") ;
		} else {
			boolean modified = false ;
			for (int i = 0 ; i < events.tableRows.length ; i++) {
				if ("yes".equalsIgnoreCase(events.tableRows[i][8])) {
					events.tableRows[i][8] = "No" ;
					modified = true ;
				}
			}
			// The file is rewritten only if at least one mark changed.
			if (modified) writeEventFile(events) ;
		}
	}

	// ******* readEventFile : Read an Event File ************************************************************************

	StatusStyles readEventFile(int fileId, boolean storeErrors) {
		// Parses an event XML file into nine-column rows. The root must be "Report", otherwise the
		// file is flagged INVALID. Each "Event" child becomes a row, with "" for absent tags.
		// modified becomes true only when at least one event was found, so callers cannot tell an
		// empty file from a rejected one. With storeErrors, error and warning events also go to
		// currentErrors, for example "C1 Event [date] desc".
		StatusStyles events = new StatusStyles() ;
		String[] row ;
		Vector v = null ;
		// Clearing first means the INVALID flag reflects only this parse.
		fileFlags[fileId] &= ~ FLAG_INVALID ;								// Clear the invalid flag
		XmlTreeReader xr = new XmlTreeReader(localPaths[fileId]) ;
		XmlNode top = xr.getRoot() ;
		if (top == null || ! top.name.equals("Report")) {
			LogWriter.addEntry( 48519 , "Event '" + localPaths[fileId] + "' Format Error: No Top-level Element") ;
			fileFlags[fileId] |= FLAG_INVALID ;
			return events ;									// Return the as-yet-unmodified Styles object
		}
		for (XmlNode n : top.getChildren("Event")) {
			row = new String[9] ;
			for (int j = 0 ; j < 9 ; j++) row[j] = getChildText(n,eventFieldNames[j]) ;
			if (v == null) v = new Vector(20) ;
			v.add(row) ;
			if (storeErrors) {
				String date = row[0] ;
				String severity = row[3] ;
				String desc = row[5];
				if (severity.equalsIgnoreCase("error") || severity.equalsIgnoreCase("warning")) {
					currentErrors.add("C" + controllerIds[fileId] + " Event [" + date + "] " + desc) ;
				}
			}
		}
		if (v != null) {
			events.tableRows = (String[][]) v.toArray(new String[v.size()][9]) ;
			events.modified = true ;
		}
		return events ;
	}

	// **** readHWfile : Read a hardware status file and add any errors to the current list *******************

	StatusStyles readHWfile(int fileId, boolean forErrors) {
		// Parses a hardware status file: a "Report" root with "Unit" and "Config" children. With
		// forErrors it only records the serial and collects faults into currentErrors. Without it,
		// the unit details become column labels and each component becomes a five-column row.
		StatusStyles styles = new StatusStyles() ;
		fileFlags[fileId] &= ~ FLAG_INVALID ;
		XmlTreeReader xr = new XmlTreeReader(localPaths[fileId]) ;
		XmlNode top = xr.getRoot() ;
		// A missing Report or Unit marks the file INVALID. A missing Config is only logged, so a
		// file with a serial but no component list still counts as valid.
		if (top == null || ! top.name.equals("Report")) {
			LogWriter.addEntry( 48520 , "HW Status '" + localPaths[fileId] + "' Format Error: No Top-level Element") ;
			fileFlags[fileId] |= FLAG_INVALID ;
			return styles ;									// Return the as-yet-unmodified Styles object
		}
		XmlNode top2 = top.getChild("Unit") ;
		if (top2 == null) {
			LogWriter.addEntry( 48521 , "HW Status '" + localPaths[fileId] + "' Format Error: No <Unit> Element") ;
			fileFlags[fileId] |= FLAG_INVALID ;
			return styles ;									// Return the as-yet-unmodified Styles object
		}
		// The serial is stored in both modes, and renameDirectoryBySerial reads it later in the
		// same poll.
		serialNumbers[fileId] = getChildText(top2,"SerialNumber") ;
		if (! forErrors) {
			styles.columnLabels = new String[4] ;
			styles.columnLabels[0] = getChildText(top2,"ClusterNodeId") ;
			styles.columnLabels[1] = serialNumbers[fileId] ;
			styles.columnLabels[2] = getChildText(top2,"NasOsVersion") ;
			styles.columnLabels[3] = getChildText(top2,"BootDate") ;
		}
		// Set once Unit is found, even if Config turns out to be missing.
		styles.modified = true ;
		top2 = top.getChild("Config") ;
		if (top2 == null) {
			LogWriter.addEntry( 48522 , "HW Status '" + localPaths[fileId] + "' Format Error: No <Config> Element") ;
			return styles ;
		}
		Vector v = null ;
		if (! forErrors) v = new Vector(20) ;
		for (String category : top2.getChildNames()) {
			if (category == null) break ;
			for (XmlNode x2 : top2.getChildren(category)) {
				String[] row ;
				String index = getChildText(x2,"Index") ;
				String slot = getChildText(x2,"Slot") ;
				String type = getChildText(x2,"Type") ;
				String status = getChildText(x2,"Status") ;
				if (! forErrors) {
					row = new String[5] ;
					row[0] = category ;
					row[1] = index ;
					row[2] = slot ;
					row[3] = type ;
					row[4] = status ;
					v.add(row) ;
				}
				// Any status other than OK or NOT INSTALLED, in any letter case, is a fault. For
				// example, category "Fan", index "2", slot "A", type "PSU" on controller 0 gives
				// "C0 Fan-2[A,PSU]"; with no slot it gives "C0 Fan-2[PSU]".
				if (forErrors && ! "OK".equalsIgnoreCase(status) && ! "NOT INSTALLED".equalsIgnoreCase(status)) {
					StringBuilder b = new StringBuilder(60) ;
					b.append('C') ;
					b.append(controllerIds[fileId]) ;
					b.append(' ') ;
					b.append(category) ;
					if (index.length() > 0) {
						b.append('-') ;
						b.append(index) ;
					}
					boolean addBrackets = slot.length() > 0 || type.length() > 0 ;
					if (addBrackets) {
						b.append('[') ;
						b.append(slot) ;
						if (slot.length() > 0 && type.length() > 0) b.append(',') ;
						b.append(type) ;
						b.append(']') ;
					}
					String s = b.toString() ;
					// Identical fault strings are added only once per poll.
					if (! currentErrors.contains(s)) {
						currentErrors.add(s) ;
						if (Config.hasFlag(4096))
							LogWriter.addEntry( 48412 , "Adding Error: " + s) ;
					}
				}
			}
		}
		if (v != null) styles.tableRows = (String[][]) v.toArray(new String[v.size()][5]) ;
		return styles ;
	}

	// ******* trimOldEvents : Trim events prior to 'keepEvents' days old *************************************************

	private void trimOldEvents() {
		// Removes history rows whose monitor date is not after the cutoff of keepEventDays ago.
		// The 24L factor keeps the product in long arithmetic; 30 days gives 2,592,000,000 ms.
		if (latestEventDate.getTime() == 0L) return ;							// If no event date to check, return
		long now = new Date().getTime() ;
		long ltime = now - (keepEventDays * 24L * 3600L * 1000L) ;
		Date cutoff = new Date(ltime) ;
		// The oldest kept event is still newer than the cutoff, so nothing can be old enough to
		// remove.
		if (latestEventDate.after(cutoff)) return ;								// If still new, end it all now
		StatusStyles events = readEventFile(FILESELECT_EHIST,false) ;			// Read Events from History File
		if (events.modified && events.tableRows != null) {
			int lastGood = -1 ;
			// Rows are stored newest first, so the scan starts at the oldest end. Each row at or
			// before the cutoff is nulled until the first newer row, whose date becomes the new
			// oldest.
			for (int i = events.tableRows.length-1 ; i >= 0 ; i--) {
				if (lastGood < 0) {
					Date d = NetUtil.slashDateTime.parse(events.tableRows[i][7],new ParsePosition(0)) ;
					if (d.after(cutoff)) {
						lastGood = i ;
						latestEventDate = d ;
					} else {
						events.tableRows[i] = null ;
					}
				}
			}
			// Every row was too old, so the history file is deleted and age tracking is reset.
			if (lastGood < 0) {									// Handle effect of all events getting zapped
				latestEventDate = new Date(0L) ;
				File f = new File(localPaths[FILESELECT_EHIST]) ;
				LogWriter.addEntry( 48113 , "Delete all events? " + f.delete()) ;
				return ;
			}
			LogWriter.addEntry( 48123 , "Delete " + (events.tableRows.length-lastGood) + " events") ;
			// writeEventFile stops at the first null row, so the nulled tail is dropped.
			writeEventFile(events) ;
		}
	}

	// **** buildReport : create the report for a device *****************************************************

	private String buildReport(char type) {
		// Builds the report XML: a unit header with site, address and status details, a status
		// line for each requested file, the inner content of each hardware file per controller,
		// and the event history.
		StringBuffer buf = null ;

		buf = new StringBuffer(5000) ;
		// When HideIPaddresses is "yes", both site addresses are replaced by the HiddenIPtext
		// value.
		boolean hide = "yes".equalsIgnoreCase(Config.getStringValueOrDefault("HideIPaddresses","no")) ;
		buf.append("<?xml version=\"1.0\"?>\r\n");
		buf.append("<Report><Unit>\r\n");
		buf.append(NetUtil.buildXmlElement("Serial",fields[2].toString())) ;
		buf.append(NetUtil.buildXmlElement("SiteID",fields[3].toString())) ;
		buf.append(NetUtil.buildXmlElement("SiteName",fields[0].toString())) ;
		buf.append(NetUtil.buildXmlElement("SiteLocation",fields[1].toString())) ;
		for (int i = 1 ; i <= 2 ; i++) {
			String addr = hide ? Config.getStringValueOrDefault("HiddenIPtext","(hidden)") : getAddress(i).getIpName() ;
			buf.append(NetUtil.buildXmlElement("SiteIPAddress"+i,addr)) ;
		}
		buf.append(NetUtil.buildXmlElement("ReportTime",NetUtil.formatDate(new Date(),NetUtil.compactStamp))) ;
		buf.append(NetUtil.buildXmlElement("LastCommunication",NetUtil.formatDate(getDate2(8),NetUtil.compactStamp))) ;
		// Anything added to the buffer before this point moves the offset that produceReport
		// passes to setTransferOffset.
		previousState = buf.length() ;								// Save this for later updating
		buf.append("<XferType>FTP   </XferType>");					// Padded Transfer Type placeholder
		// Low status nibble 2 is the state poll sets when no file arrived valid.
		buf.append(NetUtil.buildXmlElement("CommError",(getStatusBits() & 0xf) == 2 ? "True" : "False")) ;
		buf.append(NetUtil.buildXmlElement("ReportType",type == 'I' ? "Incident" : "Periodic")) ;
		String commsErrorReporting = "" ;
		// The two bits in 0x30000000 select a local reporting setting; when both are clear,
		// "Global" is combined with pseudo field -8.
		switch (getStatusBits() & 0x30000000) {
			case 0x20000000 :
				commsErrorReporting = "LocalLocal" ;
				break ;
			case 0x30000000 :
				commsErrorReporting = "LocalYes" ;
				break ;
			case 0x10000000 :
				commsErrorReporting = "LocalNo" ;
				break ;
			default :
				commsErrorReporting = "Global" + getField(-8) ;
				break ;
		}
		buf.append(NetUtil.buildXmlElement("CommsErrorReporting",commsErrorReporting)) ;
		buf.append("</Unit>\r\n") ;
		buf.append("<FileStatus>\r\n") ;
		for (int i = 0 ; i < fileFlags.length ; i++) {
			if ((fileFlags[i] & FLAG_REQUESTED) != 0) {
				buf.append("<File Name=\"" + remotePaths[i]) ;
				buf.append("\" Controller=\"" + controllerIds[i]) ;
				String fileState = "Never" ;
				int flags = fileFlags[i] ;
				// Precedence is Invalid, then Failed, then Success, with "Never" when no attempt
				// has set a flag. For example, REQUESTED|FAILED|INVALID reports "Invalid".
				if ((flags & FLAG_INVALID) != 0) fileState = "Invalid" ;
				else
				if ((flags & FLAG_FAILED) != 0) fileState = "Failed" ;
				else
				if ((flags & FLAG_SUCCESS) != 0) fileState = "Success" ;
				buf.append("\" Status=\"" + fileState + "\"/>" + "\r\n") ; 
			}
		}
		buf.append("</FileStatus>\r\n") ;
		buf.append("<HardwareStatus>\r\n") ;
		for (int i = 0 ; i < fileFlags.length ; i++) {
			if ((fileFlags[i] & FLAG_HARDWARE) != 0) {
				buf.append("<Controller>\r\n") ;
				buf.append(NetUtil.buildXmlElement("ControllerNumber",String.valueOf(controllerIds[i]))) ;
				// copyFile returns "" for a missing or malformed file, which leaves an empty
				// Controller element.
				buf.append(copyFile(localPaths[i],"Report")) ;
				buf.append("</Controller>\r\n") ;
			}
		}
		buf.append("</HardwareStatus>\r\n") ;
		buf.append("<Events>\r\n") ;
		buf.append(copyFile(localPaths[FILESELECT_EHIST],"Report")) ;
		buf.append("</Events>\r\n") ;
		buf.append("</Report>\r\n") ;
		return buf.toString() ;
	}
	
	// ******* Run Function for the Log Fetch thread ***********************************************************

	public void run() {
		// Log-fetch worker. It first settles forceLogFetch, which picks the size label shown in
		// the log message. "always" sets it; "any" sets it when any call-home agent is DialUp;
		// "primary" sets it only when the first enabled agent is DialUp; "never" clears it
		// afterwards. It then makes passes over both controllers until neither needs another one.
		int logChannel = 0 ;
		boolean forceLogFetch = logZipMode.equalsIgnoreCase("always") ;
		int i = -1 ;
		Enumeration e = CallHomeAgent.getAgentsEnumerator() ;
		int j = 0 ;
		while (e.hasMoreElements() && ! forceLogFetch) {
			CallHomeAgent agent = CallHomeAgent.getNextAgent(e) ;
			if ((agent.getEnabled()).equals("yes")) {
				if (i < 0) i = j ;
			}
			if ((agent.getType()).equals("DialUp")) {
				if (logZipMode.equalsIgnoreCase("primary")) {		// In primary mode, only first enabled is valid
					if (i == j) forceLogFetch = true ;
				}
				if (logZipMode.equalsIgnoreCase("any")) forceLogFetch = true ;
			}
			j++ ;
		}
		if (logZipMode.equalsIgnoreCase("never")) forceLogFetch = false ;
		
		try {
			HitDFmon.INSTANCE.registerDaemonThread(this) ;					// Register the Log Fetch Thread
			LogWriter.addEntry( 48124 , "C2NAS Log Fetch Thread Starting") ;
			boolean more = true ;
			// Each pass handles every channel once. more becomes true when a request was just
			// accepted or a download is still being awaited, and the thread sleeps 10 seconds
			// between passes.
			while (more) {
				more = false ;
				for (logChannel = 0 ; logChannel < 2 ; logChannel++) {
					synchronized (logFetchStates[logChannel]) {
						switch (logFetchStates[logChannel]) {
							case NEVER :
								break ;
							case PENDING :
								String error = null ;
								String mode = forceLogFetch ? "normal" : "detail" ;
								IpAddressPort ipap = new IpAddressPort(getAddress(logChannel + 1).getIpName(),443) ;
								try {
									https.setLocalFile(null);
									https.get("https://" + ipap.host + ':' + ipap.port + "/cgi-bin/htm_getlog.pl");
									// The reply is upper-cased, so the "OK" test below ignores
									// letter case.
									String reply = new String(https.getTransferredData()).toUpperCase() ; 
									LogWriter.addEntry( 48425 , "LogResponse: '" + reply + "'" );
									if (reply == null) {		// If no reply to the attempted start ...
										error = "LOG FETCH FAILED: NO RESPONSE TO GETLOG" ;
									} else if (reply.indexOf("OK") < 0) {
										error =  "LOG FETCH FAILED: " + reply ;
									} else {
										logFetchStates[logChannel] = LogFetchStatus.ACTIVE ;
										logFetchTimes[logChannel] = new Date() ;
										more = true ;						// Need to repeat for the completion of this
										LogWriter.addEntry( 48126 , "Successfully Requested getlog, size=" + mode + ", controller: " + logChannel);
									}
								} catch (NullPointerException ex) {
									error =  "FAILED FETCHING LOGZIP: [" + logChannel + "] " + ex ;
								} catch (ElvoVoException ex) {
									error = "FAILED TO FETCH LOGZIP: [" + logChannel + "] " + ex ;
								}
								if (error != null) {
									LogWriter.addEntry( 48627 , error);
									logFetchStates[logChannel] = LogFetchStatus.FAILED ;				// Fetch has failed !
								}
								break ;
							case ACTIVE :
								// Controller 0 uses the FILESELECT_LOGZIP_0 entry and controller 1
								// uses FILESELECT_LOGZIP_1.
								int fileNr = logChannel == 0 ? 5 : 6 ;
								if (! downloadFile(fileNr)) {			// If the fetch is unsuccessful ...
									long now = (new Date()).getTime() ;
									// The timeout runs from the time the request was accepted.
									// With the default of 600 seconds, downloads keep being
									// retried for about 10 minutes.
									if (now - logFetchTimes[logChannel].getTime() > logTimeoutSeconds*1000) {
										logFetchStates[logChannel] = LogFetchStatus.FAILED ;		// If timed out, fail !
										LogWriter.addEntry( 48628 , "TimeOut on Log Fetch Controller: " + logChannel) ;
									} else {
										more = true ;											// More is still pending
										logFetchStates[logChannel] = LogFetchStatus.ACTIVE ;	// ... still waiting
									}
								} else {
									logFetchStates[logChannel] = LogFetchStatus.COMPLETE ;		// But if success ...
									boolean good = false ;
									ReportFile r = null ;
									try {
										// The downloaded archive is copied into a separate
										// incident report, named with the channel number, in
										// 1000-byte chunks.
										r = new ReportFile(this,"C2NASZIP" + logChannel,'I') ;
										byte[] b = new byte[1000] ;
										InputStream in = new FileInputStream(localPaths[fileNr]) ;
										int n ;
										while ((n = in.read(b)) > 0) {
											r.appendBytesWithLength(b,n) ;
										}
										in.close() ;
										good = true ;
									} catch (IOException ex) {
										LogWriter.addEntry( 48606 , "FAILED TO REPORT LOGZIP: " + ex) ;
									}
									if (r != null) r.closeReport(good) ;
								}
								break ;
						}
					}
					if (logFetchStates[logChannel] != LogFetchStatus.PENDING) {
					}
				}
				if (more) NetUtil.sleepMillis(10000) ;						// Sleep 10 seconds between checks
			}
			// Reached once both channels are NEVER, COMPLETE or FAILED.
			HitDFmon.INSTANCE.deregister(this) ;							// Deregister the Log Fetch Thread
			LogWriter.addEntry( 48128 , "C2NAS Log Fetch Thread Ending !") ;
		} catch (MonitorThreadTerminateException ex) {
			LogWriter.addEntry( 48629 , "C2NAS LOG FETCH THREAD TERMINATION EXCEPTION") ;
		} catch (RuntimeException ex) {
			new StackTraceRecorder(ex) ;								// Record the stack trace
			logFetchStates[logChannel] = LogFetchStatus.FAILED ;				// Fetch has failed !
		}
	}

	// **** sendHTML : function to export this record into an HTML window as Javascript *****************************

	@Override
	protected String sendHTML(String varName) {
		// Emits JavaScript assignments for a browser view: the model code, then the name and
		// interface of address 1, and of address 2 when it exists.
		StringBuilder jScript = new StringBuilder(1000) ;
		jScript.append(varName + ".setType(\"" + MODEL_CODES[3] + "\");\r\n");
		LocalAddressEntry lae = getAddress(1) ;
		jScript.append(varName + FIELD_TAGS[5] + "=\"" + NetUtil.escapeString(lae.getIpName()) + "\";\r\n") ;	// Output the local address
		jScript.append(varName + FIELD_TAGS[6] + "=\"" + NetUtil.escapeString(lae.getInterfaceName()) + "\";\r\n");
		lae = getAddress(2) ;
		if (lae != null) {
			jScript.append(varName + FIELD_TAGS[7] + "=\"" + NetUtil.escapeString(lae.getIpName()) + "\";\r\n");
			jScript.append(varName + FIELD_TAGS[8] + "=\"" + NetUtil.escapeString(lae.getInterfaceName()) + "\";\r\n");
		}
		return jScript.toString() ;
	}
	
	// ******* Start Function for the Log Fetch thread ***********************************************************

	public boolean start() {
		// Locking the shared prefix string gives all instances one name sequence, for example
		// C2LA, C2LB, up to C2LZ, and then C2LA again.
		synchronized (threadNamePrefix) {						// Keep a consistent thread name sequence
			threadName = threadNamePrefix + threadNameSuffix++ ;
			if (threadNameSuffix > 'Z') threadNameSuffix = 'A' ;		// Roll it over when required
		}
		try {
			workerThread = new Thread(this,threadName);
			// A daemon thread does not keep the JVM running.
			workerThread.setDaemon(true);
			workerThread.start();
			LogWriter.addEntry( 48130 , "Created C2NAS LogZip Fetch Thread [" + threadName + ']');
		} catch (IllegalThreadStateException ex) {
			LogWriter.addEntry( 48631 , "FAILED TO START C2NAS SERVICE THREAD " + ex);
			// Returns false only when the thread refuses to start; otherwise returns true.
			return false ;
		}
		return true ;
	}

	// **** Start a Log Fetch operation !

	boolean startLogFetch(int index) {
		// Refuses while a fetch is PENDING or ACTIVE on that controller. From NEVER, COMPLETE or
		// FAILED it queues a new request and starts a worker when none is alive.
		switch (logFetchStates[index]) {				// Don't start if not in the correct state
			case PENDING :
			case ACTIVE :
				LogWriter.addEntry( 48632 , "UNABLE TO START LOG COLLECTION ON CONTROLLER " + index + "  : " + logFetchStates[index]) ;
				return false ;
		}
		logFetchStates[index] = LogFetchStatus.PENDING ;
		logFetchTimes[index] = new Date() ;
		if (workerThread == null || ! workerThread.isAlive()) start() ;
		return true ;
	}
	
	// ****** renameDirectoryBySerial : Rename a file directory based on the current serial number ******************************

	private void renameDirectoryBySerial() {
		// Chooses the directory name from the controller serials, counting a serial as usable only
		// when it is longer than 7 characters. Example: only controller 1 usable gives mask 2, so
		// its serial is used.
		String oldS = getField(2) ;
		String newS = "" ;
		int mask = 0 ;
		if (serialNumbers[0] != null && serialNumbers[0].length() > 7) mask |= 1 ;
		if (serialNumbers[1] != null && serialNumbers[1].length() > 7) mask |= 2 ;
		switch (mask) {
			case 1 :								// If only using controller 0, use its serial number
				newS = serialNumbers[0] ;
				break ;
			case 2 :								// If only using controller 1, use its serial number
				newS = serialNumbers[1] ;
				break ;
			case 3 :								// If both serial numbers are valid ...
				// Preferring controller 1 when it matches the current name keeps a directory
				// already named after controller 1 from being renamed back and forth.
				if (serialNumbers[1].equals(serialNumbers[0]) ||	// If both serials are identical go w/ 1
					serialNumbers[1].equals(oldS)) {					// If the 'other' matches the file dir name - go with that
					newS = serialNumbers[1] ;
				} else {												// Otherwise go with controller 0's serial number 
					newS = serialNumbers[0] ;
				}
				break ;
			default :
				LogWriter.addEntry( 48514 , "Both Serial Numbers unusable") ;
				newS = oldS ;
				break ;
		}
		if (! newS.equals(oldS)) {						// If the new directory name is not the same as the old ...
			LogWriter.addEntry( 48133 , "Rename directory from " + oldS + " to " + newS) ;
			// The old path is built before setField changes field 2.
			File oldD = new File(DeviceFileStorePoll.fileStoreDir + File.separatorChar + logDirName + File.separatorChar + getField(2)) ;
			setField(2,newS) ;
			File newD = new File(DeviceFileStorePoll.fileStoreDir + File.separatorChar + logDirName + File.separatorChar + getField(2)) ;
			// A failed rename is only logged. Field 2 and the paths still switch to the new name.
			if (!oldD.renameTo(newD)) {
				LogWriter.addEntry( 48634 , "FAILED TO RENAME " + oldD + " to " + newD) ;
			}
			String prefix = DeviceFileStorePoll.fileStoreDir + File.separatorChar + logDirName + File.separatorChar + getField(2) + File.separatorChar ;
			for (int j = 0 ; j < localPaths.length ; j++) {
				// Each file keeps its own name but gets the new directory prefix.
				localPaths[j] = prefix + localPaths[j].substring(localPaths[j].lastIndexOf(File.separatorChar)+1) ;
			}
		}
	}

	// **** Function to output a 'new' event history file *****************************************************************

	private void writeEventFile(StatusStyles events) {
		// Rewrites the whole history file from the table; the FileWriter truncates the old file.
		// An empty table returns without writing, leaving the existing file. Rows are written
		// until the first null, which is how trimOldEvents drops its nulled tail. Each column
		// becomes an element named by eventFieldNames.
		if (events.tableRows.length < 1) return ;
		FileWriter out = null ;
		try {
			out = new FileWriter(localPaths[FILESELECT_EHIST]) ;
			out.write("<?xml version=\"1.0\" ?>\r\n") ;
			out.write("<Report>\r\n") ;
			for (int i = 0 ; i < events.tableRows.length && events.tableRows[i] != null ; i++) {
				out.write("<Event>\r\n") ;
				for (int j = 0 ; j < events.tableRows[i].length ; j++) {
					String s = events.tableRows[i][j] ;
					out.write("<" + eventFieldNames[j] + '>') ;
					out.write(s) ;
					out.write("</" + eventFieldNames[j] + '>') ;
					out.write("\r\n") ;
				}
				out.write("</Event>\r\n") ;
			}
			out.write("</Report>\r\n") ;
			out.close() ;
		} catch (IOException ex) {
			LogWriter.addEntry( 48635 , "FAILED TO RE-WRITE EVENT FILE: " + ex) ;
		}
	}
}
