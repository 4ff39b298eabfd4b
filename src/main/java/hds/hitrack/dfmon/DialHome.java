package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * Class DialHome provides dialup transport of compressed files
 * to Hi-Track over a modem on a local serial port.
 */

final class DialHome extends CallHomeAgent implements SerialPortEventListener
{
    static final int cId = 22000;

    static final int recvBufferSize = 4096;

    // State values for serial receive data

    static final int stateDiscard        = -1;
    static final int stateCharCheckEcho  = 100;  // Checking characters for Echo
    static final int stateCharReadCheckCR= 101;  // Reading chars, looking for CR
    static final int stateCharReadCheckLF= 102;  // Reading chars, looking for LF
    static final int stateBinaryInput    = 200;  // Reading Binary data

    static final String myType = "DialUp";

    static final byte CALLTYPE_INCIDENT  = -101;
    static final byte CALLTYPE_PERIODIC  = -102;

    private String phoneNumber;       // Tx to number
    private String comPort;           // name of port used for comms
    private String initString;        // Modem initialization
    private String termString;        // Send on disconnect
    private String sentText;          // text sent to modem - used to strip echo

    private SerialPort        serialPort;      // serial port
    private OutputStream      outputStream;
    private InputStream       inputStream;

    private Thread            thread;
    private Date              sendStart;
    private Object            receiveLock;
    private Object            sendLock;
    private int               state;           // State of input processor
    private int               echoIndex;
    private int               writeIndex;
    private int               readIndex;
    private int               bufferCount;
    private int               speed;            // speed of port
    private int               recvTimeout;

    private int               expectedBytes;
    private byte              checksum;

    private byte[]            receiveBuffer;
    private long              deadline;
    private boolean           initialized;

    /**
     * Default Dial Home Constructor
     */
    DialHome()
    {
        super();
        try {
            phoneNumber = Config.getValue("DialUpNumber");
            Enumeration pnum = CommPortIdentifier.getPortIdentifiers();
            comPort = Config.getValue("DialUpComPort");
            CommPortIdentifier portId;

            // With no port configured, the first serial port found is used.
            while((comPort == null || comPort.length() == 0) && pnum.hasMoreElements()) {
                portId = (CommPortIdentifier)pnum.nextElement();
                if(portId.getPortType()==CommPortIdentifier.PORT_SERIAL) {
                    comPort = portId.getName();
                    break;
                }
            }

            speed       = Integer.parseInt(Config.getValue("DialUpSpeed")) ;
            initString  = Config.getValue("DialUpInit");
            termString  = Config.getValue("DialUpTerm");
            enabled     = Config.getValue("CallHomeEnabled").equalsIgnoreCase("yes");

            initState();
            initialized     = true;

        } catch(CodedException ex) {
            // initialized stays false; fields read before the failure keep their values.
            LogWriter.addEntry(22601,"FAILED TO CONFIGURE - " + ex);
        }
    }

    /**
     * Test Dialup Constuctor
     * @param number dialup number
     */
    DialHome(String number)
    {
        super();

        phoneNumber = number;
        try {
            comPort     = Config.getStringValue("DialUpComPort");
            speed       = Config.getIntValue("DialUpSpeed") ;
            initString  = Config.getStringValue("DialUpInit");
            termString  = Config.getStringValue("DialUpTerm");
            enabled     = Config.getStringValue("CallHomeEnabled").equalsIgnoreCase("yes");

            initState();
            initialized     = true;

        } catch(CodedException ex) {
            LogWriter.addEntry(22701,"FAILED TO CONFIGURE -" + ex);
        }
    }

    /**
     * initialize state variables
     */
    private void initState()
    {
        receiveBuffer   = new byte[recvBufferSize];
        receiveLock     = new Object();
        sendLock        = new Object();
        writeIndex      = 0;
        readIndex       = 0;
        bufferCount     = 0;
        expectedBytes   = -1;
    }

    /**
     * Convert a big-endian byte array field to an integer
     *  @param data buffer to convert
     *  @param offset bytes to skip before start of conversion
     *  @param length of field
     *  @return integer value of field
     */
    private int bytesToInt(byte[] data, int offset, int length)
    {
        // bytes are signed (-128..127)
        // change the negative values to 128..255
        int result = 0;

        for(int i=0; i<length; i++){
            int part = data[offset + i];
            if (part < (byte)0) part=part + 256;
            // E.g. bytes 01 2C give 300, and a single FF gives 255, not -1.
            result = result * 256 + part;
        }
        return result;
    }

    /**
     * check the http configuration - apply if present
     * @param srv HTTPService instantiation
     */
    SettingValue checkConfig(HTTPService srv)
    {
        boolean   changed   = false;
        String    temp;
        int       ntemp;

        temp = srv.getParam("cfg_duphone");
        if(temp != null && !phoneNumber.equals(temp)) {
            phoneNumber = temp;
            changed = true;
        }

        temp = srv.getParam("cfg_duport");
        if(temp != null && !comPort.equals(temp)) {
            comPort  = temp;
            changed = true;
        }

        temp = srv.getParam("cfg_duspeed");
        if(temp != null) {
            try {
                ntemp = Integer.parseInt(temp);
            } catch(Exception ex) {
                // An unparsable speed keeps the current one, so it does not count as a change.
                ntemp = speed;
            }
            if(ntemp == this.speed) {
                // unchanged
            } else {
                speed = ntemp;
                changed = true;
            }
        }

        temp = srv.getParam("cfg_duMinit");
        if(temp != null && !initString.equals(temp)) {
            initString = temp;
            changed = true;
        }

        temp = srv.getParam("cfg_duCterm");
        if(temp != null && !termString.equals(temp)) {
            termString = temp;
            changed = true;
        }
        // A change in the base agent's settings also marks the result as changed.
        SettingValue result = super.checkConfig(srv);
        if(result.flag)
            changed = true;

        return new SettingValue(changed);
    }

    /**
     * Check the connection status
     * @return always true for dial-up
     */
    boolean connect()
    {
        return true;
    }

    /**
     * Count the number of associated proxy users.
     * @param proxyString to extract user from to discount
     * @return always 0 for dial-up
     */
    protected int countOwnProxyUsers(String proxyString)
    {
        return 0;
    }

    /**
     * Return the Destination appropriate to the agent type
     * @return destination string
     */
    String getDestination()
    {
        return HTTPService.encode(comPort + ':' + phoneNumber);
    }

    /**
     * Ask the Agent to dump its dial-up configuration
     * @param sb buffer to append configuration data to
     */
    void getDetailConfig(StringBuffer sb)
    {
        Enumeration pnum = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = null;
        String portName = null;
        int i;

        int portSpeeds[] = { 115200,57600,38400,28800,19200,9600,2400};

        sb.append("<p>Detail configuration for the Dial-Up Agent selected in list above.</p>");
        sb.append("<p><table>\n");

        // Hi-Track Phone Number
        sb.append("<tr> <th>Hi-Track Phone Number:</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_duphone\" value=\"" + HTTPService.encode(phoneNumber));
        sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

        // Local Serial Comms Port
        sb.append("<tr> <th>Local Comms Port</th>");

        sb.append("<td><select name=\"cfg_duport\">");
        // portId is never assigned in this loop, so every serial port is listed.
        while(pnum.hasMoreElements() && portId == null) {
            CommPortIdentifier cpi = (CommPortIdentifier)pnum.nextElement();
            if( cpi.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;
            portName = cpi.getName();
            sb.append("<option value=\"" + portName);
            if(portName.equals(comPort)) {
                sb.append("\" selected>");
            } else {
                sb.append("\">");
            }
            sb.append(portName + "</option>");
        }
        sb.append("</select></td></tr>\n");

        // Speed
        sb.append("<tr> <th>DTE-DCE Baud Rate</th>");
        sb.append("<td><select name=\"cfg_duspeed\">");
        for(i=0; i<portSpeeds.length; i++) {
            sb.append("<option value=\"" + portSpeeds[i]);
            if(speed == portSpeeds[i]) {
                sb.append("\" selected>");
            } else {
                sb.append("\">");
            }
            sb.append(String.valueOf(portSpeeds[i]) + "</option>");
        }
        sb.append("</select></td></tr>\n");

        // Modem Initialization
        sb.append("<tr> <th>Modem Initialisation</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_duMinit\" value=\"" + HTTPService.encode(initString));
        sb.append("\" size=\"40\" maxLength=\"60\"></input></td></tr>\n");

        // Call termination sequence
        sb.append("<tr> <th>Call Termination</th>");
        sb.append("<td><input type=\"text\" name=\"cfg_duCterm\" value=\"" + HTTPService.encode(termString));
        sb.append("\" size=\"40\" maxLength=\"60\"></input></td></tr>\n");

        super.getDetailConfig(sb);
    }

    /**
     *  Build a file reference in the working directory from a name in the buffer
     *  @param data buffer containing the file name
     *  @param start offset of name in the buffer
     *  @param len length of name
     *  @return file reference
     */
    private File resolveFile(byte[] data, int start, int len)
    {
        String name = directoryName + File.separatorChar + (new String(data,start,len)).trim();
        File ff = new File( name );
        return ff;
    }

    /**
     *  Check that a file reference lies inside the working directory
     *  @param ff file reference
     *  @return true if the file is inside the working directory
     */
    private boolean isInWorkingDirectory(File ff)
    {
        try {
            // Canonical paths resolve ".." and links before the two paths are compared.
            String base = new File(directoryName + File.separatorChar).getCanonicalPath();
            // The trailing separator stops a sibling directory whose name starts with the same
            // text from matching.
            if(!base.endsWith(File.separator))
                base = base + File.separator;
            return ff.getCanonicalPath().startsWith(base);
        } catch(IOException ex) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * The List entry for the log
     * @return display name for Log
     */
    String getLogDetail()
    {
        StringBuilder sb = new StringBuilder(80);
        sb.append(myType);
        if(this.enabled)
            sb.append(":         ");
        else
            sb.append(" (disabled): ");

        sb.append(phoneNumber);
        sb.append(" (" + comPort + ':' + speed + ')');
        sb.append(" init(" + initString + ')');
        sb.append(" end(" + termString + ')');
        return sb.toString();
    }

    /**
     * return the Line Speed
     * @return the current speed
     */
    long getSpeed()
    {
        return(speed);
    }

    /**
     * Get the target. This is used as the destination for Radio and Dial Agents
     * @return the phone number of the target
     */
    String getTarget()
    {
        return phoneNumber;
    }

    /**
     * get the agent type
     * @return transport type
     */
    String getType()
    {
        return myType;
    }

    /**
     * Open and initialize the serial port and dial
     * @return true if successful
     */
    private boolean openPort()
    {
        Enumeration pnum = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portID = null;
        CommPortIdentifier cpi;
        String portName;

        if(Config.hasFlag(2)) {
            LogWriter.addEntry(22406,"DialUp Starting:" + comPort + ", Number: "+ phoneNumber);
        }

        // Check port is in the list of available ports
        if(pnum == null) {
            LogWriter.addEntry(22607," *** NO PORTS AVAILABLE ON THIS SYSTEM!");
            return false;
        }

        while(pnum.hasMoreElements() && portID == null) {
            cpi = (CommPortIdentifier)pnum.nextElement();
            if( cpi.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;
            portName = cpi.getName();
            if(Config.hasFlag(2))
                LogWriter.addEntry(22408,"Check Port: " + portName);

            if(portName.equalsIgnoreCase(comPort))
                portID = cpi;
        }

        if(portID == null) {
            LogWriter.addEntry(22609,"NO PORTS MATCH " + comPort);
            this.addLogEntry("DIAL FAILED", "No Ports Match", null);
            return false;
        }

        try {
            serialPort    = (SerialPort)portID.open("HitDFmon", 2000);
            outputStream  = serialPort.getOutputStream();
            inputStream   = serialPort.getInputStream();
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            // 8 data bits, 1 stop bit, no parity.
            serialPort.setSerialPortParams(speed, 8, 1, 0);
            sendCommand(initString);

            String act = phoneNumber;
            String response;
            // Dials once, then keeps reading lines while the modem reports RING; the last line
            // read must contain CONNECT.
            do {
                response = sendCommand(act);
                act = "";
            } while(response.indexOf("RING") >= 0);

            if(response.indexOf("CONNECT") < 0) {
                serialPort.close();
                LogWriter.addEntry(22510,"Failed to Connect: "+response);
                this.addLogEntry("DIAL FAILED", "Failed to Connect: "+response, null);
                return false;
            }

        } catch (Exception ex) {
            String name = ex.getClass().getName();
            // Matched by class name; an interruption ends the monitor thread instead of being
            // logged as a dial failure.
            if("java.io.InterruptedIOException".equals(name) || "java.lang.InterruptedException".equals(name)) {
                throw new MonitorThreadTerminateException(true);
            }
            LogWriter.addEntry(22611,"FAILED TO OPEN: " + ex);
            if(serialPort != null)
                serialPort.close();
            this.addLogEntry("DIAL FAILED", "Failed to Open Port", null);
            return false;
        }
        // Binary mode from here on, so the bytes runTransfer reads go straight into the ring
        // buffer with no line handling.
        state = stateBinaryInput;

        NetUtil.sleepMillis(2500);
        this.addLogEntry("Dial Successful", "Connected to Hi-Track", null);

        return true;
    }

    /**
     * Send the termination sequence, hang up and close the port
     * @return always true
     */
    private boolean hangUp()
    {
        LogWriter.addEntry(22134, "Disconnecting" );
        try {
            Thread.sleep(2000);
            sendBytes("Disconnect", termString.getBytes(),termString.length() );

            Thread.sleep(2000);
            // sendCommand switches the receiver back to line mode, so the reply to ATH0 is read as
            // text.
            sendCommand("ATH0");           // hang Up

            outputStream.close();
            inputStream.close();
            serialPort.close();

        } catch(InterruptedException ex) {
            throw new MonitorThreadTerminateException(true);

        } catch(IOException ex) {
            LogWriter.addEntry(22636,"FAILED TO CLOSE PORT STREAM: "+ex.getMessage());    // Ignore this error
        }

        this.addLogEntry("Disconnected", "Disconnect from Hi-Track", null);
        return true;
    }

    /**
     * Listing send/receive characters, if enabled
     * @param data buffer containing text
     * @param count number to bytes to list
     * @param direction '>' > send '<' > receive
     * @param id message id
     */
    private void logTraffic(byte[] data, int count, char direction, String id)
    {
        if(!Config.hasFlag(2)) // Stop if not required
            return;

        StringBuffer work = new StringBuffer(count * 3 + 30);
        work.append(direction);
        work.append(' ');
        work.append(id);
        work.append(": ");

        for(int i=0; i < count && i < data.length; i++) {
            work.append(' ');
            work.append(NetUtil.toHex(data[i],2));
        }
        LogWriter.addEntry(22412,work.toString());
    }

    /**
     *  Receive a sequence of bytes from the input stream. Return when
     * a TimeOut occurs or the required number of bytes is received.
     *  @param id message id for error messages
     *  @param buffer byte buffer to receive data.
     *  @param len number of bytes to receive
     *  @return false if the bytes did not arrive before the deadline
     */
    private boolean receiveBytes(String id, byte[] buffer, int len)
    {
        Date          ct;
        long          timeout;
        int           x = 0;
        byte          data;

        ct = new Date();
        timeout = deadline - ct.getTime();

        // deadline is absolute, so the allowed wait shrinks as the transfer goes on.
        if(timeout < 0) {
            LogWriter.addEntry(22515,"Timeout! "+id );
            return false;
        }
        if(Config.hasFlag(2))
            LogWriter.addEntry(22413,"Waiting for "+(timeout/1000)+" seconds; recvCount = "+bufferCount);
        try {
            synchronized(receiveLock) {
                // Lets serialEvent notify as soon as len bytes are buffered.
                expectedBytes = len;
                if(bufferCount < len) {
                    // Waits only once; waking with too few bytes is treated below as a timeout.
                    receiveLock.wait(timeout);
                }
                while(x < len && bufferCount > 0) {
                    data = receiveBuffer[readIndex++];
                    if(readIndex >= recvBufferSize)
                        readIndex = 0;
                    bufferCount--;
                    buffer[x++] = data;
                    // Every byte read is folded into the running XOR checksum.
                    checksum ^= data;
                }
            }
        } catch(InterruptedException ex) {
            LogWriter.addEntry(22614,"INTERRUPT EXCEPTION - "+ex);
            throw new MonitorThreadTerminateException(true);
        }

        if(x != len) {
            LogWriter.addEntry(22515,"Timeout! "+id );
            return false;
        }
        logTraffic(buffer, len, '<', id);
        return true;
    }

    /**
     * Transmit a sequence of bytes to the output stream. Send failures are logged.
     * @param id message ID for error log
     * @param buffer buffer containing data to be transmitted
     * @param len number of bytes to transmit
     */
    private void sendBytes(String id, byte[] buffer, int len)
    {
        logTraffic(buffer, len, '>',  id); // Debug Stuff
        for(int i=0; i<len; i++) {
            // Sent bytes feed the same checksum as received ones, so runTransfer resets it before
            // each frame it checks or sends.
            checksum ^= buffer[i];
        }
        try {
            outputStream.write(buffer, 0, len);
            outputStream.flush();

        } catch(InterruptedIOException iex) {
            throw new MonitorThreadTerminateException(true);

        } catch(IOException ex) {
            // A failed write is only logged; the missing reply then times out in receiveBytes.
            LogWriter.addEntry(22616,"SEND FAILURE: " + id); // Do nothing, see next receive
        }
    }

    /**
     * Run the transfer protocol over the open connection
     * @return true if the zip file was completely sent
     */
    private boolean runTransfer()
    {
        short         cmdid;
        int           i;
        short         recvCount   = 0;
        int           tmpLong;
        int           length;

        int           mode        = 0;

        RandomAccessFile  rfile   = null;
        File          fname       = null;
        File          zname       = new File(directoryName + File.separatorChar+zipFileName);
        int           sendFlags   = 0;

        // Both header buffers are six bytes; putInt below fills sendBuff bytes 0-2 with EA DB 00,
        // the same two marker bytes the receiver checks for.
        byte[] recvBuff = new byte[6];
        byte[] sendBuff = new byte[6];
        byte[] byteBuff = new byte[1];
        byte[] params   = null;
        byte[] resBuff  = null;

        // Send Call Type

        byteBuff[0] = (byte)((callType == 'I') ? CALLTYPE_INCIDENT : CALLTYPE_PERIODIC);
        // The call type byte goes out once, before any framed exchange; 'I' marks an incident
        // call.
        sendBytes("Call Type", byteBuff, 1);

        // copy protocol session header

        putInt(0xeadb00, sendBuff, 0, 3);

        // Three minutes to get the first command; the deadline is pushed out again after every
        // response sent.
        this.deadline = (new Date().getTime()) + (3 * 60 * 1000);
        do {
            sendStart = new Date();
            recvCount = 0;
            checksum = (byte)0;

            if(!receiveBytes("command", recvBuff, recvBuff.length))
                return false;

            // Slide the window one byte at a time until the header marker is at the start
            while(recvBuff[0] != (byte)0xea || recvBuff[1] != (byte)0xdb) {
                // Each pass drops the oldest byte and appends one new byte; recvCount counts the
                // bytes skipped.
                for(i=1; i < recvBuff.length; i++) {
                    recvBuff[i-1] = recvBuff[i];
                }
                if(!receiveBytes("SlidingWindow", byteBuff, 1))
                    return false;
                recvBuff[recvBuff.length-1] = byteBuff[0];
                recvCount++;
            }

            // Bytes shifted out while hunting for the marker were already XORed into the checksum,
            // so it is rebuilt from the six header bytes now in place.
            if(recvCount > 0) {
                LogWriter.addEntry(22617,"PROTOCOL ERROR; Lost " + recvCount + " bytes");
                // Re-calculate the checksum
                checksum = (byte)0;
                for(i=0; i < recvBuff.length; i++) {
                    checksum ^= recvBuff[i];
                }
            }

            // Header layout: bytes 0-1 are the marker, byte 3 is the command id and bytes 4-5 are
            // the param length; a one-byte XOR checksum follows the params.
            cmdid = (short)bytesToInt(recvBuff,3,1);

            // get the input parms

            params = null;
            // Param length is big-endian in bytes 4-5. The short cast turns lengths of 0x8000 and
            // above negative, so no params are read for them.
            tmpLong = (short)bytesToInt(recvBuff,4,2);
            if(tmpLong > 0) {
                params = new byte[tmpLong];
                if(!receiveBytes("param", params, tmpLong))
                    return false;

            }

            // receive the checksum

            tmpLong = (int)checksum;
            // The running checksum is saved first because receiveBytes also XORs the checksum byte
            // itself into it.
            if(!receiveBytes("crc",byteBuff,1))
                return false;

            if(byteBuff[0] != (byte)tmpLong) {
                // Checksum failure
                LogWriter.addEntry(22518, "CRC failure! local(" + NetUtil.toHex(tmpLong,1)
                    + ")  remote(" + NetUtil.toHex(byteBuff[0],1) + ')');
                // Skipping to the loop test still checks cmdid, so a frame with a bad checksum
                // that carries the logoff id ends the loop with no reply, and the deadline is not
                // refreshed.
                continue;
            }

            // Only Logon is accepted until logged on
            if(recvBuff[3] != 0x10 && mode == 0)  continue;

            // Process all valid commands that get here
            sendBuff[3] = recvBuff[3];
            resBuff = null;

            // Before a successful logon, any other frame is dropped with no reply; if it carries
            // the logoff id, the loop test still ends the transfer.
            switch(cmdid){
                case 0x10:  // Logon
                    resBuff = new byte[1];
                    // Logon succeeds only when the first three param bytes match; mode 1 then lets
                    // the other commands through.
                    if(params[0] == (byte)0xbe && params[1] == (byte)0xef && params[2] == 45) {
                        mode = 1;
                        resBuff[0] = (byte)0x33;
                    } else {
                        resBuff[0] = (byte)0x55;
                    }
                    break;

                case 0x11:  // Logoff
                    resBuff = null;
                    break;

                case 0x1b:  // Get Terminal ID
                    // Fixed 64-byte reply, zero-padded after the site id bytes.
                    resBuff = new byte[64];
                    byte[] temp = siteId.getBytes();
                    for(i=0; i<temp.length; i++) {
                        resBuff[i] = temp[i];
                    }
                    break;

                case 0x8c:  // Read data
                    tmpLong = bytesToInt(params,0,2);    // Data Size in bytes
                    i = bytesToInt(params,2,2);          // Data Size preset factor
                    length = bytesToInt(params,4,2);     // Length to read

                    try {
                        rfile = null;
                        // The name is a fixed 50-byte field; the trim in resolveFile strips
                        // surrounding spaces and NUL padding.
                        fname = resolveFile(params,6,50);
                        if(!isInWorkingDirectory(fname))
                            throw new FileNotFoundException(fname.getName());
                        rfile = new RandomAccessFile(fname, "r");
                        // Offset is block size times block index, e.g. 512 * 4 seeks to byte 2048.
                        rfile.seek(tmpLong * i);                  // move to data
                        // Status byte 0x01 comes first, then the data; if fewer bytes are left in
                        // the file, the tail stays zero.
                        resBuff = new byte[length+1];
                        resBuff[0] = 0x01;
                        rfile.read(resBuff,1,length);
                        rfile.close();
                        // Matched by path string, so the name must resolve to exactly
                        // directoryName, separator and zipFileName.
                        if(zname.toString().equals(fname.toString()))
                            sendFlags |= 2;
                        break;
                    } catch(IOException ex) {
                        LogWriter.addEntry(22619,"FAILED TO READ "+fname.getName() + " - " + ex);
                        try {
                            if(rfile != null) rfile.close();  // Ignore close errors
                        } catch(IOException exx) { }

                        resBuff = new byte[1];
                        resBuff[0] = 0x00;
                    }
                    break;

                case 0x8d:  // Get File Size
                    resBuff = new byte[4];
                    // Byte 0 of the params holds the name length and the name follows it.
                    fname = resolveFile(params,1,bytesToInt(params,0,1));
                    if(isInWorkingDirectory(fname) && fname.exists()) {
                        resBuff[0] = 0x01;
                        // Only the low three bytes of the size are sent, so sizes up to 16,777,215
                        // are exact.
                        putInt((int)fname.length(), resBuff, 1,3);
                        if(zname.toString().equals(fname.toString()))
                            sendFlags |= 1;
                    } else {
                        LogWriter.addEntry(22540,"File "+fname.getName()+" does not exist!");
                        resBuff[0] = 0x00;
                    }
                    break;

                default:
                    // Unknown ids get no reply and leave the deadline as it is; once it has
                    // passed, the transfer fails.
                    cmdid = -1;                    // An unknown CMDID is an error
                    break;
            }

            if(cmdid >= 0) {
                if(resBuff != null) {
                    // Response length goes big-endian into bytes 4-5, e.g. a 64-byte terminal ID
                    // reply gives 00 40.
                    putInt(resBuff.length,sendBuff,4,2);
                } else {
                    sendBuff[4] = 0;
                    sendBuff[5] = 0;
                }
                // Reset here so the trailing checksum covers only this response's header and
                // params.
                checksum = (byte)0;
                sendBytes("response",sendBuff, sendBuff.length);
                if(resBuff != null)
                    sendBytes("sparam", resBuff, resBuff.length);
                byteBuff[0] = checksum;
                sendBytes("CRC", byteBuff, 1);

                // Only a sent response extends the deadline; receiveBytes measures each wait
                // against it.
                deadline = (new Date().getTime()) + (3 * 60 * 1000);      // Update the timeout
            } else if((new Date()).getTime() > deadline) {
                // cmdid is -1: the timeout is not updated
                return false;
            }
        } while(cmdid != 0x11);

        // Bit 1 is set when the zip file's size was asked for, bit 2 when it was read; success
        // needs both.
        if(sendFlags != 3)
            LogWriter.addEntry(22641,"SEND FLAGS " + sendFlags);
        return (sendFlags == 3);
    }

    /**
     * transfer the ZIP Files to Hi-Track
     * @return true if transfer completed successfully
     */
    boolean sendFiles()
    {
        if(Config.hasFlag(2))
            LogWriter.addEntry(22420,"Starting DialUp");

        if(!enabled)
            return false;

        if(!compressFiles())
            return false;

        if(!openPort())
            return false;

        // The line is hung up whether or not the transfer succeeded.
        if(!runTransfer()) {
            hangUp();
            this.addLogEntry("Send Failed", "Could not send ZipFile to Hi-Track", null);
            return false;
        }
        hangUp();
        LogWriter.addEntry(22122,"ZipFile successfully sent");

        // Reports are logged as sent and deleted only after a successful transfer.
        for(ReportFile entry : (List<ReportFile>)zipList) {
            this.addLogEntry("Report Sent", "Compressed", entry);
            entry.delete2();
        }
        this.addLogEntry("Send Successful", "ZipFile sent to Hi-Track", null);

        return true;
    }

    /**
     * Send a command and wait for a response
     * @param send text to send
     * @return receive text
     */
    private String sendCommand(String send)
    {
        String result;
        try {
            synchronized(receiveLock) {
                echoIndex = 0;
                // Set before sending so the echo of this command is matched from its first
                // character.
                state     = stateCharCheckEcho;
            }
            // An empty command sends nothing and only waits for the next reply line, as the dial
            // loop does after RING.
            if(send.length() > 0) {
                if(Config.hasFlag(2))
                    LogWriter.addEntry(22424,"Sending: "+ send);
                sentText = new String(send+"\r\n");
                sendBytes("SendText", sentText.getBytes(), sentText.length() );    // Start the receive process
            }
            synchronized(receiveLock) {
                if(state != stateDiscard)        // the reply may already be in
                    receiveLock.wait(120000);    // Wait 2-mins to get a response
            }
            if(state == stateDiscard) {
                StringBuffer data = new StringBuffer(100);
                char c;
                synchronized(receiveLock) {
                    while(bufferCount > 0) {               // Accumulate any leftover characters
                        c = (char)receiveBuffer[readIndex++];
                        if(readIndex >= recvBufferSize)
                            readIndex = 0;
                        bufferCount--;
                        // Only printable characters are kept, so the returned text holds no CR or
                        // LF.
                        if(c >= 32)
                            data.append(c);
                    }
                }
                if(Config.hasFlag(2))
                    LogWriter.addEntry(22427,"Receive: "+data);
                return data.toString();
            }
            // This text has no CONNECT in it, so a dial that times out here fails.
            result="Timed out !";
            LogWriter.addEntry(22525,result);

        } catch (InterruptedException ex) {
            LogWriter.addEntry(22626,"SENDRECEIVE: INTERRUPTEDEXCEPTION! ");
            result = "Interrupted";
        }
        return (result);
    }
    /**
     * Serial Port event receive routine. Reads characters in a loop into the
     * receive buffer and wakes up the waiting reader when a line or the
     * expected number of bytes has been received.
     */
    public void serialEvent(SerialPortEvent evnt)
    {
        byte data;

        switch(evnt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE :
                try {
                    int num = -1;
                    while(inputStream.available()>0) {
                        num = inputStream.read();
                        data = (byte)(num&127);
                        if(num >= 128)data -= 128;

                        if(Config.hasFlag(128))
                            LogWriter.addEntry(22442,"Received: "+NetUtil.toHex(num,2)+'/'+NetUtil.toHex(data,2)+", State:"+state);

                        switch (state) {
                            case stateDiscard:      // Ignore this input
                                if(Config.hasFlag(2))
                                    LogWriter.addEntry(22443,"Discarding char: "+NetUtil.toHex(data,2));
                                break;

                            case stateCharCheckEcho: // Check characters against copy of sent text - strip echo
                                // Characters that match the text just sent are the modem's echo
                                // and are not stored.
                                if(echoIndex < sentText.length() && (char)num == sentText.charAt(echoIndex)) {
                                    echoIndex++;
                                    break;
                                }
                                state = stateCharReadCheckCR;
                                break;

                            case stateCharReadCheckCR: // Looking for CR characters
                                // Skips the CR, LF and other control bytes left over before a
                                // reply line starts.
                                if(num < 32 && bufferCount == 0) break;      // ignore control chars before any text
                                if(num == '\r') {
                                    state = stateCharReadCheckLF;
                                    break;
                                }
                                synchronized(receiveLock) {
                                    receiveBuffer[writeIndex++] = data;
                                    if(writeIndex >= recvBufferSize)
                                        writeIndex = 0;
                                    bufferCount++;
                                }
                                break;

                            case stateCharReadCheckLF: // Looking for LF characters
                                if(num == '\n') {
                                    synchronized(receiveLock) {
                                        receiveLock.notify();
                                        if(Config.hasFlag(2))
                                            LogWriter.addEntry(22429,"Posting Text");
                                        // Further characters are ignored from here until
                                        // sendCommand resets the state; the break leaves the state
                                        // switch.
                                        state = stateDiscard;
                                        break;
                                    }
                                }
                                synchronized(receiveLock) {
                                    receiveBuffer[writeIndex++] = data;  // There was a CR in data
                                    if(writeIndex >= recvBufferSize)
                                        writeIndex = 0;
                                    bufferCount++;
                                }
                                state = stateCharReadCheckCR;
                                break;

                            case stateBinaryInput:
                                synchronized(receiveLock) {
                                    // One slot is always kept free; bytes that arrive while the
                                    // ring is that full are dropped.
                                    if(bufferCount < recvBufferSize - 1) {
                                        receiveBuffer[writeIndex++] = data;
                                        if(writeIndex >= recvBufferSize)
                                            writeIndex = 0;
                                        bufferCount++;
                                    }

                                    // Notifies once per request; expectedBytes goes back to -1 so
                                    // later bytes do not wake the reader again.
                                    if(expectedBytes > 0 && bufferCount >= expectedBytes) {
                                        if(Config.hasFlag(2))
                                            LogWriter.addEntry(22429,"Posting "+bufferCount+" bytes");
                                        receiveLock.notify();
                                        expectedBytes = -1;
                                    }
                                }
                                break;

                            default:
                                LogWriter.addEntry(22635,"Bad State: "+state+"  Lost Char: "+NetUtil.toHex(data,2));
                        }
                    }
                } catch(InterruptedIOException ex) {
                    throw new MonitorThreadTerminateException(true);
                } catch(IOException ex) {
                }
                break;

            case SerialPortEvent.OUTPUT_BUFFER_EMPTY: // Output buffer empty
            case SerialPortEvent.OE: // Overrun error
            case SerialPortEvent.CD: // Carrier detected
            case SerialPortEvent.CTS: // Clear to send
            case SerialPortEvent.DSR: // Data set ready
            case SerialPortEvent.FE: // Framing error
            case SerialPortEvent.PE: // Parity error
            case SerialPortEvent.RI: // Ring indicator
            case SerialPortEvent.BI: // Break interrupt
                if(Config.hasFlag(2))
                    LogWriter.addEntry(22428,"SerialPortEvent: "+ evnt.getEventType());
                break;
        }
    }

    /**
     * PUT an integer value into an array and right justify it.
     *  @param value to store in buffer
     *  @param dest buffer to receive data
     *  @param offset startving position in the buffer
     *  @param len length of data to store in the buffer
     */
    private void putInt(int value, byte[] dest, int offset, int len)
    {
        byte[] buf = new byte[4];
        int[] divisor = {0x1000000,0x00010000,0x100,1};
        int f;

        // Negative values are written as zero.
        if(value < (byte)0) value = 0;

        // Splits the value into four big-endian bytes, e.g. 0x012C gives 00 00 01 2C.
        for(int i=0; i<4; i++) {
            f = (int)(value / divisor[i]);
            value -= f * divisor[i];
            if(f > 127) f -= 256;
            buf[i] = (byte)f;
        }
        // Copies the last len bytes right-aligned, so len 2 at offset 4 writes 01 2C to bytes 4-5;
        // with len above 4 the leading bytes are left untouched.
        len--;
        for(int i=3; i >= 0 && len >= 0; i--) {
            dest[offset+len--] = buf[i];
        }
    }
    /**
     * Write agent configuration to list
     * @param data vector list to write configuration lines to
     */
    void writeConfig(Vector data)
    {
        String key = null;
        String temp;

        if(enabled)
            temp = "yes";
        else
            temp = "no";

        // These keys match the ones the default constructor reads.
        data.addElement("DialUpComPort    = "+comPort );
        data.addElement("DialUpSpeed      = "+speed );
        data.addElement("DialUpInit       = "+initString );
        data.addElement("DialUpTerm       = "+termString );
        data.addElement("CallHomeEnabled  = "+temp );
        data.addElement("DialUpNumber     = "+phoneNumber );
    }
}
