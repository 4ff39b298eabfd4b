/*
 * Sends a TcpClient's outgoing data on its own thread through a pair of swapped buffers, and
 * closes the socket when writing ends. Callers copy bytes into the current buffer with bufferData
 * while holding the owner's lock. writeLoop swaps the buffers under that lock and writes the
 * filled one outside it, so copying and socket writes can overlap. Each pass of run waits in
 * waitForData for setSocket to arm the thread, drains data in writeLoop until finishWriter moves
 * the state off 2, and then closes the socket.
 */
package TalvoLio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// sends the buffered data of a TcpClient and closes its socket
public class WriterThread extends Thread {
    
    /**
     * Lifecycle code: 4 idle and waiting for a socket, 1 socket just set, 2 writing, 3 finishing
     * once pending data drains, 5 stopped for good.
     */
    private int state;
    private volatile Socket socket;
    private volatile OutputStream outputStream;
    /**
     * Bytes accepted by the last bufferData call; TcpClient reads it to advance the offset of a
     * partial send.
     */
    public int written;
    private byte[][] buffers;
    private byte[] current;
    /**
     * Bytes waiting in current; reset to 0 at each buffer swap.
     */
    private int pending;
    /**
     * Selects the current buffer and is toggled between 0 and 1 on each swap.
     */
    private byte index;
    private boolean resize;
    /**
     * Set when a send did not fit, so the next finished write tells the owner to resume it.
     */
    private boolean flushPending;
    /**
     * Cleared by stopWriting or markClosed, so a later close or write failure raises no disconnect
     * or error on the owner.
     */
    private boolean active;
    
    private final TcpClient owner;
    
    public WriterThread(TcpClient c) {
        owner = c;
        state = 4;
        active = true;
    }
    
    private boolean isIdle() {
        return state == 4;
    }
    
    private void stopWriting() {
        active = false;
    }
    
    /**
     * Moves to state 3 so writeLoop returns once pending reaches 0. Without graceful close the
     * socket is closed at once, and the notify wakes a writeLoop waiting for data.
     */
    private void finishWriter() {
        if (state != 5) {
            state = 3;
            // if graceful close is not on, close now...
            if (!TcpClient.isGracefulClose(owner) && socket != null) closeStream();
            SocketUtils.notifyLock(((ClientBase)owner).lock);
        }
    }
    
    private void openStream() {
        socket = TcpClient.getSocket(owner);
        try {
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void closeStream() {
        XmlException ex = null;
        try {
            socket.close();
        } catch (IOException ex2) {
            ex = new XmlException(ex2);
        }
        socket = null;
        
        synchronized(((ClientBase)owner).lock) {
            if (active) TcpClient.handleDisconnectOf(owner, ex);
        }
    }
    
    private void setSocket(Socket s) {
        socket = s;
        state = 1;
        written = 0;
        // Both buffers take the owner's send buffer size at the time the socket is set.
        buffers = new byte[2][TcpClient.getSendBufferSize(owner)];
                // reset all of the state....
        current = buffers[0];
        pending = 0;
        index = 0;
        resize = false;
        flushPending = false;
        active = true;
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException ex) {
            outputStream = null;
            owner.raiseError(new XmlException(ex));
        }
    }
    
    private void markClosed() {
        state = 5;
        active = false;
    }
    
    // called when the sendbuffer is changed
    private void requestResize() {
        resize = true;
    }
    
    private void bufferData(byte[] b, int offset, int length) throws XmlException {
        // copy as much as fits into the current buffer
        written = Math.min(current.length-pending, length);
        
        // Copies only what fits. With 65536-byte buffers, pending 65000 and length 1000, 536 bytes
        // are copied and pending becomes 65536. The 135 error below then lets the caller retry the
        // remaining 464 bytes later.
        System.arraycopy(b, offset, current, pending, written);
        pending += written;

        if (written < length) {
            flushPending = true;
            throw new XmlException(135, "Operation would block.");
        }
    }
    
    private void flushDone() {
        // resume a send that was blocked on a full buffer
        synchronized(((ClientBase)owner).lock) {
            if (active && flushPending) {
                flushPending = false;
                TcpClient.finishCloseOf(owner);
            }
        }
    }
    
    // inner writer loop
    private void writeLoop() {
        while(true) {
            
            synchronized(((ClientBase)owner).lock) {
                if (pending == 0) {
                    // With nothing to send, the loop waits only while running; in any other state
                    // it ends and run closes the socket.
                    if (state == 2) {
                        try { 
                            ((ClientBase)owner).lock.wait();
                        } catch (InterruptedException ex) { /* ignore */ }
                    } else {
                        return;
                    }
                }
                // The new arrays take effect at the next swap; current keeps the old array until
                // then, so its pending bytes are still written.
                if (resize) {
                    resize = false;
                    buffers = new byte[2][TcpClient.getSendBufferSize(owner)];
                }
            }

            if (pending > 0) {
                try {
                    // quickly write / switch the buffers...
                    byte[] c;
                    int p;
                    // Swapping under the lock lets callers fill the other buffer while the write
                    // below runs without holding the lock.
                    synchronized(((ClientBase)owner).lock) {
                        c = current;
                        p = pending;
                        index = (byte)(1-index);
                        current = buffers[index];
                        pending = 0;
                    }
                    // do the write  
                    outputStream.write(c, 0, p);
                    
                    flushDone();

                } catch (IOException e) {
                    synchronized (((ClientBase)owner).lock) {
                        // if a disco is not pending, then give an error ....
                        if (active) owner.raiseError(new XmlException(e));
                    }
                }
            }
        }
    }

    // wait for a socket to be set, or stop after the timeout
    private void waitForData() {
        synchronized(((ClientBase)owner).lock) {
            long now = System.currentTimeMillis();
            long timeout;
            while (true) {
                timeout = now+TcpClient.getTimeout(owner)-System.currentTimeMillis();
                if (state == 5) break;
                if (state == 1) {
                    // A socket whose output stream could not be opened stops the thread instead of
                    // starting writeLoop.
                    state = outputStream == null ? 5 : 2;
                    break;
                }
                // No new socket within the owner's timeout ends the thread, because run leaves its
                // loop once the state is 5.
                if (timeout <= 0) {
                    state = 5;
                    break;
                }
                state = 4;
                try {
                    ((ClientBase)owner).lock.wait(timeout);
                } catch (InterruptedException ex) { /* ignore */ }
            }
        }
    }
    
    // main thread logic ...
    public void run() {
        Thread.currentThread().setName(TcpClient.getListener(owner).getClass()+" writer");
        while (state != 5) {
            // wait for start signal
            waitForData();
            writeLoop();
            
            // the loop ended, so close the socket if it is still open.
            synchronized(((ClientBase)owner).lock) {
                if (socket != null) closeStream();
            }
        }  
    }

	public static void openStreamOf(WriterThread writer) {
		writer.openStream();
	}

	public static void requestResizeOf(WriterThread writer) {
		writer.requestResize();
		
	}

	public static boolean isWriterIdle(WriterThread writer) {
		return writer.isIdle();
	}

	public static void markClosedOf(WriterThread writer) {
		writer.markClosed();
	}

	public static void setSocketOf(WriterThread writer, Socket socket) {
		writer.setSocket(socket);
		
	}

	public static void stopWritingOf(WriterThread writer) {
		writer.stopWriting();
		
	}

	public static void finishWriterOf(WriterThread writer) {
		writer.finishWriter();
		
	}

	public static int getWrittenCount(WriterThread writer) {
		return writer.written;
	}

	public static void bufferDataOf(WriterThread writer, byte[] b, int off, int len) throws XmlException {
		writer.bufferData(b, off, len);
	}
	
}
