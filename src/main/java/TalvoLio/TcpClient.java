package TalvoLio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

// socket layer for TCP. Connecting and reading run on ReaderThread, sending on WriterThread.
public class TcpClient extends ClientBase{
    /**
     * Values used here: 0 disconnected, 1 reader starting, 2 connected, 3 closing. Host and port
     * setters accept changes only in 0 or 3.
     */
    private int state = 0; // connection state
    /**
     * 0 none, 1 last send went straight into the writer buffer, 2 send waiting for buffer room, 3
     * send in progress, 4 send cancelled by disconnect. sendBytes refuses new data while it is 2,
     * 3 or 4.
     */
    private int pendingOp = 0; // pending send operation
    /**
     * This is the inverse of the disconnect argument. When it is 0, handleError and
     * handleDisconnect store the error on the listener; when it is 1, they fire events.
     */
    private int blocking = 0; // 0 when disconnect blocks until complete
    public Socket socket = null; // the TCP connection
    private ReaderThread reader = null; // the thread that reads data
    private WriterThread writer = null; // the thread that sends data
    private String remoteHost = ""; // remote address
    private int remotePort = 0; // remote port
    private String localHost = ""; // local address
    private int localPort = 0; // local port
    
    public int receiveBufferSize = 65536; // receive buffer size
    public int sendBufferSize = 65536;    // send buffer size
    private boolean lineMode = false; // readln mode enabled or not
    private byte[] terminator = EMPTY_BYTES; // readln terminator string
    public int maxChunkSize = 2048; // max chunk size
    public int chunkSize = 2048;    // chunk size for next OnDataIn
    public boolean autoRead = true; // whether to deliver DataIn immediately
    public boolean gracefulClose = true; // when false, the socket is reset on close (SO_LINGER 0)
    public boolean noDelay = false;      // disable the nagle algorithm
    public boolean keepAlive = false;    // enable/disable keepalives
    private boolean wouldBlock = false; // whether the op would block this time
    private int bytesWritten = 0; // the number of bytes written so far
    /**
     * With 1 ms, an idle reader or writer marks itself closed about 1 ms after going idle unless
     * it gets a new socket. startReader and bindSocket then create new threads.
     */
    private int timeout = 1; // minimum timeout/wait time (ms) for threads
    private EventLoopClient listener = null;
    
    public TcpClient(EventLoopClient listener, Socket s, Object mystery) {
    	super(mystery);
        this.listener = listener;
        socket = s;
    }

    public void setHandle(Object o) throws XmlException {
        attachSocket((Socket)o);
    }
    
    public void attachSocket(Socket s) {
        synchronized(lock) {
            socket = s;
            if (reader != null) ReaderThread.initStream(reader);
            if (writer != null) WriterThread.openStreamOf(writer);
        }
    }
    
    public Object getHandle() { return socket; }
    
    // pause (true) or resume (false) reading from the socket. While paused
    // the reader waits instead of reading, so the data stays in the socket.
    public void shutdown(boolean stopListening) throws XmlException {
        reader.setPaused(stopListening);
    }
    
    // Disconnects from the remote host. 
    //
    // @param reopen   If true, the reader is restarted on the current socket,
    //                 otherwise the threads are stopped and the socket released.
    // @param blocking  Whether to wait until the state changes.
    public void disconnect(boolean reopen, boolean blocking) throws XmlException {

        // set pendingOp = 4 if we are either in a send-op, or send-ex, then
        // do the shutdown.
        if (pendingOp == 3 || pendingOp == 2) {
            // Marking 4 makes sendWithMode break out, and its finally resets pendingOp to 0, which
            // ends this wait. lock.wait() requires the caller to hold lock.
            pendingOp = 4;
            while (pendingOp == 4 && blocking) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) { }
            }
        }
        this.blocking =  blocking ? 0 : 1;

        if (reopen) {
            startReader();
        } else if (state != 0) {
            stopThreads();
        } else {
            // Already disconnected: nothing will change state, so a blocking wait here would never
            // end.
            return;
        }
        
        // Waits for the reader or writer to move state on, e.g. 3 to 0 in handleDisconnect or 1 to
        // 2 in onConnected.
        if (blocking) {
            int mystate = state;
            while (mystate == state) {
                try {
                    listener.waitRemaining();
                } catch (XmlException ex) {
                    // A failed wait would otherwise leave the threads running, so they are stopped
                    // before rethrowing.
                    stopThreads();
                    throw ex;
                }
            }
        }
    }
    
    private void startReader() {
        state = 1;
        pendingOp = 0;
        // A reader that is closed, or is in the middle of its own connect, cannot take a new
        // socket, so it is retired and replaced.
        if (reader != null && !ReaderThread.isReadable(reader)) {
            ReaderThread.markClosedOf(reader);
            reader = null;
        }
        if (reader == null) {
            reader = new ReaderThread(this);
            reader.start();
        }
        // stopWriting comes first so that closing the old writer does not report a disconnect for
        // the connection being restarted.
        if (writer != null) {
            WriterThread.stopWritingOf(writer);
            WriterThread.finishWriterOf(writer);
        }
        // Sets canRead to 1. The reader's waitTimeout sees it, resets its buffer and connects,
        // using this socket or opening a new one when it is null.
        ReaderThread.setSocketOf(reader, socket);
    }
    
    private void stopThreads() {
        state = 3;
        // The reader leaves its loop at its next canRead check. A blocked read returns at least
        // every 100 ms through the timeout set in configureSocket.
        if (reader != null) ReaderThread.markIdleOf(reader);
        // The writer drains pending data, then closes the socket and reports the disconnect.
        // Without graceful close it closes at once.
        if (writer != null) WriterThread.finishWriterOf(writer);
        socket = null;
    }
    
    // set the read buffer settings.
    //
    // @param terminator  The readln terminator. If readln is not enabled, then
    //                    if this value is not empty data will be delivered when
    //                    it is seen.
    // @param maxChunk    The largest amount of data which will be delivered 
    //                    at one time.
    // @param autoRead    Same as AutoRead property.
    public void setReadBuffer(byte[] terminator, int maxChunk, boolean autoRead) {
    	// Takes effect on the reader's next scan. Unlike setTerminator, this does not restart a
    	// scan in progress.
    	this.terminator = terminator;
    	this.maxChunkSize = maxChunk;
    	this.autoRead = autoRead;
    }
    
    // Set AutoRead on the fly; enabling it wakes up a waiting reader.
    public void setAutoRead(boolean autoRead) {
        synchronized(lock) {
            this.autoRead = autoRead;
            // deliverData waits on lock while AutoRead is off; this notify lets it deliver the
            // held data.
            if (state == 2 && autoRead) SocketUtils.notifyLock(lock);
        }
    }

    
    // send bytes -- alias for sendBytes with the whole buffer.
    public void send(byte[] b) throws XmlException {
        if (b == null) return;
        sendBytes(b, 0, b.length);
    }
    
    
    // send part of a buffer -- throws an exception if another send op is 
    // still pending.
    public void sendBytes(byte[] b, int offset, int length) throws XmlException {
        synchronized(lock)
        {
            // if there is a blocked op, for now just throw an exception. 
            if (pendingOp == 3 || pendingOp == 2 || pendingOp == 4) {
                // Keeps a send already running in sendWithMode from storing its total, so
                // bytesWritten stays 0.
                wouldBlock = true;
                throw new XmlException(135, "Operation would block.");
            }
            if (b != null) {
                // Mode 0 makes one attempt. Data that does not fit the writer buffer raises 135,
                // and available() then reports how much was taken.
                if (((EventLoopClient)listener).timeoutMode == 0) {
                    try {
                        writeData(b, offset, length, 1);
                    } finally {
                        // Set even on failure, so available() reads the writer's count for this
                        // call.
                        pendingOp = 1;
                    }
                } else 
                    sendWithMode(b, offset, length, 1);
            }           
        }
    }
    
    public void sendWithMode(byte[] b, int offset, int length, int mode) throws XmlException
    {
        // Reset before the loop, so available() reports 0 while this send runs.
        bytesWritten = 0;
        int totalWritten = 0;
        wouldBlock = false;
    	pendingOp = 3;
        try {
            while(true) {
                try {
                    if (pendingOp == 3) {
                        writeData(b, offset, length, mode);
                        totalWritten += WriterThread.getWrittenCount(writer);
                        break; // done ...
                    } else if (pendingOp == 4) { 
                        break; // cancelled by disconnect...
                    }
                } catch (XmlException ex) {
                    // Only a full buffer is retried. Other errors, such as 1117 after a
                    // disconnect, leave through the finally.
                    if (ex.code != 135) throw ex;
                    int oldOffset = offset;
                    // Skips what the writer took. Example: 100000 bytes into an empty 65536-byte
                    // buffer take 65536, so the retry starts 65536 further on with length 34464.
                    offset += WriterThread.getWrittenCount(writer);
                    length -= offset-oldOffset;
                    totalWritten += offset-oldOffset;
                    // Stays 2 until flushDone (through finishClose) or handleDisconnect sets it
                    // back to 3.
                    pendingOp = 2;
                }
                // blocking operation -- loop again to process event queued by other thread
                listener.waitRemaining();
            }
        } finally {
            pendingOp = 0;
            if (!wouldBlock) bytesWritten = totalWritten;
        }
    }
    
    // hand data to the writer thread; fires onData unless mode is 1.
    public void writeData(byte[] b, int off, int len, int mode) throws XmlException {
        if (state == 2) {
            try {
                // May copy only part of the data and throw 135. The finally still counts, reports
                // and wakes the writer for the part taken.
                WriterThread.bufferDataOf(writer, b, off, len);
            } finally {
                int written = WriterThread.getWrittenCount(writer);
                listener.touch(written);
                // Mode 1 fires nothing, mode 2 passes a copy of the bytes taken, and other modes
                // pass an empty array.
                if (mode != 1) {
                    byte[] data = EMPTY_BYTES;
                    if (mode == 2) { 
                        // if requested copy the bytes into the data
                        // -- just do one copy at most.
                        data = new byte[written];
                        System.arraycopy(b, off, data, 0, written);
                    }
                    onData(written, data);
                }
                // Wakes the writer waiting in writeLoop for pending data.
                SocketUtils.notifyLock(lock);
            }
        } else {
            throw new XmlException(1117, "Action impossible while not connected.");
        }
    }

    // return the number of bytes written by the last send
    public int available()  {
        synchronized (lock) {
            if (state != 2) {
                return 0;
            }
            // After a mode-0 send this is the writer's count for that call. After sendWithMode it
            // is the stored total, which is 0 while the send runs or if an overlapping send was
            // refused.
            return pendingOp == 1 ? WriterThread.getWrittenCount(writer) : bytesWritten;
        }
    }
    
    public void setLineMode(boolean v) {
        synchronized(lock) {
            this.lineMode = v;
            // Reapplying the terminator restarts the reader's scan, so buffered data is split
            // under the new mode.
            setTerminator(terminator);
        }
    }
    
    // setTerminator lets you change the line terminator on the fly.
    public void setTerminator(byte[] b) {
        synchronized(lock) {
            terminator = StringUtil.copyOf(b);
            if (state == 2) {
                // Clearing active aborts a delivery waiting on AutoRead, and makes the reader
                // rescan undelivered data from its mark.
                ReaderThread.setActive(reader, false);
                SocketUtils.notifyLock(lock);
            }
        }
    }
    
    // set chunkSize on the fly -- will flush the buffer...
    public void setChunkSize(int chunkSize) {
        synchronized(lock) {
            // Example: with maxChunkSize 2048, a request of 4096 becomes 2048. Zero is kept and
            // means chunks are limited by maxChunkSize alone.
            if (chunkSize > maxChunkSize) chunkSize = maxChunkSize;
            this.chunkSize = chunkSize;
            // if we are conncted, restart in order to flush receive buffer
            if (state == 2) {
                ReaderThread.setActive(reader, false);
                SocketUtils.notifyLock(lock);
            }
        }
    }
    
    // same as above, but without restarting the reader's scan.
    public void setMaxChunkSize(int maxChunkSize) {
        synchronized(lock) {
            if (maxChunkSize > 0) {
                // Values of 0 or less are ignored. The reader sizes its buffer from this value
                // only when it restarts.
                this.maxChunkSize = maxChunkSize;
                if (state == 2) SocketUtils.notifyLock(lock);
            }
        }
    }
    
    // This changes the behavior of disconnect -- see the 
    // description of gracefulClose for an explanation.
    public void setGracefulClose(boolean val) throws XmlException {
        synchronized(lock) {
            gracefulClose = val;
            if (state == 2) {
                try {
                    // we negate the value since we use linger as enabled...
                    // gracefulClose != linger.
                    socket.setSoLinger(!val, 0);
                } catch (IOException ex) {
                    XmlException ex2 = new XmlException(700, "System error: "+ex.toString());
                    throw ex2;
                }
            }
        }
    }
                        
    // Set TcpNoDelay -- must be done before connecting ...
    // This disables Nagle's algorithm.
    public void setNoDelay(boolean val) throws XmlException {
        synchronized(lock) {
            // Stored before the check, so the value still applies at the next connect through
            // configureSocket.
            noDelay = val;
            if (state == 2) throw new XmlException(212, "Cannot change TcpNoDelay when connected.");
        }
    }


    // Enable / disable periodic keep-alive transmissions
    public void setKeepAlive(boolean val) throws XmlException {
        synchronized(lock) {
        	keepAlive = val;
            if (state == 2) {
                try {
                    socket.setKeepAlive(val);
                } catch (SocketException ex) {
                    throw new XmlException(ex);
                }
            }
        }
    }

    // change the receive buffer size of the socket.
    public void setReceiveBufferSize(int bufSize) throws XmlException {
        synchronized(lock) {
            receiveBufferSize = bufSize;
            if (state == 2) {
                try {
                    EventLoopClient.eventQueueBridge.setReceiveBufferSize(socket, bufSize);
                } catch (SocketException ex) {
                    throw new XmlException(ex);
                }
            }
        }
    }

    // change the send buffer size -- most users will never want to do this. 
    public void setSendBufferSize(int bufSize) throws XmlException {
        synchronized(lock) {
            sendBufferSize = bufSize;
            if (state == 2) {
                try {
                    EventLoopClient.eventQueueBridge.setSendBufferSize(socket, bufSize);
                    // The writer reallocates both buffers on its next loop pass; data already in
                    // the current buffer is still written.
                    WriterThread.requestResizeOf(writer);
                } catch (SocketException ex) {
                    throw new XmlException(ex);
                }
            }
        }
    }

    // set the local host name -- may be an IP address.
    public void setLocalHost(String host) throws XmlException {
        synchronized(lock) {
            if (state != 0 && state != 3) {
                throw new XmlException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            }
            localHost = (host != null) ? host : "";
        }
    }
    
    // return the local address -- the socket's address when connected.
    public String getLocalHost() {
        synchronized(lock) {
            if (state == 2) {
                // A connected socket reports the address actually bound, not the configured value.
                return socket.getLocalAddress().getHostAddress();
            } else {
                return localHost;
            }
        }
    }
    
    // set the localPort to be used for the outgoing connection -- optional
    // for most applications.
    public void setLocalPort(int localPort) throws XmlException {
        synchronized(lock) {
            if (state != 0 && state != 3) {
                throw new XmlException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            }
            this.localPort = localPort;
        }
    }
    
    // get the local port -- which is the same as localPort unless connected.
    public int getLocalPort() {
        synchronized(lock) {
            if (state == 2) { 
                return socket.getLocalPort();
            }
            return localPort;
        }
    }
    
    // set remoteHost...
    public void setRemoteHost(String remoteHost) throws XmlException {
        synchronized(lock) {
            if (state != 0 && state != 3) {
                throw new XmlException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
            }
            this.remoteHost = (remoteHost != null) ? remoteHost : "";
        }
    }
    
    // set remotePort...
    public void setRemotePort(int remotePort) throws XmlException {
        synchronized(lock) {
            if (state != 0 && state != 3) {
                throw new XmlException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            }
            this.remotePort = remotePort;
        }
    }

    
    // handle an error -- depending on if blocking is set, hand the error
    // to the listener or fire an error.
    private void handleError(XmlException ex)
    {
        // Reached when the connect fails, so the client returns to disconnected.
        state = 0;
        // A blocking caller gets the error stored on the listener and is woken; otherwise onError
        // fires.
        if (blocking == 0) {
            listener.setError(ex);
            SocketUtils.notifyLock(lock);
        } else {
            onError(ex);
        }
    }
    
    
    // set the configuration of a socket according to the given settings..
    public void configureSocket(Socket s, boolean useSocketDefaults){
        // true applies fixed values: 65535-byte buffers, no linger, Nagle on, no keepalive and no
        // read timeout. false applies this client's settings.
        if (useSocketDefaults) {
            try {
                EventLoopClient.eventQueueBridge.setSendBufferSize(s, 65535);
            } catch (SocketException ex) { 
                //ignore
            }
            try {
                EventLoopClient.eventQueueBridge.setReceiveBufferSize(s, 65535) ;
            } catch (SocketException ex) {                
                //ignore
            }
            try {
                s.setSoLinger(false, 0);
            } catch (SocketException ex)  {
                //ignore
            }
            try { 
                s.setTcpNoDelay(false);
            } catch (SocketException ex) {
                //ignore
            }
            try {
                s.setKeepAlive(false);
            } catch (SocketException ex) {
                //ignore
            }
            try {
                s.setSoTimeout(0); // no read timeout.
            } catch (SocketException ex) {
                //ignore
            }
        } else {
            try {
                EventLoopClient.eventQueueBridge.setSendBufferSize(s, sendBufferSize);
            } catch (SocketException ex) {
                //ignore
            }
            try {
                EventLoopClient.eventQueueBridge.setReceiveBufferSize(s, receiveBufferSize) ;
            } catch (SocketException ex) {
                //ignore
            }
            // linger with a time of 0 resets the connection on close
            if(!gracefulClose)
                try {
                    s.setSoLinger(true, 0);
                } catch (SocketException ex) {
                    //ignore
                }
            // Only non-default options are set; the rest keep the socket's defaults.
            if (noDelay) 
                try {
                    s.setTcpNoDelay(noDelay);
                } catch (SocketException ex) {
                    //ignore
                }
            if (keepAlive)
                try {
                    s.setKeepAlive(true);
                } catch (SocketException ex) {
                    //ignore
                }
            try {
                // Blocked reads time out every 100 ms. The reader treats the timeout as no data,
                // so it can notice pause and stop requests.
                s.setSoTimeout(100);
            } catch (SocketException ex) {
                //ignore
            }
        }
    }
    
    private void bindSocket(Socket s) {
        socket = s;
        // Only a writer waiting in waitForData (state 4) can take a new socket; any other writer
        // is marked closed and replaced.
        if (writer != null && !WriterThread.isWriterIdle(writer)) {
            // if the writer is not idle, retire it and create a new one
            WriterThread.markClosedOf(writer);
            writer = null;
        }
        if (writer == null) {
            writer = new WriterThread(this);
            writer.start();
        }
        WriterThread.setSocketOf(writer, s);
    }

    // called by the reader once the socket is connected.
    private void onConnected(){
        state = 2;
        // Wakes a blocking disconnect waiting for state to change, and any other thread waiting on
        // lock.
        SocketUtils.notifyLock(lock);
        listener.touch(0);
        onError((XmlException)null);
        finishClose();
    }

    // shutDown method
    private void handleDisconnect(XmlException ex){
        // Lets a blocked sendWithMode retry; with state 0 its next writeData fails with 1117.
        if (pendingOp == 2) pendingOp = 3;
        if (blocking == 0) listener.setError(ex);
        // State 3 means the close was requested through disconnect, and only then does
        // onCloseError fire.
        boolean doClose = state == 3;
        state = 0;
        if (doClose) onCloseError(blocking == 0 ? listener.lastError : ex);
        SocketUtils.notifyLock(lock);
    }

    private void finishClose() {
        // A send waiting for buffer room is resumed instead of firing onDisconnect.
        if (pendingOp == 2) pendingOp = 3; 
        else onDisconnect();
        SocketUtils.notifyLock(lock); //notify events
    }
    
    public void onData(int length, byte[] data) {}
    
    public void onError(XmlException ex) {}
    
    public void onCloseError(XmlException ex) {}
    
    public void onDataReceived(byte[] data, boolean ln) {}
    
    public void fireError(int code, String e) {}
    
    public void onDisconnect() {}

    public void raiseError(XmlException ex) {}


	public static Socket getSocket(TcpClient socket) {
		return socket.socket;
	}


	public static EventLoopClient getListener(TcpClient socket) {
		return socket.listener;
	}


	/**
	 * Sets the value without the maxChunkSize clamp that setChunkSize applies.
	 */
	public static int setChunkSizeOf(TcpClient t, int i) {
		t.chunkSize = i;
		return i;
	}


	public static int getMaxChunkSize(TcpClient t) {
		return t.maxChunkSize;
	}


	public static String getRemoteHostOf(TcpClient socket) {
		return socket.remoteHost;
	}


	public static String getLocalHostName(TcpClient tcpClient) {
		return tcpClient.localHost;
	}


	public static int getLocalPortNumber(TcpClient tcpClient) {
		return tcpClient.localPort;
	}


	public static int getRemotePort(TcpClient tcpClient) {
		return tcpClient.remotePort;
	}


	public static void bindSocketOf(TcpClient tcpClient, Socket s) {
		tcpClient.bindSocket(s);
		
	}


	public static void notifyConnected(TcpClient socket) {
		socket.onConnected();
		
	}


	public static void handleErrorOf(TcpClient socket, XmlException ex) {
		socket.handleError(ex);
		
	}


	public static int getChunkSize(TcpClient socket) {
		return socket.chunkSize;
	}


	public static byte[] getTerminator(TcpClient socket) {
		return socket.terminator;
	}


	public static boolean isLineMode(TcpClient socket) {
		return socket.lineMode;
	}


	public static int getState(TcpClient socket) {
		return socket.state;
	}


	public static int getTimeout(TcpClient t) {
		return t.timeout;
	}


	public static boolean isAutoRead(TcpClient socket) {
		return socket.autoRead;
	}


	public static boolean isGracefulClose(TcpClient socket) {
		return socket.gracefulClose;
	}


	public static void handleDisconnectOf(TcpClient socket,
			XmlException ex) {
		socket.handleDisconnect(ex);
		
	}


	public static int getSendBufferSize(TcpClient socket) {
		return socket.sendBufferSize;
	}


	public static void finishCloseOf(TcpClient socket) {
		socket.finishClose();
		
	}
}
