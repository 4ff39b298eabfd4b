/*
 * Replacement for the javax.comm serial port API (see CommPortIdentifier): a serial port on a device
 * file. A reader thread watches the input and fires DATA_AVAILABLE while unread bytes are waiting.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort implements Runnable
{
    private String name;
    private String path;
    private FileInputStream in;
    private FileOutputStream out;
    private SerialPortEventListener listener;
    private boolean notifyData;
    private volatile boolean open = true;

    SerialPort(String name, String path) throws IOException
    {
        this.name = name;
        this.path = path;
        out = new FileOutputStream(path);
        in = new FileInputStream(path);
        Thread reader = new Thread(this, "serial " + name);
        reader.setDaemon(true);
        reader.start();
    }

    public InputStream getInputStream()
    {
        return in;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public synchronized void addEventListener(SerialPortEventListener l) throws java.util.TooManyListenersException
    {
        if(listener != null)
            throw new java.util.TooManyListenersException();
        listener = l;
    }

    public synchronized void notifyOnDataAvailable(boolean enable)
    {
        notifyData = enable;
    }

    /** Sets speed, data bits, stop bits and parity (0 none, 1 odd, 2 even) of the device with stty. */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws IOException
    {
        // Parity 3 and 4 (mark, space) become even parity, and stop bits 3 (1.5) become one stop
        // bit; javax.comm defines all five parities and 1.5 stop bits.
        Process p = new ProcessBuilder("stty", "-F", path, String.valueOf(baud), "cs" + dataBits,
            stopBits == 2 ? "cstopb" : "-cstopb", parity == 0 ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd",
            "raw", "-echo").redirectErrorStream(true).start();
        try {
            if(p.waitFor() != 0)
                throw new IOException("Cannot set the parameters of " + name);
        } catch(InterruptedException ex) {
            throw new java.io.InterruptedIOException();
        }
    }

    public void close()
    {
        open = false;
        try { in.close(); } catch(IOException ex) { }
        try { out.close(); } catch(IOException ex) { }
    }

    /** Fires DATA_AVAILABLE while input is waiting and the listener wants it. */
    public void run()
    {
        while(open) {
            try {
                SerialPortEventListener l;
                synchronized(this) {
                    l = notifyData ? listener : null;
                }
                if(l != null && in.available() > 0)
                    l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
                Thread.sleep(20);
            } catch(IOException ex) {
                open = false;          // the device is gone or closed
            } catch(InterruptedException ex) {
                return;
            }
        }
    }
}
