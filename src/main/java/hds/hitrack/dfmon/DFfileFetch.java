/*
 * Tracks the log and trace streams a device offers in a map keyed by stream name, renders them as
 * an HTML transfer form, and fetches them on a daemon thread. setCollection rebuilds the map from
 * the device model and its controller labels. startFetch calls an entry's start and launches the
 * thread when that returns true and no thread is running. Every 5 seconds the thread sends the
 * start command for REQUESTED entries and polls WAITING entries until the device answers END, then
 * streams the file into a ReportFile. Each device reply replaces the shared documentBuffer, and
 * getDocumentText reads its STATUS:, URL: and MESSAGE: lines.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

class DFfileFetch implements RestartableRunnable
	{
	private static final int errorCodeBase0 = 51000 ;
	private static final String threadNamePrefix = "DFF";
	/**
	 * Shared by all instances so thread names cycle DFFA to DFFZ across devices.
	 */
	private static char threadSuffix = 'A' ;
	static final String simpleTrace = "SIMPLETRACE";
	private static final String detailNncPrefix = "DETAILNNC";
	private static final String normalNncPrefix = "NORMALNNC";
// ======================================================================
	private boolean running ;
	private Thread thread ;
	private String threadName ;
	private DfDevice device ;
	/**
	 * Locked while polling, rendering, rebuilding and looking up, so these never run on the map at
	 * the same time.
	 */
	private Hashtable entries ;
	/**
	 * Holds only the latest device reply, and every getDocumentText call reads from it.
	 */
	private StringBuilder documentBuffer ;
// ======================================================================
	private DFfileFetch ()	{ } ;
	DFfileFetch (DfDevice device)
		{
		this.device = device ;
		entries = new Hashtable () ;
		// A simple trace entry exists even before setCollection runs.
		entries.put (simpleTrace, new DFfileEntry(DFfileEntry.Type.SIMPLE_TRACE, simpleTrace, 0)) ;
		documentBuffer = new StringBuilder (1024) ;
		} ;
// ----------------------------------------------------------------------
	public boolean checkForRestart ()
		{
		// VM terminated thread on errors - or unexpected conditions.
		if ( thread == null ) return false ; // Thread not yet started !
		// Returns true whenever a started thread is no longer alive, which includes the normal
		// exit when nothing is left to poll.
		return ! thread.isAlive() ;
		} ;
// ======================================================================
	String getDocumentText (String startString)
		{
		int start, limit1, limit2 ;
		// Only the first occurrence of the label is used.
		start = documentBuffer.indexOf (startString) ;
		if ( start < 0 ) 
			{
			LogWriter.addEntry (errorCodeBase0 + 101, "Can't find start: " + startString) ;
			return null ;
			}
		
		start += startString.length () ;
		// The value ends at the earlier of the next CR or LF, or at the buffer end; for "STATUS:
		// OK\r\nURL: x" and label "STATUS:" the result is "OK".
		limit1 = documentBuffer.indexOf ("\r", start) ;
		if ( limit1 < 0 ) limit1 = documentBuffer.length () ;
		limit2 = documentBuffer.indexOf ("\n", start) ;
		if (limit2 >= 0 && limit2  < limit1) limit1 = limit2 ;
		if ( limit1 < 0 )
			{
			LogWriter.addEntry (errorCodeBase0 + 102, "Can't find end: " + startString) ;
			return null ;
			}
		return documentBuffer.substring (start, limit1).trim () ;
		} ;
// ----------------------------------------------------------------------
	String htmlTable ()
		{
		StringBuilder htmlString = new StringBuilder (1000) ;
		// Bits 0x0ff0 of the device type pick the model: 192 posts to the DF800 display page, and
		// any other value posts to device detail.
		if ( ((device.getDeviceType ()) & 0xff0) == 192 )	// DF800 model
			htmlString.append ("<form method=post action=\"CGI-DF800DISPLAY\">\n") ;
		else htmlString.append ("<form method=post action=\"CGI-DEVDETAIL\">\n") ;
		htmlString.append ("<input type=\"hidden\" name=\"ref\" value=\"" + device.getReferenceNumber () + "\">\n") ;
		htmlString.append ("<p><table border><caption><strong>Transfer Log Files</strong></caption>") ;
		htmlString.append ("<tr> <th colSpan=4> Log / Trace files available from this Device </th><tr>\n") ;
		synchronized (entries)
			{
			DFfileEntry entry = (DFfileEntry) entries.get (simpleTrace);
			if (entry != null) 	{
				htmlString.append("<tr>");
				htmlString.append (entry.renderCell (3)) ;
				htmlString.append("</tr>\n");
				}
			// NNC rows are drawn only for model 176, whose mask bits from setCollection give four
			// possible stream pairs.
			if ( ((device.getDeviceType ()) & 0xff0) == 176 )	// DF700 model
				{
				htmlString.append("<tr> <th colSpan=2> Normal NAS Log </th> <th colSpan=2>Detail NAS Log </th></tr>\n") ;
				DFfileEntry[] entries ;
				for (int i = 0; i < 4; i++)
					{
					entries = new DFfileEntry[2] ;
					entries[0] = (DFfileEntry) this.entries.get (normalNncPrefix + i) ;
					entries[1] = (DFfileEntry) this.entries.get (detailNncPrefix + i) ;
					// Rows 1 and 3 are dropped when their normal entry is absent, but rows 0 and 2
					// always print, with a not-available note if either log is missing.
					if ( entries[0] == null && (i & 1) == 1 ) continue ;
					htmlString.append("<tr>") ;
					if ( entries[0] != null && entries[1] != null )
						{
						for (int j = 0; j < 2; j++)
							{
							htmlString.append (entries[j].renderCell (1)) ;
							}
						}
					else
						{
						htmlString.append("<td><br></td><td colSpan=3>");
						// Bit 2 of the row index selects the controller: rows 0 and 1 belong to
						// Ctl_0 and rows 2 and 3 to Ctl_1, matching mask bits 0x1/0x2 and 0x4/0x8.
						int control = (i & 2) == 0 ? '0' : '1' ;
						htmlString.append( "NNC " + i + " Not Available - Ctl_" + (char)control + " Not Accessible</td>");
						} ;
					htmlString.append("</tr></p>\n");
					}
				}
			htmlString.append("</table></p>\n") ;
			}
		htmlString.append("<p>Mark the files to be transferred by placing a mark in the box to the left of the filename. Then click the 'Transfer' button.\n<br>Multiple logs may be fetched concurrently, as long as the selections are from different rows in the table.</p>\n");
		htmlString.append("<p><input type=\"submit\" name=\"cmd\" value=\"Transfer\"></p>\n");
		htmlString.append("</form>\n");
		return htmlString.toString () ;
		}
// ----------------------------------------------------------------------
	private void downloadFile (DFfileEntry entry)
		{
		InputStream inputStream = null ;
		URLConnection connection = null ;
		ReportFile reportFile = null ;
		boolean reportOK = false ;
		try
			{
			String reportType = null ;
			// The entry type picks the report type name, and NNC names embed the lower-cased
			// stream name, for example "dfnnormalnnc0_df700".
			switch (entry.type.getCode())
				{
				case 0: // SIMPLE_TRACE
					reportType = ((device.getDeviceType () & 0xff0) == 192)	// DF800 model
						? "dfst_df800"
						: "dfst_df700";
					break;
				case 1: // NORMAL_NNC
					reportType = "dfn" +  entry.streamName.toLowerCase () + "_df700" ;
					break;
				case 2: // DETAIL_NNC
					reportType = "dfd" +  entry.streamName.toLowerCase () + "_df700";
					break;
				default:
					reportType = "dfst_unknown" ;
					break;
				} ;
			reportFile = new ReportFile (this.device, reportType, 'P') ;
			LogWriter.addEntry (errorCodeBase0 + 103, "Creating " + entry.displayName + " in " + reportFile.getFieldValue(9)) ;
			String nasUrl ;
			// note holds the file reference from the END reply; a full http URL is used as is,
			// otherwise it is appended to the controller base URL kept in checkboxName.
			if (entry.note.startsWith ("http")) nasUrl = entry.note ;
				else nasUrl = entry.checkboxName + entry.note ;
			URL url = new URL (nasUrl) ;
			connection = url.openConnection () ;
			// The HTTPS case is detected by class name and given a LoggingHostnameVerifier before
			// connecting.
			if ( connection.getClass ().getName ().contains ("HttpsURLConnection"))
				((HttpsURLConnection)connection).setHostnameVerifier (new LoggingHostnameVerifier()) ;
			connection.connect () ;
			inputStream = new BufferedInputStream (connection.getInputStream ()) ;
			int len ;
			byte[] bytes = new byte[1024] ;
			// Copies 1 KB chunks into the report until read returns 0 or -1.
			while ((len = inputStream.read (bytes)) > 0)
				{
				reportFile.appendBytesWithLength (bytes, len) ;
				} ;
			inputStream.close () ; inputStream = null ;
			reportOK = true ;
			entry.lastChanged = new Date() ;
			entry.status = DFfileEntry.Status.COMPLETE ;
			}
		catch (IOException e)
			{
			LogWriter.addEntry (errorCodeBase0 + 604, "FAILED TO CREATE :" + entry.type + " - " + e) ;
			entry.lastChanged = new Date () ;
			entry.status = DFfileEntry.Status.ERROR ;
			entry.errorDetail = "Fetch Failed" ;
			}
		// reportOK stays false unless the whole stream was copied, and closeReport receives that
		// outcome.
		reportFile.closeReport (reportOK) ;
		} ;
// ----------------------------------------------------------------------
	private void resolveController (DFfileEntry entry)
		{
		StringBuilder builder = new StringBuilder (100) ;
		builder.append ("http://") ;
		// Holds one label per controller: ' ' marks an absent controller, 'A' and 'B' force
		// address 1 or 2, and any other label lets either usable port serve.
		char[] device_controllerFlags = device.getPortLabels () ;
		LocalAddressEntry controllerAddress = null ;
		char ctlr ;
		switch (entry.controller.getCode())
			{
			case 0: // CONTROLLER_0
				ctlr = device_controllerFlags[0] ;
				break;
			case 1: // CONTROLLER_1
				ctlr = device_controllerFlags[1] ;
				break;
			default:	// any other value tries both ports in the next switch
				ctlr = '*' ;
				break;
			} ;
		switch (ctlr)
			{
			case ' ':	// No Controller !
				break ;
			case 'A':		// Controller 0 Required 
				controllerAddress = device.getAddress(1) ;
				break;
			case 'B':		// Controller 1 Required
				controllerAddress = device.getAddress(2) ;
				break;
			default:
				// A port is only used when flag 0x20 is set on its address
				controllerAddress = device.getAddress(1) ;
				if ( controllerAddress == null || (controllerAddress.getStatus() & 0x20) == 0 )
					{
					if ( controllerAddress != null ) LogWriter.addEntry (errorCodeBase0+103, "Port A rejected : 0x" + NetUtil.toHex(controllerAddress.getStatus(), 8)) ;
					controllerAddress = device.getAddress(2) ;
					if ( controllerAddress == null || (controllerAddress.getStatus() & 0x20) == 0 )
						{
						if ( controllerAddress != null ) LogWriter.addEntry (errorCodeBase0+104, "Port B rejected : 0x" + NetUtil.toHex(controllerAddress.getStatus(), 8)) ;
						controllerAddress = null ;
						} ;
					} ;
				break;
			} ;
		// Marks the entry ERROR here and leaves it out of the request, so the next run pass skips
		// it.
		if ( controllerAddress == null ) 
			{
			entry.status = DFfileEntry.Status.ERROR ;
			entry.errorDetail = "Controller Not Found" ;
			LogWriter.addEntry (errorCodeBase0+600, 
				"Port '" + ctlr + "' (" + entry.controller + ") Not Available") ;
			return ;
			} ;
		// Controllers are always addressed over plain http on port 80.
		IpAddressPort ctlrIp = new IpAddressPort (controllerAddress.getIpName (), 80) ;
		builder.append (ctlrIp.host + ':' + ctlrIp.port) ;
		builder.append ('/') ;
		entry.checkboxName = builder.toString () ;
		builder.append (entry.startCommand) ;
		if ( fetchUrl (builder.toString ()) != RequestStatus.OK )
			{
			entry.status = DFfileEntry.Status.ERROR ;
			entry.errorDetail = getDocumentText ("MESSAGE:") ;
			entry.lastChanged = new Date () ;
			}
		else
			{
			entry.status = DFfileEntry.Status.WAITING ;						// Else Waiting
			entry.statusSince = new Date () ;
			// The URL: line of an OK reply is the follow-up command that checkFetchStatus polls.
			entry.note = getDocumentText ("URL:") ;			// Remember the follow-up Command
			} ;
		} ;
// ----------------------------------------------------------------------
	private void checkFetchStatus (DFfileEntry entry)
		{
		// An OK reply means the device is still preparing, so the entry stays WAITING and is
		// polled again on the next pass.
		RequestStatus fetchResult = fetchUrl (entry.checkboxName + entry.note) ;
		switch (fetchResult)
			{
			case OK:
				break ;
			case End:
				// On END, the URL: line names the finished file, and a missing line turns the
				// entry to ERROR with the device's MESSAGE.
				entry.note = getDocumentText ("URL:") ;			// This should be the file name
				entry.lastChanged = new Date () ;
				if ( entry.note == null )
					{
					entry.status = DFfileEntry.Status.ERROR ;
					entry.errorDetail = getDocumentText ("MESSAGE:") ;
					break ;
					} ;
				// On success downloadFile marks the entry COMPLETE, and on an IOException it marks
				// it ERROR.
				downloadFile (entry) ;
// Note : downloadFile Sets Status to Error on fail !!
				break ;
			default:
				entry.status = DFfileEntry.Status.ERROR ;
				entry.errorDetail = getDocumentText ("MESSAGE:") ;
				entry.lastChanged = new Date () ;
				} ;
		} ;
// ----------------------------------------------------------------------
	private RequestStatus fetchUrl (String urlString)
		{
		String logMsg = null ;
		InputStream inputStream = null ;
		URL url = null ;
		try
			{
			url = new URL (urlString) ;
			inputStream = new BufferedInputStream (url.openStream()) ;
			int len ;
			// The previous reply is discarded only after the stream has opened; the failure path
			// below replaces it anyway.
			documentBuffer.setLength (0) ;
			byte[] buffer = new byte[256] ;
			while ((len = inputStream.read (buffer)) > 0)
				{
				// Each chunk is decoded with the platform default charset.
				documentBuffer.append (new String (buffer, 0, len)) ;
				} ;
			}
		catch (MalformedURLException e)
			{
			logMsg = "Malformed URL: (" + url + ")" + e.getMessage () ;
			}
		catch (IOException e)
			{
			logMsg = "URL Fetch (" + url + ") failed: " + e ;
			} ;
		try
			{
			if (inputStream != null) inputStream.close () ;
			}
		catch (IOException e)	{ } ;
		if (logMsg != null)
			{
			LogWriter.addEntry (errorCodeBase0 + 601, logMsg) ;
			documentBuffer.setLength (0) ;
			// A synthetic reply is stored so callers reading MESSAGE: get "Failed to Fetch URL"
			// instead of stale text.
			documentBuffer.append ("STATUS: NG\n") ;
			documentBuffer.append ("MESSAGE: Failed to Fetch URL\n") ;
			return RequestStatus.Fail ;
			};

		String logString = documentBuffer.toString () ;
		// Replies under 100 characters have CR and LF shown as '<' and '>' so the log entry stays
		// on one line.
		if (documentBuffer.length () < 100) logString = logString.replace ('\r', '<').replace ('\n', '>') ;
		LogWriter.addEntry (errorCodeBase0 + 100, "Fetched: (" + urlString + ") " + logString) ;

		String status = getDocumentText ("STATUS:") ;
		LogWriter.addEntry (errorCodeBase0 + 105 , "Result  Status: " + getDocumentText ("STATUS:") + 
			", URL: " + getDocumentText ("URL:") + ", MESSAGE: " + getDocumentText ("MESSAGE:")) ;
		// Matching is case-insensitive: OK maps to OK, END maps to End, and a missing or other
		// status maps to Fail.
		if (status == null) return RequestStatus.Fail ; 
		if (status.equalsIgnoreCase ("OK")) return RequestStatus.OK ;
		if (status.equalsIgnoreCase ("END")) return RequestStatus.End ;
		return RequestStatus.Fail ;
		} ;
// ======================================================================
	public void run()
		{
		try
			{
			HitDFmon.INSTANCE.registerDaemonThread (this) ;
			LogWriter.addEntry (errorCodeBase0 + 101, "DFfileFetch Thread Starting") ;
			while (running)
				{
				boolean anyWaiting = false ;
				DFfileEntry entry ;
				synchronized (entries)
					{
					// The live key set is safe to iterate here because the calls below change
					// entries in place and never add or remove keys.
					for (String key : (Set<String>)entries.keySet ())
						{
						entry = (DFfileEntry) entries.get (key) ;
						switch (entry.status.getCode())
							{
							case 1: // REQUESTED: need to resolve controller
								anyWaiting = true ;
								resolveController (entry) ;
// Note - Errors logged in resolveController
								break;
							case 2: // WAITING
								anyWaiting = true ;
								checkFetchStatus (entry) ;
// Errors logged in checkFetchStatus
								break;
							default:		// No Action Needed
							} ;
						} ;
					} ;
				// The thread ends after a pass that finds nothing requested or waiting, and
				// startFetch starts a new one later.
				running = anyWaiting ;
				if ( running ) NetUtil.sleepMillis (5000) ;
				} ;
			HitDFmon.INSTANCE.deregister(this) ;
			LogWriter.addEntry (errorCodeBase0 + 103, "DFfileFetch Thread Ending !") ;
			}
		catch ( MonitorThreadTerminateException e )
			{
			LogWriter.addEntry (errorCodeBase0 + 100, "DFfileFetch Thread Termination Exception") ;
			}
		catch ( RuntimeException e )
			{
			// After a RuntimeException the thread dies without deregistering, which
			// checkForRestart then reports.
			new StackTraceRecorder (e) ;
			} ;
		} ;
// ======================================================================
	void setCollection ()
		{
		boolean isDF700 = 
			 ((device.getDeviceType ()) & 0xff0) == 176  ;	// DF700 model
		boolean isNas = false ;
		int simpleTraceCount = 1 ;
		int controllerMask, normalCount, detailCount ;

		if ( isDF700 ) 
			{
			DiskArrayStatusPage diskArray = device.getPageCode () ;
			// Byte 3 of the disk array page body equal to 1 means NAS, and a missing page means
			// not NAS.
			isNas = diskArray != null ?
				(diskArray.getPageBody ()[3] == 1) : false ;
			} ;
		// ' ' marks a controller that is not present
		char[] controllerStates = device.getPortLabels () ;
		// Mask bits: 0x1 is controller 0, 0x2 its second NAS stream, 0x4 is controller 1 and 0x8
		// its second NAS stream; two controllers on NAS give 0xF, and two without NAS give 0x5.
		controllerMask =  0 ;
		if ( controllerStates[0] != ' ' )
			{
			controllerMask |= 0x1 ;
			if ( isNas ) controllerMask |= 0x2 ;
			} ;
		if ( controllerStates[1] != ' ' )
			{
			controllerMask |= 0x4 ;
			if ( isNas ) controllerMask |= 0x8 ;
			} ;
		// Each existing entry whose flag bit is still wanted clears that bit, so the bits left
		// afterwards are the streams that still need entries.
		normalCount = detailCount = controllerMask ;
		synchronized (entries)
			{
// Compare common streams and remove missing or over-populated
			for (String key : new ArrayList<String> ((Set<String>)entries.keySet ()))
				{
				// Iterating a copy of the keys lets entries be removed during the loop, and
				// removal by streamName relies on it equalling the key.
				DFfileEntry entry = (DFfileEntry) entries.get (key) ;
				switch (entry.type.getCode())
					{
				case 0: // SIMPLE_TRACE
						if ( simpleTraceCount < 1 ) entries.remove (entry.streamName) ;
						else simpleTraceCount-- ;
						break;
					case 1: // NORMAL_NNC
						// An NNC entry is dropped when its bit is no longer in the mask or was
						// already matched by another entry.
						if ( (entry.flags & normalCount) == 0 ) entries.remove (entry.streamName) ;
						else normalCount &= ~entry.flags ;
						break;
					case 2: // DETAIL_NNC
						if ( (entry.flags & detailCount) == 0 ) entries.remove (entry.streamName) ;
						else detailCount &= ~entry.flags ;
						break;
					} ;
				} ;
			if ( simpleTraceCount > 0 )
				entries.put (simpleTrace, new DFfileEntry (DFfileEntry.Type.SIMPLE_TRACE, simpleTrace, 0)) ;
			int i ;
			int j ;
			// j walks 1, 2, 4, 8 while i counts 0 to 3, so mask 0x5 adds NORMALNNC0, DETAILNNC0,
			// NORMALNNC2 and DETAILNNC2, and the loop stops once both masks are empty.
			for (i = 0, j = 1; normalCount != 0 || detailCount != 0; i++, j <<= 1)
				{
				String key = normalNncPrefix+i ;
				if ( (j & normalCount) != 0 )
					{
					entries.put (key, 
						new DFfileEntry (DFfileEntry.Type.NORMAL_NNC, key, j)) ;
					normalCount &= ~(j) ;
					} ;
				key = detailNncPrefix+i ;
				if ( (j & detailCount) != 0 )
					{
					entries.put (key, 
						new DFfileEntry (DFfileEntry.Type.DETAIL_NNC, key, j)) ;
					detailCount &= ~(j) ;
					} ;
				} ;
			} ;
		} ;
// ----------------------------------------------------------------------
	public boolean start ()
		{
		boolean threadOK = false;
		try
			{
			// Locking the shared constant string serialises suffix allocation across all
			// instances.
			synchronized (threadNamePrefix)
				{
				this.threadName = threadNamePrefix + threadSuffix ;
				if (threadSuffix == 'Z') threadSuffix = 'A' ;
				else threadSuffix++ ;
				} ;
			thread = new Thread(this, this.threadName) ;
			thread.setDaemon (true) ;
			// running is set before the thread starts so run enters its loop.
			running = true ;
			thread.start() ;
			threadOK = true;
			LogWriter.addEntry (errorCodeBase0 + 102, "Created DF File Fetch Thread [" + this.threadName + ']') ;
			}
		catch (IllegalThreadStateException e)
			{
			LogWriter.addEntry (errorCodeBase0 + 603, "FAILED TO START DFfileFetch SERVICE THREAD " + e) ;
			return false ;
			};
		return threadOK;
		}
// ----------------------------------------------------------------------
	void startFetch (String streamName)
		{
		LogWriter.addEntry (errorCodeBase0 + 106, "Starting Fetch of " + streamName) ;
		String tag = "start_" ;
		// A leading "start_" in any case is removed, so both "start_KEY" and "KEY" find the same
		// entry.
		if ( streamName.toLowerCase ().startsWith (tag)) streamName = streamName.substring (tag.length ()) ;
		DFfileEntry entry = null ;
		synchronized (entries)
			{
			entry = (DFfileEntry) entries.get (streamName) ;
			} ;
		if ( entry != null )
			{
			// The thread starts only when the entry accepts the start and no polling thread is
			// active, and an active thread picks the entry up on its next pass.
			if ( entry.start () && ! running ) start() ;
			}
		else LogWriter.addEntry (errorCodeBase0 + 107, "Invalid Start Reference: " + streamName) ;
		} ;
// ----------------------------------------------------------------------
	enum RequestStatus
		{
		/**
		 * OK means the request is accepted but still in progress, End means the file is ready, and
		 * Fail covers network errors and unknown or missing status.
		 */
		OK, Fail, End
		}
// ======================================================================
	}
