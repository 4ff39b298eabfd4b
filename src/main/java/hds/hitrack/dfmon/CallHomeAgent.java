/*
 * Sends pending reports off the machine through a list of transport agents and keeps a dated
 * history of that activity in an XML-style log file. One background thread, started by
 * startActivity and running run, walks the registered agents in order and lets each enabled one
 * send reports through connect, sendFile and disConnect. Between failed rounds it waits retryTime
 * seconds, for at most retryCount rounds, and it pauses while a hold from startHold is active.
 * compressFiles and copyReportToZip pack verified reports into one size-limited zip, rewriting
 * each report's transfer-type marker to match the agent's type. All instances share the static
 * state, and the single lock object serialises history-file writes and thread start and stop
 * decisions; initialise must run first, because it sets the directory and file names that the
 * history and zip code use.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Each instance stands for one transport destination kept in agents. The static members form the
 * one shared call-home engine used by all of them.
 */
class CallHomeAgent implements RestartableRunnable {
    /**
     * Base number for log codes; every LogWriter entry here adds an offset, so cId + 124 gives
     * code 2124.
     */
    protected static int cId = 2000;
    /**
     * Starts with room for 3 agents and grows by 3. Its order gives the 1-based indices used by
     * getAgent and getDetailIndex, and the order in which run tries agents.
     */
    protected static Vector agents = new Vector(3, 3);
    public static String directoryName;
    public static String logFileName;
    public static String siteId;
    public static String zipFileName;
    /**
     * Seconds to sleep between failed rounds; initialise and run reload it from CallHomeRetry.
     */
    protected static int retryTime = 60;
    /**
     * Maximum number of rounds run makes before giving up; reloaded from CallHomeCount.
     */
    protected static int retryCount = 1;
    /**
     * Epoch milliseconds at which the current hold ends; 0 means no hold, and run waits while it
     * is above 0.
     */
    protected static long holdTimeStamp = 0;
    /**
     * Number of outstanding startHold calls not yet matched by stopHold.
     */
    protected static int holdCount = 0;
    protected static String myStatus="Idle";
    protected static Date statusDate= new Date();
    /**
     * Stays at epoch 0 until compressFiles meets its first verified report.
     */
    protected static Date zipFileCreated = new Date( 0 );
    /**
     * Rebuilt by each compressFiles call with the reports that went into the zip.
     */
    protected static List zipList = null;
    /**
     * 'P' unless compressFiles put at least one incident ('I') report into the zip.
     */
    protected static char callType = 'P';
    /**
     * True while the CHA thread is wanted. startActivity checks it to avoid a second thread,
     * stopActivity clears it to stop the loop, and run clears it on exit.
     */
    protected static boolean threadAllowed = false;

    public static Object lock = new Object();  // Single lock for all threads
    /**
     * The one running thread; checkForRestart and stopActivity interrupt it.
     */
    private static Thread agentThread=null;
    /**
     * Reset by run after each agent attempt, so checkForRestart measures time since the last
     * progress, not since thread start.
     */
    private static Date threadStartTime=null;
    private String label;
    /**
     * Set from the configuration form by checkConfig; run skips agents whose flag is false.
     */
    protected boolean enabled = false;
    protected long maxZipFileSize = 0;

    static void addAgent(CallHomeAgent agent){
        agents.addElement(agent);
    }

    /**
     * Ignores the file name apart from logging it; any call asks startActivity for a thread and
     * always returns true. A blank name marks the restart check made by initialise.
     */
    static boolean addFile (String fileName) {
    if ( fileName.trim().length()<1 ) {
            // We are just checking for old files after a system restart
            LogWriter.addEntry(cId + 124, "Starting Transport Agent: Check for old files");
        } else {
            LogWriter.addEntry(cId + 117, "Add File: "+fileName);
        }
        startActivity();
        return true;
    }

    /**
     * Appends one ACTION block to the history file named by logFileName. When the file is new, an
     * explanatory comment header goes first.
     */
    void addLogEntry ( String header, String entry, ReportFile detail){
        // Log Entry stored in an XML format
      Date d = new Date();
      boolean firstTime = false;
      PrintWriter out = null;
      LogWriter.addEntry(cId + 121, "CallHome LogEntry: ["+header+"] "+entry);
      // Held on the shared lock so this append cannot overlap deleteLogEntries, which rewrites the
      // whole file under the same lock.
      synchronized (CallHomeAgent.lock) {
          // Synchronized, so only one agent can write at a time
          try {
              // Open file in Append Mode, and Write the whole lot out
              java.io.File f = new File(logFileName);
              // A file shorter than 20 bytes counts as empty and gets the header again;
              // deleteLogEntries uses the same threshold.
              if (!f.exists() || f.length()<20) {
                  firstTime=true;
              }
              // The second FileWriter argument opens the file in append mode, so earlier entries
              // are kept.
              out = new PrintWriter ( new java.io.FileWriter(logFileName, true) );
              if (firstTime) {
                  out.println("<!-- To make this file into an XML document, add :-");
                  out.println("  <?xml version=\"1.0\" standalone=\"yes\"?>");
                  out.println("  <CallHomeActivity>");
                  out.println("to the start of the document, and :-");
                  out.println("  </CallHomeActivity>");
                  out.println("to the end of the file -->");
                  out.println("  ");
              }
              // The millisecond timestamp must stay the last attribute. deleteLogEntries reads
              // from just after timestamp=" up to the last quote on the line, so for
              // timestamp="5000"> it parses 5000.
              out.println("<ACTION date=\""+ NetUtil.formatDate(d,NetUtil.slashDate)
                      + "\" time=\"" + NetUtil.formatDate(d,NetUtil.timeOfDay)
                      + "\" timestamp=\"" + d.getTime() +"\">");
              out.println("<AgentType>" +this.getType() + "</AgentType>");
              out.println("<AgentDest>" +this.getDestination() + "</AgentDest>");
              out.println("<Code>" +header + "</Code>");
              out.println("<Text>" + entry + "</Text>");
              out.println("<CallType> </CallType>");
              // Detail lines use report fields by index; field 8 is the same name compressFiles
              // uses for zip entry names.
              if (detail != null) {
                  out.print("<Detail name=\"" + detail.getFieldValue(8));
                      out.print("\" siteid=\""+detail.getFieldValue(3));
                  out.println("\">"+detail.getFieldValue(1)+ " "
                          + detail.getFieldValue(2) + "</Detail>");
                  out.println("<Name>" + detail.getFieldValue(5) + "</Name>");
                  out.println("<Location>" + detail.getFieldValue(6).trim() + "</Location>");
                  // Report type 'P' is labelled Periodic, and any other letter is labelled
                  // Incident.
                  out.println("<ReportType>" + detail.getFieldValue(7)
                          + (detail.getReportType()=='P'?" Periodic":" Incident")
                          +"</ReportType>");
              }
              out.println("</ACTION>");
              out.println(" ");
          } catch (InterruptedIOException e) {
                // Interruption during file I/O unwinds the whole thread; the finally block still
                // closes the writer. Other I/O failures are only logged.
                throw(new MonitorThreadTerminateException(true));
          } catch (IOException e) {
            LogWriter.addEntry(cId + 522, "FAILED TO WRITE CALL-HOME HISTORY ENTRY: "+e);
          } finally {
             if (out != null) {
                out.close();
            }
          }
      }
    }

    /**
     * Applies the configuration form to this agent and reports whether anything changed.
     */
    SettingValue checkConfig(HTTPService httpserv) {
        String result;
        boolean changed = false;
        boolean myValue = false;

        // A missing cfg_chaenabled parameter means the checkbox was unchecked, and any value other
        // than "on" also means disabled.
        result = httpserv.getParam("cfg_chaenabled");
        if (result== null){
            myValue = false;
        }else if (result.equalsIgnoreCase("on")){
            myValue = true;
        }

        if (myValue != enabled) {
            enabled = myValue;
            changed = true;
        }

        // Typing "delete" removes this agent from the shared list; run's cloned copy keeps the
        // agent until that round ends.
        result = httpserv.getParam("cfg_chadelete");
        if (result != null && result.equalsIgnoreCase("delete")) {
            agents.removeElement(this);
            changed = true;
        }

        return new SettingValue(changed);
    }

    /**
     * Returns true while the enumeration still has elements.
     */
    static boolean checkForEnd(Enumeration e){
            return e.hasMoreElements();
    }

    public boolean checkForRestart (){
        // Returns true if a new thread needs to be started
        if (!threadAllowed) {
            // With no thread wanted, a restart is never requested.
            return false;
        }
        // Check for Thread too Old, if found, Kill it
        if (threadStartTime != null) {
            // Age in milliseconds; the limit is 3600000 × 5 = 18,000,000 ms. The interrupt only
            // asks the thread to stop.
            long age = (new Date()).getTime() - threadStartTime.getTime();
            // If it has been alive for over 5 hours, message for Diagnosis
            if (age>(3600000L*5L)) {
                LogWriter.addEntry(cId + 604, "KILLING CALL HOME THREAD !");
                // Interrupt it - Keep Your Fingers Crossed
                agentThread.interrupt();
            }
        }
        // True only once the thread has actually ended, so an interrupted thread that is still
        // alive gives false until it exits.
        return (!agentThread.isAlive());
    }


    protected boolean compressFiles() {
        //  Return: True if Compression Finished OK
        //      A zipped file is created in the directory specified by the
        //      property 'FTPdirectory', with the name specified by the
        //      property 'ZipFileName'
        //  The total compressed size allowed in the zip file is read from
        //      the property 'ZipSizeLimit'
        ZipOutputStream dest = null;
        ZipEntry ze = null;
        long measure=0;
        boolean ok = false;
        String fn = null;
        String previousFn = null;
        long fileSize=0;
        long copiedSize=0;
        long zipSize=0;

        // Read the maximum Zip File size from the configuration
        final String defaultZipFileSize="15t";
        // Reads a number followed by a one-letter unit. NumberFormat.parse stops at the first
        // non-numeric character, so "15t" gives 15.
        String szZip=Config.getStringValueOrDefault("ZipSizeLimit", defaultZipFileSize);
        NumberFormat  n=NumberFormat.getNumberInstance();
        long setting=0;
        try{
            setting = n.parse(szZip).longValue();
        }catch (ParseException pe){
            // On a parse failure the count falls back to 15, but the unit is still taken from the
            // last character.
            setting = 15;
            LogWriter.addEntry(cId + 616, "ZipSizeLimit Value '"
                    +szZip+"' Not Readable: "+pe);
        }
        // The last character, uppercased, picks the unit. A value ending in a digit, such as "2",
        // falls to the megabyte case: 2 × 1024 × 1024 = 2,097,152 bytes.
        switch (szZip.toUpperCase().charAt(szZip.length()-1)){
            case 'K':
                //Kilobytes
                measure = setting*1024;
                break;
            // With the default getSpeed of 10,485,760, "15t" gives 15 × 62,914,560 = 943,718,400
            // bytes.
            case 'T':
                //Minutes (6 times the link speed)
                measure = setting*(getSpeed()*6);
                break;
            // "30s" gives 30 × (10,485,760 / 10 = 1,048,576) = 31,457,280 bytes; "500k" in the
            // case above gives 512,000.
            case 'S':
                //Seconds (a tenth of the link speed)
                measure = setting*(getSpeed()/10);
                break;
            default:
                //Megabytes
                measure = setting*1024*1024;
        }

        if (Config.hasFlag(2)) {
            LogWriter.addEntry(cId + 432, "Compressing files, Max Size("
                    +szZip+")=" +measure);
        }
        try {
            // Both results are reset on each call, so they describe only the zip built now.
            zipList = new LinkedList();
            callType = 'P';
            // Grouped by name so that consecutive reports with the same field 8 can share one zip
            // entry.
            ReportFile[] q = ReportFile.getReportsGroupedByName();
            for (int i=0;i<q.length;i++) {
                ReportFile rf = q[i];


                // Only reports verified as fully written are considered. If none qualifies, no zip
                // is opened and any existing zip file is left as it is.
                if (rf.verifyFileWritten()) {
                    zipFileCreated = new Date();
                    if (dest == null) {
                        // Create the output zip file
                        java.io.File f = new File(directoryName+File.separatorChar+zipFileName);
                        // The zip is created at the first qualifying report, after any earlier
                        // file of that name is deleted.
                        if (f.exists()) { f.delete(); }
                        dest = new ZipOutputStream(new FileOutputStream(f));
                    }
                    // Size of the report's backing file
                    fileSize = (new File(rf.getFieldValue(9))).length();

                    // Field 9 is the path of the report's backing file, whose raw length is
                    // checked against the limit.
                    LogWriter.addEntry(cId+116, "Adding "+rf+" ("
                            + fileSize + ") to: " + zipSize);
                    // zipSize only grows when an entry is closed. For example, with a limit of
                    // 2,097,152, zipSize 1,500,000 and a 700,000-byte file, the report is skipped
                    // and stays out of zipList.
                    if ((zipSize+fileSize)>measure) {
                        // Do not include in ZIP file, as it is too big !
                        LogWriter.addEntry(cId+115, "Report "+rf+" ("
                                + fileSize + ") too big: " + zipSize);
                    } else {
                        String sn = rf.getFieldValue(8);
                        // A change of name closes the previous entry and adds its compressed size
                        // to the running total before a new entry starts.
                        if ( !sn.equals(previousFn) ) {
                            // Beginning of a new file
                            if (ze != null) {
                                ze.setSize(copiedSize);
                                dest.closeEntry();
                                // Update the compressed size so far
                                zipSize += ze.getCompressedSize();

                            }
                            // A name with a dot is used as it stands; otherwise the site id is
                            // appended, so "abc" with siteId "S1" becomes "abc.S1".
                            previousFn = sn;
                            // Beginning of a new record type -
                            //   Write Each distinct file, to its own entry
                            if (sn.indexOf('.') >= 0){
                                // Already has a location extension, so use as is.
                                fn=sn;
                            }else{
                                // No Location on Filename, so add it..
                                fn = sn + "." + siteId;
                            }
                            ze = new ZipEntry(fn);
                            // The entry takes the timestamp of the first report in its group.
                            ze.setTime(rf.getTimestamp());
                            dest.putNextEntry(ze);
                        }
                        if (Config.hasFlag(2)) {
                            LogWriter.addEntry(cId+402,"Compressing File "+rf.toString()+" -> "+fn);
                        }
                        // Appends this report's bytes to the current entry; a thrown IOException
                        // ends the whole compression.
                        copiedSize = copyReportToZip(rf,dest);

                        // Remember the report as compressed into the Zipfile
                        zipList.add ( rf );
                        // Any incident report in the zip makes it an incident call
                        if (rf.getReportType()=='I') { callType = 'I'; }
                    }
                }
            }

            // Close the output stream
            if (dest != null) { dest.close(); }
            // Cleared after closing so the failure cleanup below does not close the stream again;
            // ok is set only after every report has been handled.
            dest = null;
            ok = true;
        }catch (ZipException zne) {
            // Zip and I/O failures are logged, and the method returns false after the open stream
            // is closed with errors ignored. Interruption instead unwinds the thread.
            LogWriter.addEntry(cId + 604, "ZIP EXCEPTION - "+zne);
        }catch (InterruptedIOException e) {
            throw(new MonitorThreadTerminateException(true));
        }catch (IOException ioe) {
            LogWriter.addEntry(cId + 605, "IOException - "+ioe);
        }
        if (!ok) {
            try {
                if (dest != null) { dest.close(); }
            }catch (IOException ioe) {
            }
        }
        return ok;
    }

    /**
     * Streams the report file into the open entry in chunks. The chunk holding byte
     * getTransferOffset is patched before it is written.
     */
    private long copyReportToZip(ReportFile rf, ZipOutputStream dest) throws IOException {
        //  Purpose: Copy report into the open zip file
        //  Arguments:
        //      rf:         The report to copy
        //      dest:       The open zip file stream
        //  Returns: File Size
        //  Notes:
        //      Rewrites the transfer type marker in the copied data to
        //      match this agent's type
        File rpt;
        InputStream in=null;
        byte[] data = new byte[1000];
        int dataBytesRemaining=0;
        // An offset below 1 marks the marker as already handled, so the data is copied unchanged.
        int toCut = rf.getTransferOffset();
        int CUTLIMIT=200;
        boolean found=false;

        rpt = new File(rf.getFieldValue(9));
        in = new BufferedInputStream(new FileInputStream(rpt));
        if (toCut<1) {
            found=true;
        }
        long compareSize=0;
        // Reads until the stream reports no more available bytes.
        while ( in.available() > 0 ){
            // Get a new chunk of data (Plus 200 bytes)
            //  If we are within 200 of the first data
            compareSize=dataBytesRemaining+data.length;
            // If the marker would fall within the last 200 bytes of the next read, the buffer
            // grows by 200. With offset 950 and nothing yet read, 950 < 1000 < 1150, so a
            // 1200-byte buffer is used and the marker is not split between reads.
            if (!found && toCut<compareSize && compareSize<(toCut+CUTLIMIT)){
                data = new byte[data.length+CUTLIMIT];
            }
            long oldBytesRemaining=dataBytesRemaining;
            int read = in.read(data);
            dataBytesRemaining += read;
            // The marker is in this chunk once the running total passes the offset.
            if (!found && toCut<dataBytesRemaining) {
                // This is where we update the 'Xfer Type' etc...
                found=true;
                // Position within this chunk: offset minus the bytes before this read. With offset
                // 1500 and 1000 bytes read earlier, p is 500.
                int p = (int) (toCut-oldBytesRemaining);
                if (p>=0 && p<=read){	// Xfer Type offset is within this buffer
                    // Binary reports carry a one-byte 'F' flag, which becomes 'D', 'M' or 'H'
                    // according to getType.
                    if ( rf.isBinary() ) {
                        // Update the Binary 'F' flag
                        if (data[p]== 'F') {
                            if ( getType().equals("DialUp") ) {
                                    data[p]='D';
                            } else if ( getType().equals("SMTP") ) {
                                data[p]='M';
                            } else if ( getType().equals("HTTPS") ) {
                                data[p]='H';
                            } else {
                                LogWriter.addEntry(cId+609, "UNKNOWN TYPE! "+getType());
                            }
                        } else {
                            LogWriter.addEntry(cId+638, "INVALID XFER DATA 0x"
                                    +NetUtil.toHex(data[p],2)+" AT "+toCut);
                        }
                    } else {
                        // This is an ASCII substitution
                        String s = new String ( data, p, "<XferType>FTP   </XferType>".length() );
                        // ASCII reports carry a 27-byte XferType element. Each replacement is
                        // padded to the same 27 bytes, so file length and later offsets do not
                        // change.
                        if ("<XferType>FTP   </XferType>".equals(s)) {
                            // Substitute with the correct string
                            byte[] q = new byte[0];
                            // An unrecognised type leaves q empty, so nothing is overwritten.
                            if ( getType().equals("DialUp") ) {
                                q = "<XferType>DialUp</XferType>".getBytes();
                            } else if ( getType().equals("SMTP") ) {
                                q = "<XferType>SMTP  </XferType>".getBytes();
                            } else if ( getType().equals("HTTPS") ) {
                                q = "<XferType>HTTPS </XferType>".getBytes();
                            } else {
                                LogWriter.addEntry(cId+609, "UNKNOWN TYPE! "+getType());
                            }

                            for (int i=0;i<q.length;i++){
                                data[p+i]=q[i];
                            }
                        } else {
                            LogWriter.addEntry(cId+639, "INVALID XFER DATA "+s+" AT "+toCut);
                        }
                    }
                } else {
                    // A computed position outside the bytes just read is only logged, and the
                    // chunk is copied unchanged.
                    LogWriter.addEntry(cId+637, "INVALID XFER OFFSET: 0 > "+p + " > "+read);
                }
            }
            // Writes exactly the bytes read, including any patch.
            dest.write(data,0,read);
        }
        // Close the file
        try {
            // A close failure is only logged; the byte count is still returned.
            in.close();
        } catch (IOException e) {
            // Should never happen ??
            LogWriter.addEntry(cId+511, "FILE CLOSURE PROBLEM: ["
                    + rf.getFieldValue(9)
                    + "] - " + e );
        }
        // Total bytes read from the report, which compressFiles keeps as copiedSize.
        return dataBytesRemaining;
    }

    /**
     * The base agent never connects, so its sendFiles returns false at the first verified report.
     */
    boolean connect() {
        return false;
    }

    /**
     * The base agent counts no proxy users.
     */
    int countOwnProxyUsers(String destination) {
        return 0;
    }

    /**
     * Sums, over every registered agent, how many proxy users that agent has for the given
     * destination.
     */
    static int countAllProxyUsers(String destination) {
        int result=0;

        Enumeration e = agents.elements();
        for (;e.hasMoreElements();){
            result += ((CallHomeAgent)e.nextElement()).countOwnProxyUsers(destination);
        }
        return result;
    }

    /**
     * Rewrites the history file through a .cpy copy, dropping ACTION blocks older than
     * CallHomeDisplayTime hours (default 24).
     */
    static void deleteLogEntries() {
    // Removes Log Entries older than a certain number of hours
        boolean keep = true;
        Date d = new Date();
        int count=0;
        String xmlTimeStamp = "timestamp=\"";
        String line = null;
        int start=0;
        int end=0;
        long ts = 0;
        boolean interrupted=false;
        PrintWriter out = null;
        BufferedReader in = null;

        String logCopy = logFileName + ".cpy";

        // With the default of 24 hours, the boundary is the current time minus 86,400,000 ms.
        long dt = Config.getIntValueOrDefault ( "CallHomeDisplayTime", 24 );
        synchronized(lock) {
            long boundary = d.getTime() - (dt * 3600L * 1000L);
            try {
                java.io.File f = new File(logFileName);
                // A missing or near-empty file needs no pruning; returning here still releases the
                // lock.
                if (!f.exists() || f.length()<20) {
                    return;
                }
                // The copy is written under the lock, so addLogEntry cannot append to the original
                // in the meantime.
                out = new PrintWriter ( new FileWriter(logCopy) );
                in = new BufferedReader( new FileReader(logFileName) );

                // keep carries over from the last ACTION line to the lines that follow, so a block
                // is kept or dropped as a whole. Header lines before the first ACTION are kept
                // because keep starts true.
                while ( (line = in.readLine())!=null){
                    if (line.startsWith("<ACTION")) {
                        // Takes the text between timestamp=" and the last quote on the line; an
                        // unparsable value becomes 0 and is dropped as old.
                        start = line.indexOf(xmlTimeStamp)+xmlTimeStamp.length();
                        end = line.lastIndexOf('"');
                        try {
                            ts = Long.parseLong(line.substring(start,end));
                        } catch (NumberFormatException e) {
                            ts = 0;
                        }
                        if (ts < boundary) {
                            keep = false;
                            count++;
                        } else {
                            keep = true;
                        }
                    }
                    if (keep) {
                        out.println(line);
                    }
                }

                // Both streams are closed and nulled before the swap, so the cleanup below skips
                // them. The original is then deleted and the copy renamed into its place.
                out.close();                    out = null;
                in.close();                     in = null;
                f.delete();
                java.io.File g = new File(logCopy);
                g.renameTo(f);
                LogWriter.addEntry(cId+120, "Deleted old entries from Call-Home logFile");

            } catch (InterruptedIOException e) {
                // The interrupt flag is set again and remembered. The termination exception is
                // raised only after the lock has been released.
                Thread.currentThread().interrupt();
                interrupted=true;
            } catch (IOException e) {
              LogWriter.addEntry(cId + 619, "FAILED TO MAINTAIN CALL-HOME LOGFILE:-"+e);
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in!= null){
                    in.close();
                }
            } catch (InterruptedIOException e) {
                Thread.currentThread().interrupt();
                interrupted=true;
            } catch (IOException e) {
                // Who cares ?
            }

            // Note the deletion of old entries
            if (count>0){
                // Records the purge as a new entry through a throwaway instance, so its type and
                // destination read "base". Calling it while holding the lock works because Java
                // monitors are reentrant.
                new CallHomeAgent().addLogEntry("Delete Log Entries",
                        String.valueOf(count)+" Entries older than "
                        +dt+" hours removed", null);
            }
        }
        if (interrupted) {
            throw(new MonitorThreadTerminateException(false));
        }
    }

    void disConnect() {
    }

    /**
     * Takes a 1-based index; 1 returns the first agent, and 0 or anything above the count returns
     * null.
     */
    static CallHomeAgent getAgent(int index){
    // Purpose: Retrieve the Indexed Agent object
        if (--index < 0 || index >= agents.size()) {
            return null;
        } else {
            return (CallHomeAgent) agents.elementAt(index);
        }
    }

    static int getAgentCount(){
        return agents.size();
    }

    static Enumeration getAgentsEnumerator(){
        return agents.elements();
    }

    String getDestination() {
        return "base";
    }


    void getDetailConfig(StringBuffer buf){
        // The field names match the parameters read by checkConfig. The trailing </table></p>
        // closes markup that the caller must already have opened.
        buf.append("<tr> <th>Enabled ?</th>");
        buf.append("<td><input type=\"checkbox\" name=\"cfg_chaenabled\"");
        if (enabled) {
            buf.append(" checked ");
        }
        buf.append("></input></td></tr>\n");
        buf.append("<tr> <th>Delete ?</th>");
        buf.append("<td><input type=\"input\" name=\"cfg_chadelete\" value=\"\"");
        buf.append(" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
        buf.append("</table></p>\n");
        buf.append("<p>Type 'delete' in the Delete ? box and click Submit to delete the above Transport Agent.</p>");
    }

    /**
     * Returns the index only when both parts of a detail such as "1 base" match an agent, and 1 in
     * every other case. The destination is compared with its spaces removed, so "site A" matches
     * "siteA".
     */
    static int getDetailIndex (String detail) {
    // This gathers and checks details of a specified agent
    // using an index and name to ensure that the required
    // agent has portions that match.
    // String is of format '<index> <destination>'
    // e.g. '1 base'

        String destination;
        int index;
        if (detail==null) {
            return 1;
        }
        StringTokenizer t = new StringTokenizer(detail);
        if (t.countTokens()!=2){
            return 1;
        }else{
            try{
                // Try and build agent index and destination out of parms
                index = Integer.parseInt(t.nextToken());
                // An index of 0 passes this test, but elementAt(-1) then throws, and the catch
                // below also returns 1.
                if (index<0 || index > agents.size()) {
                    return 1;
                }
                destination=((CallHomeAgent) agents.elementAt(index-1)).getDestination();

                // Remove any embeded Spaces
                destination=NetUtil.removeSpaces(destination);
                if (!destination.equals(t.nextToken())){
                    return 1;
                }
                return index;
            }catch (Exception e) {
                // Interruption exceptions are recognised by class name and end the thread; any
                // other exception is logged and yields 1.
                String excName= e.getClass().getName();
                if ("java.io.InterruptedIOException".equals(excName) || "java.lang.InterruptedException".equals(excName)) {
                    // Tear up the floor boards
                    throw(new MonitorThreadTerminateException(true));
                }
             LogWriter.addEntry(cId + 813, "EXCEPTION IN CallHomeAgent.getDetailIndex("+detail+") - "+e);
              return 1;
            }
        }
    }

    /**
     * Writes one option per choice, marking the one equal to current (ignoring case) as selected,
     * then closes the select and the row. The caller writes the opening select tag.
     */
    protected void getDetailConfigSecurity(StringBuffer buf,String[] choices,String current){
        for (int i=0;i<choices.length;i++){
            buf.append("<option value=\"");
            buf.append(choices[i]);
            if (current.equalsIgnoreCase(choices[i])){
                buf.append("\" selected>");
            } else {
                buf.append("\">");
            }
            buf.append(choices[i]);
        }
        buf.append("</select></td></tr>\n");

    }

    /**
     * Form text for the enabled flag.
     */
    String getEnabled() {
        return enabled?"yes":"no";
    }

    String getLogDetail(){
        return "Base";
    }

    static CallHomeAgent getNextAgent(Enumeration e) {
        return (CallHomeAgent)e.nextElement();
    }

    /**
     * Builds the status text from the message and the time it was set by setStatus.
     */
    static String getStatus(){
        return myStatus+" (since "+NetUtil.formatDate(statusDate, NetUtil.slashDateTime)+").";
    }

    String getTarget() {
        return "base";
    }

    String getType() {
        return "base";
    }

    /**
     * 10 × 1024 × 1024 = 10,485,760, the rate used by the 'T' and 'S' units in compressFiles.
     */
    long getSpeed() {
        // Default transfer speed
        return 1024*1024*10;
    }

    /**
     * Must run before any file work, because directoryName, zipFileName and logFileName stay null
     * until now.
     */
    static void initialise() {
        directoryName=Config.getStringValueOrDefault ( "FTPdirectory", "ftpDir" );
        zipFileName=Config.getStringValueOrDefault ( "ZipFileName", "dfmon.zip" );
        siteId=Config.getStringValueOrDefault ( "SiteId", "NOT_SET" );
        // These defaults of 180 seconds and 10 rounds replace the field initialisers of 60 and 1.
        retryTime=Config.getIntValueOrDefault ( "CallHomeRetry", 180 );
        retryCount=Config.getIntValueOrDefault ( "CallHomeCount", 10 );
        logFileName = directoryName+File.separatorChar
                +Config.getStringValueOrDefault ( "CallHomeLogFile", "logFile" );
        // Reports, history and zip are written in this folder
        new File(directoryName).mkdirs();
        // Loads stored reports before the thread starts, so reports left from before a restart are
        // sent.
        ReportFile.loadReportStore();
        // Start a chained call home activity
        addFile ( "" );
    }

    static boolean isRunning() {
        return threadAllowed;
    }

    /**
     * Body of the CHA thread. It repeats send rounds until all reports are gone, the rounds run
     * out or a stop is requested, then clears the shared thread state.
     */
    public void run (){
        int sendAttempt=0;
        boolean ok=false;
        try {
            // Housekeeping
            threadStartTime=new Date();
            // Set here as well as in start, and the thread registers with HitDFmon so a global
            // halt can reach it.
            threadAllowed = true;

            // Register This Thread for Global Halt
            HitDFmon.INSTANCE.registerDaemonThread(this);

            LogWriter.addEntry(cId+105,"Starting");
            setStatus("Starting");

            // Nothing to do if there are no reports
            if (ReportFile.getReportCount() == 0) {
                // With no reports, ok is already true, so the loop is skipped and the thread ends
                // at once.
                ok = true;
            }

            while (!ok && threadAllowed
                    && sendAttempt<retryCount
                    && (ReportFile.getReportCount()>0)) {
                // Read New Configuration
                retryTime=Config.getIntValueOrDefault ( "CallHomeRetry", retryTime );
                // Configuration is reread each round; the current value is the default when a key
                // is absent.
                retryCount=Config.getIntValueOrDefault ( "CallHomeCount", retryCount );
                siteId=Config.getStringValueOrDefault ( "SiteId", siteId );

                // Check for Hold
                while (holdTimeStamp>0) {
                    // Checks the hold once a second until its end time passes. An interrupt clears
                    // the hold and the wait goes on.
                    if ( (new Date()).getTime()>=holdTimeStamp ) {
                        // Removal of Hold
                        holdTimeStamp=0;
                        LogWriter.addEntry(cId + 210, "Hold Expired !");

                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            // Go On anyway
                            holdTimeStamp=0;
                            LogWriter.addEntry(cId + 210, "Hold Interrupted");
                        }
                    }
                }

                // Clone the list of Agents, and Get an Enumeration on Elements
                Enumeration e = ((Vector)agents.clone()).elements();
                // The clone lets checkConfig remove agents without disturbing this round. An empty
                // list leaves ok false, so the round counts as failed.
                if (!e.hasMoreElements()) {
                    // No Agents to Report to
                    ok = false;
                }
                // Tries agents in list order until one sends everything; disabled agents are
                // skipped. After each agent threadStartTime is refreshed, which stops
                // checkForRestart from treating a long run as a hung thread.
                while (e.hasMoreElements() && !ok) {
                    // Get the Next Agent
                    CallHomeAgent agent = (CallHomeAgent)e.nextElement();
                    if (agent.enabled) {
                        // Try this Agent (Its Enabled)
                        LogWriter.addEntry(cId + 114, "Using Agent:" + agent.getDestination());
                        setStatus("Using Agent: " +agent.getDestination());

                        // Check all REPORT files, and adjust config files
                        ReportFile[] q = ReportFile.getReportsGroupedByName();
                        for (int i=0;i<q.length;i++) {
                            // Reports whose name starts with htdf_cfg are passed to modifyReport
                            // for this agent before sending.
                            if (q[i].getFieldValue(8).startsWith("htdf_cfg")){
                                HitDFmon.INSTANCE.modifyReport(q[i],agent);
                            }
                        }

                        // Pump files through this agent
                        ok = agent.sendFiles();
                    }

                    // Housekeeping: Update run Date of this Thread
                    //  for detecting looping Threads
                    threadStartTime=new Date();
                }
                // We have had a go, Sleep before restart attempt
                try {
                    // Sleeps only after a failure when another round remains. With retryCount 10,
                    // the ninth round (sendAttempt 8) sleeps and the tenth does not.
                    if ( !ok &&  sendAttempt+1<retryCount) {
                        // Not done all the retries yet
                        setStatus("Sleeping for "+String.valueOf(retryTime)+" seconds, before attempt "+String.valueOf(sendAttempt+2)+" of "+retryCount);
                        Thread.sleep( retryTime * 1000 );
                    }
                } catch (InterruptedException ie) {
                    LogWriter.addEntry(cId+507, "INTERRUPTED: "+ie);
                    Thread.currentThread().interrupt();
                    threadAllowed=false;
                }

                // Check for any restart opportunities...
                if (ok && (ReportFile.getReportCount()>0)) {
                    // If reports arrived while this round succeeded, the round counter is reset
                    // and another pass starts after a 30-second pause.
                    ok=false;
                    sendAttempt=0;
                    LogWriter.addEntry(cId+101,"Restarting with new files");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                        LogWriter.addEntry(cId+507, "INTERRUPTED: "+ie);
                        Thread.currentThread().interrupt();
                        threadAllowed=false;
                    }
                }

                sendAttempt++;
            }
            // After giving up without an interrupt, the remaining reports are handed to
            // deleteUndelivered; any failure, interrupted or not, then triggers the cleanup
            // e-mail.
            if (!ok && !Thread.currentThread().isInterrupted()) {
                // Thread shutdown - Rename remaining reports
                ReportFile.deleteUndelivered();
            }
            if (!ok){
                // Well, the attemps have run out - Send an EMail regardless
                (new CleanupTask ( 1 )).send();
            }
            // Thread Shut Down - Clear Monitor Flags
            synchronized (lock) {
                // Cleared under the lock, so a startActivity waiting on it sees the thread as gone
                // and can start a new one.
                threadStartTime=null;
                threadAllowed=false;
                HitDFmon.INSTANCE.deregister(this);
            }
        LogWriter.addEntry(cId + 106,"Ending");
        setStatus("Idle");
        } catch  (MonitorThreadTerminateException e) {
            // On this path only the log entry is written; the shutdown block above is not reached.
            LogWriter.addEntry(cId + 106,"Ending (Interrupted)");
        } catch ( RuntimeException t) {
            // Any other runtime failure is recorded and ends the thread.
            new StackTraceRecorder(t);
        }

    }

    /**
     * The base agent fails every send.
     */
    boolean sendFile(ReportFile f) {
        return false;
    }

    /**
     * Keeps sending until the report store is empty. It connects once at the first verified report
     * and deletes each report after a successful send; a connect or send failure returns false so
     * that run moves on to the next agent.
     */
    boolean sendFiles() {
        // Returns true when nothing more todo, else false if another agent required
        boolean connected=false;
        ReportFile rf;
        // This keeps looping while reports exist. A report that fails verifyFileWritten is deleted
        // there, so the loop ends.
        while (ReportFile.getReportCount()>0){
            // The store is reread on each pass, so reports added during sending are picked up.
            ReportFile[] q = ReportFile.getReports();
            for (int i=0;i<q.length;i++) {
                rf = q[i];
                if (rf.verifyFileWritten()) {
                    LogWriter.addEntry(cId+112,"Sending File "
                            + rf.getFieldValue(9));
                    setStatus("Sending File " +rf.getFieldValue(9));
                    if (!connected) {
                        connected = connect();
                        if (!connected) {
                            // A failed connect returns without disConnect, since nothing is open.
                            return false;
                        }
                    }
                    // Connection now open
                    if ( sendFile ( rf ) ) {
                        // File is sent
                        rf.delete2();
                    } else {
                        // Send Failed - Try Again with Another route
                        disConnect();
                        // The link is closed before the next agent is tried.
                        return false;
                    }
                }
            }
        }
        // Connection still open ?
        if (connected) {
            disConnect();
        }
        // True only once the store is empty, which lets run end its rounds.
        return true;
    }

    /**
     * Records the message and its time for getStatus.
     */
    static void setStatus(String s){
        myStatus=s;
        statusDate=new Date();
    }

    /**
     * Starts the agent thread as a daemon named CHA and returns threadAllowed. The flag is set
     * before the thread starts, so startActivity sees a thread in progress.
     */
    public boolean start(){
        try{
            threadAllowed=true;

            agentThread = new Thread(this, "CHA");
            agentThread.setDaemon ( true );
            agentThread.start();
            LogWriter.addEntry(cId + 102, "Created Call-Home Agent Thread [CHA]");
        }catch (IllegalThreadStateException ie){
            LogWriter.addEntry(cId + 603, "FAILED TO START CALL-HOME AGENT THREAD "+ie);
        }
        return threadAllowed;
    }

    /**
     * Under the lock, does nothing if a thread is already wanted; otherwise a fresh base instance
     * becomes the Runnable. That instance is not added to agents, and it sends through the agents
     * list.
     */
    static void startActivity() {
        synchronized (lock) {
            if (threadAllowed) {
                return;
            }
            new CallHomeAgent().start();
        }
    }

    /**
     * Only the first call sets the end time, one minute (60,000 ms) from now. Later calls only
     * raise the count and do not extend the hold.
     */
    static void startHold() {
        if (holdCount>0) {
            holdCount++;
        } else {
            holdTimeStamp=(new Date()).getTime();
            // Hold for one minute
            holdTimeStamp+=(1*60000L);
            holdCount=1;
        }
    }

    /**
     * Under the lock, clears the flag so run's loop stops, and interrupts the thread to cut short
     * any sleep or blocking I/O.
     */
    static void stopActivity() {
        // Stop the Active file transfer Thread
        synchronized (lock) {
            if (!threadAllowed) {
                return;
            }
            threadAllowed = false;
                agentThread.interrupt();
            LogWriter.addEntry(cId + 223, "Call Home Activity Stop Requested");
        }
    }

    static void stopHold() {
        // Once every startHold has been matched, the hold is cleared at once; extra calls keep the
        // count at 0.
        if (--holdCount < 1) {
            holdCount=0;
            holdTimeStamp=0;
        }
    }

    /**
     * The base agent contributes no configuration lines.
     */
    void writeConfig(Vector v) {
    }

    /**
     * Asks every registered agent, in list order, to add its configuration to v.
     */
    static void writeConfigAll(Vector v) {
        Enumeration e = agents.elements();
        while (e.hasMoreElements()) {
            ((CallHomeAgent)e.nextElement()).writeConfig(v);
        }
    }
}
