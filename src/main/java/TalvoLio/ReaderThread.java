package TalvoLio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

// runs the connect and read loop of a TcpClient
public class ReaderThread extends Thread {
    
    /**
     * 4 idle, 1 socket handed over (restart requested), 2 connecting or reading, 5 closed for
     * good. The loops exit whenever it is not 2.
     */
    private int canRead;
    private volatile Socket socket;
    private volatile InputStream inputStream;
    private boolean hasData; // the buffer still had data in it
    private boolean active; // cleared when the terminator or chunk size changes
    private boolean enabled;
    private byte[] buffer; // the read buffer -- has size max(maxChunkSize, 65536)+1
    private boolean dirty;
    /**
     * Bytes from mark up to writePos are undelivered, and readMark is how far they were searched.
     * One slot stays free, so writePos equals mark only when the buffer is empty.
     */
    private int mark; // the buffer start
    private int readMark; // the scan position
    private int writePos; // position to write data
    private int lastByte; // line end byte of the last line, -1 if none
    
    public boolean suspended;
    public boolean ackFlag;
    public boolean inLoop; // whether the reader is inside a read

    private final TcpClient owner;
    
    
    public ReaderThread(TcpClient o) {
        owner = o;
        canRead = 4;
        hasData = false;
        active = true;
        enabled = true;
        lastByte = -1;
        suspended = false;
        inLoop = false;
    }
    
    private boolean canReadNow() {
        return enabled && canRead != 5;
    }
    
    private void openStream() {
        socket = TcpClient.getSocket(owner);
        try {
            inputStream = socket.getInputStream();           
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    public void setPaused(boolean stopListening) throws XmlException {
        synchronized(((ClientBase)owner).lock) {
            suspended = stopListening;
            // if the reader is inside a read, wait until it is done
            if (inLoop) {
                // The reader sets ackFlag once its current fill returns, so the pause is in effect
                // before this returns.
                ackFlag = false;
                while (!ackFlag) TcpClient.getListener(owner).waitRemaining();
            }
        }
    }
    
    private void markIdle() {
        if (canRead != 5) {
            canRead = 4;
            SocketUtils.notifyLock(((ClientBase)owner).lock);
        }
    }
    
    private void setSocket(Socket s) {
        socket = s;
        // waitTimeout turns 1 into a full restart through resetState.
        canRead = 1;
        SocketUtils.notifyLock(((ClientBase)owner).lock);
    }
    
    private void resetState() {
        canRead = 2;
        lastByte = -1;
        TcpClient.setChunkSizeOf(owner, owner.chunkSize);
        hasData = false;
        // Example: maxChunkSize 2048 gives 65537 bytes and 100000 gives 100001. The buffer keeps
        // this size until the next restart.
        buffer =  new byte[Math.max(TcpClient.getMaxChunkSize(owner), 65536)+1];
        dirty = false;
        active = true;
        mark = readMark = writePos = 0;
    }
    
    private void markClosed() {
        canRead = 5;
    }
        
    private void connectSocket() {
        synchronized(((ClientBase)owner).lock) {
            // Runs only after a restart; an idle or closed reader goes straight on to waitTimeout.
            if (canRead != 2) return;            
        }
        // A socket passed in is used as it is and never closed here. Only a socket opened here is
        // closed on failure or stop.
        boolean shouldClose = socket != null;
        try {
            if (!shouldClose) {
                if (TcpClient.getRemoteHostOf(owner).length() == 0)  // check the remoteHost
                    throw new UnknownHostException("\"\"");
                synchronized(((ClientBase)owner).lock) {
                    if (canRead != 2) return;
                    // Makes isReadable false while the blocking connect runs, so a startReader in
                    // this window creates a fresh reader.
                    enabled = false;
                }
                if (TcpClient.getLocalHostName(owner).length() > 0 || TcpClient.getLocalPortNumber(owner) != 0) {
                    // Binding is requested only when a local host or port is set. With only a
                    // port, the local host's own address is used.
                    String localHost = TcpClient.getLocalHostName(owner).length() == 0 ? "localhost" : TcpClient.getLocalHostName(owner);
                    SecurityManager sm = System.getSecurityManager();                   
                    if (sm != null) sm.checkConnect(localHost, TcpClient.getLocalPortNumber(owner));                   
                    InetAddress la = TcpClient.getLocalHostName(owner).length() == 0 ? InetAddress.getLocalHost() : InetAddress.getByName(TcpClient.getLocalHostName(owner));
                   
                    socket = new Socket(TcpClient.getRemoteHostOf(owner), TcpClient.getRemotePort(owner), la, TcpClient.getLocalPortNumber(owner));
                } else {
                    socket = new Socket(TcpClient.getRemoteHostOf(owner), TcpClient.getRemotePort(owner));
                }
                
                synchronized(((ClientBase)owner).lock) {
                    // Recheck after the unlocked connect, since a stop may have arrived while it
                    // ran.
                    if (canRead != 2) {
                        try { socket.close(); } catch (IOException ex2) { /* ignore */ }
                        socket = null;
                        enabled = true;
                        return;
                    }
                }
            }           
            if (shouldClose) socket.setSoLinger(false, 0);
            owner.configureSocket(socket, false);
            
            synchronized(((ClientBase)owner).lock) {
                // The writer gets the socket before the connected state is announced.
                if (canRead == 2) {
                    inputStream = socket.getInputStream();
                    TcpClient.bindSocketOf(owner, socket);
                }
                if (canRead == 2) {
                    TcpClient.notifyConnected(owner);
                } else if (!shouldClose) {// close if said to closed but not already.
                    try { socket.close(); } catch (IOException ex2) { /* ignore*/ }
                }
                enabled = true;
            }
        } catch (Exception ex) {
            if (!shouldClose && socket != null) {
                try { socket.close(); } catch (IOException ex2) { /* ignore */ }
            }
            synchronized(((ClientBase)owner).lock) {
                // The error is reported only if no stop arrived meanwhile. canRead 4 then skips
                // the read loop.
                if (canRead == 2) {
                    TcpClient.handleErrorOf(owner, new XmlException(ex));
                    canRead = 4;
                }
                enabled = true;
            }
        }
        
        socket = null; // to allow the gc to collect stuff...
    }

    private boolean hasMoreData() {
        // Counts bytes from mark to writePos. Nonzero means undelivered data remains after the
        // stream ended.
        hasData = wrapIndex(writePos, -mark) != 0;
        return hasData;
    }
    
    private void resetReadMark() {
        // dirty makes readLoop search again from the start of undelivered data.
        readMark = mark;
        dirty = true;
        active = true;
        hasData = false;
    }
    
    // finds the new read position
    private int findPosition(int rm, int offset, int amt) {
        rm = wrapIndex(rm, offset);
        // Example: buffer of 10, writePos 2, rm 8, offset 0. That leaves 4 bytes, so any amt up to
        // 4 returns 8.
        return wrapIndex(writePos, -rm) >= amt ? rm : -1;
    }
    
    // copies data from buffer into array
    private void copyFromBuffer(byte[] data, int length) {
        // check if wrapped.
        if (writePos > mark) System.arraycopy(buffer, mark, data, 0, length);
        else if (mark + length <= buffer.length) System.arraycopy(buffer, mark, data, 0, length);
        else {
            // Wrapped: copy the tail first, then the rest from index 0. Example: length 10, mark
            // 8, 5 bytes take 8..9 then 0..2.
            System.arraycopy(buffer, mark, data, 0, buffer.length - mark);
            int write = length - (buffer.length - mark);
            System.arraycopy(buffer, 0, data, buffer.length - mark, write);
        }
    }
    
    // helper function to wrap an index for a buffer
    private int wrapIndex(int array, int rm) {  
        // Valid only for moves shorter than the buffer. Example: length 65537, wrapIndex(65530,
        // 10) is 3.
        rm = array + rm;
        if (rm < 0) rm += buffer.length;
        else if (rm >= buffer.length) rm -= buffer.length;
        return rm;
    }
    
    // check to see if data contains terminator, if not then
    // advance the readMark to find it on the next iteration.
    
    private byte[] findTerminator(byte[] terminator) {
        byte[] data = null;
        int advance = 0;
        int rm = readMark;
        int terminatorLen = terminator.length;
        
        // The first pass tests readMark itself; later passes advance one byte. If the terminator
        // is not found, readMark stays at the last position where it could still fit, so the next
        // scan resumes there.
        while((rm = findPosition(readMark, advance, terminatorLen)) != -1) {
            readMark = rm;
            rm = readMark;
            int i = 0;
            while (i < terminatorLen && buffer[rm] == terminator[i]) {
                rm = wrapIndex(rm, 1); 
                ++i;
            }
            if (i == terminatorLen) {
                // The data excludes the terminator. mark moves past it only after delivery.
                int len = wrapIndex(rm, -mark) - terminatorLen; 
                data = new byte[len];
                copyFromBuffer(data, len);
                // we need to bump the readMark in case we call
                // findLine again ...
                readMark = rm;
                break;
            } else {
                advance = 1;
            }
        }
        return data;
    }
    
    // find a \r or \n delimited line, and advance the buffer pointer...
    private byte[] findLineEnd() {
        byte[] data = null;
        int advance = 0;
        int rm;
        while((rm = findPosition(readMark, advance, 1)) != -1) {
            readMark = rm;
            byte c = buffer[readMark];
            if (c == '\r' || c == '\n') {
                readMark = wrapIndex(readMark,1);
                int length = wrapIndex(readMark, -mark)-1;
                data = new byte[length];
                copyFromBuffer(data, length);
                // Remembered so readLoop can drop the LF of a CRLF pair, even when that LF arrives
                // in a later read.
                lastByte = c;
                break;
            } else {
                advance = 1;
            }
        }
        return data;
    }

    // get an array if we have at least chunkSize amount of data
    private byte[] readChunk() {
        byte[] data = null;
        int maxAmt = owner.maxChunkSize;
        // A chunkSize of 0 means only maxChunkSize limits the chunk.
        if (TcpClient.getChunkSize(owner) != 0) maxAmt = Math.min(TcpClient.getChunkSize(owner), maxAmt);
        
        // At least 1 here, since readLoop calls this only when readMark differs from writePos.
        // Example: maxAmt 2048 with 5000 bytes buffered and no terminator delivers 2048, 2048,
        // then 904.
        int readAmt = wrapIndex(writePos, -mark);
        
        // With a terminator set, fewer than maxAmt bytes wait for the terminator or more data.
        if (readAmt >= maxAmt) {
            data = new byte[maxAmt];
            copyFromBuffer(data, maxAmt);
            readMark = wrapIndex(mark, maxAmt);
        } else if (TcpClient.getTerminator(owner).length == 0) {
            // if no terminator, deliver the smaller chunkSize segments.
            data = new byte[readAmt];
            copyFromBuffer(data, readAmt);
            // no expensive search needed if we already know how much
            // data is in the buffer ...
            readMark = writePos;
        }
    
        return data;
    }
    
    private boolean fillBuffer() throws IOException {
        
        // to make sure the buffer is filled.
        if (writePos >= mark) {
            // Fills the tail first. When writePos reaches the end it wraps to 0, and the next
            // call fills up to mark.
            int inputLength = buffer.length - writePos;
            
            // keep one byte free so writePos never reaches mark
            if (mark == 0) --inputLength;
            
            int byteCount;
            try {
                // A read timeout returns true without data, so readLoop rechecks its flags.
                byteCount = inputStream.read(buffer, writePos, inputLength);
            } catch (InterruptedIOException ex) {
                return true;
            }
            
            // return false if we are at the end...
            if (byteCount == -1) return false;
        
            writePos = wrapIndex(writePos, byteCount);
            dirty = true;    
            return true;

        }
        
        if (writePos < mark) {
            // Stops one byte short of mark, and reads at most 2048 bytes at a time.
            int inputLength = mark - writePos - 1;
            try {
                if (inputLength > 2048) inputLength = 2048;
                int byteCount = inputStream.read(buffer,
                                                writePos, inputLength);
                if (byteCount == -1) return false;
                writePos += byteCount;
                dirty = true;
                
            } catch (InterruptedIOException ex) {
                return true;
            }
        }
        
        return true;
    }
    
    // the main reader logic ...
    private void readLoop() {
        boolean shouldFill = true;
        XmlException ex2 = null;
        while (true) {
            
            synchronized(((ClientBase)owner).lock) {
                if (canRead != 2) return;                
                // !active means settings changed, and hasData means the stream ended with data
                // left. Both rescan from mark.
                if (!active || hasData) resetReadMark();
            }
        
            // Scans only after new data or a reset, and only while unsearched bytes remain.
            if (dirty && readMark != writePos) {
                if (lastByte != -1) {
                    // skip the \n of a \r\n pair after a delivered line
                    if (lastByte+buffer[readMark] == 13+10) {
                        // Skips the paired byte and drops it from the buffer.
                        readMark = findPosition(readMark, 1, 0);
                        mark = readMark;
                    }
                    lastByte = -1;
                    // The lastByte check runs only once a following byte has arrived, since
                    // readMark must differ from writePos.
                    continue;
                }
                if (TcpClient.isLineMode(owner)) {
                    byte[] data = findLineEnd();
                    if (data != null) {
                        deliverData(data, true);
                        continue;
                    }
                }
                byte[] terminator = TcpClient.getTerminator(owner);
                if (terminator.length != 0) {
                    byte[] data = findTerminator(terminator);
                    if (data != null) {
                        deliverData(data, true);
                        continue;
                    }
                }
                // only do maxChunk or chunk checks after the line checks have been done
                // to ensure we don't break the line while engaged with lineMode in use.
                byte[] data = readChunk();
                if (data != null) {
                    deliverData(data, false);
                    continue;
                }
                // Nothing deliverable, so rescanning stops until new data arrives.
                dirty = false;
            }
                
            synchronized(((ClientBase)owner).lock) {
                // While paused the socket is not read and the data waits in it. The 100 ms wait
                // rechecks the flag.
                if (suspended) {
                    try {
                        ((ClientBase)owner).lock.wait(100);
                    } catch (InterruptedException ex) {  }
                    continue;
                }
                inLoop = true;
            }
            if (shouldFill) { 
                try {
                    // Once the stream ends or fails, reading stops for good; later passes only
                    // rescan the buffer.
                    shouldFill = fillBuffer();
                } catch (IOException ex) {
                    shouldFill = false;
                    ex2 = new XmlException(ex);
                }
            }
            synchronized(((ClientBase)owner).lock) {
                // Wakes setPaused, which waits for this after setting suspended.
                if (!ackFlag) {
                    ackFlag = true;
                    SocketUtils.notifyLock(((ClientBase)owner).lock);
                }
                inLoop = false;
            }

            // the stream has ended or failed
            if (!shouldFill) {                                          
                synchronized (((ClientBase)owner).lock) {
                    // Rescans under new settings, or delivers what is left, before closing.
                    if (!active) continue;
                    // if hasMoreData, continue for one more iteration.
                    if (dirty && hasMoreData()) continue;
                }

                if (ex2 != null) {
                    reportError(ex2);
                }
                synchronized (((ClientBase)owner).lock) {
                    if (canRead == 2) {
                        try {
                            // The error is stored only while connected; it is null when the stream
                            // simply ended.
                            if (TcpClient.getState(owner) == 2) TcpClient.getListener(owner).setError(ex2);
                            // When still connected, this goes through stopThreads, which sets
                            // canRead to 4 and ends this loop.
                            owner.disconnect(false, false);
                        } catch (XmlException ex) { }
                    }
                }
            }
        }
    }
    
    // waits for a timeout and then stops if no retrigger occurs.
    private void waitTimeout() {
        synchronized (((ClientBase)owner).lock) {
            long now = System.currentTimeMillis();
            long timeout;
            while (true) {
                timeout = now+TcpClient.getTimeout(owner)-System.currentTimeMillis();
                if (canRead == 5) break;
                if (canRead == 1) {
                    // restart reader
                    resetState();
                    break;
                }
                if (timeout <= 0) {
                    // No restart came within the timeout, so the reader ends and must be replaced.
                    markClosed();
                    break;
                }
                // Idle value while waiting. markIdle and setSocket notify lock to end the wait
                // early.
                canRead = 4;
                try {
                    ((ClientBase)owner).lock.wait(timeout);
                } catch (InterruptedException ex) { /* ignore */ }
            }
        }
    }
    
    // the main thread logic
    public void run()
    {
        Thread.currentThread().setName(TcpClient.getListener(owner).getClass()+" reader");
        while (canRead != 5) {
            // connect if no socket was given.
            connectSocket();
            
            readLoop();

            // wait to be restarted, or stop.
            waitTimeout();
        }
    }

    private void deliverData(byte[] data, boolean lineFlag) {
        synchronized(((ClientBase)owner).lock) {       
            // Holds the data until AutoRead is on. Leaves without delivering when stopped or when
            // settings change.
            while (canRead == 2 && active) {
                if (TcpClient.isAutoRead(owner)) {                    
                    TcpClient.getListener(owner).touch(data.length);
                    // only set the mark after receive has finished.
                    owner.onDataReceived(data, lineFlag);
                    // Data counts as consumed only after the handler returns.
                    mark = readMark;
                    return;
                } else {                    
                    // wait until AutoRead is turned on again.
                    try { ((ClientBase)owner).lock.wait(); } catch (InterruptedException ex) { }                   
                }
            }
            // not delivered: rescan the data later.
            readMark = mark; lastByte = -1;
        }
    }
    
    // report and error to the owner object ...
    private void reportError(XmlException ex) {
        synchronized(((ClientBase)owner).lock) {
            if (canRead == 2) {
                // Reports only while still running, so a stop produces no error event.
                owner.raiseError(ex);
            }
        }
    }

	public static void initStream(ReaderThread reader) {
		reader.openStream();
	}

	public static boolean setActive(ReaderThread reader, boolean b) {
		reader.active = b;
		return b;
	}

	public static boolean isReadable(ReaderThread reader) {
		return reader.canReadNow();
	}

	public static void markClosedOf(ReaderThread reader) {
		reader.markClosed();
	}

	public static void setSocketOf(ReaderThread reader, Socket socket) {
		reader.setSocket(socket);
	}

	public static void markIdleOf(ReaderThread reader) {
		reader.markIdle();
	}
}
