/*
 * STAND-IN for the javax.comm serial API (see CommPortIdentifier): a serial port on a device file.
 * A reader thread copies what the device sends into the port's input stream and fires
 * DATA_AVAILABLE to the listener. Line settings are accepted and not applied (a pty has none).
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final FileInputStream device;
    private final FileOutputStream output;
    private final byte[] buffer = new byte[8192];
    private int head;
    private int count;
    private boolean closed;
    private boolean notify;
    private SerialPortEventListener listener;

    SerialPort(String name, String path) throws IOException {
        this.name = name;
        device = new FileInputStream(path);
        output = new FileOutputStream(path);
        Thread reader = new Thread("serial-" + name) {
            public void run() {
                readDevice();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void readDevice() {
        byte[] chunk = new byte[512];
        try {
            int n;
            while (!closed && (n = device.read(chunk)) > 0) {
                synchronized (buffer) {
                    for (int i = 0; i < n && count < buffer.length; i++, count++)
                        buffer[(head + count) % buffer.length] = chunk[i];
                    buffer.notifyAll();
                }
                SerialPortEventListener l = listener;
                if (notify && l != null)
                    l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE, false, true));
            }
        } catch (IOException e) {
            // the device went away or the port was closed
        }
        synchronized (buffer) {
            closed = true;
            buffer.notifyAll();
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                synchronized (buffer) {
                    while (count == 0 && !closed) {
                        try {
                            buffer.wait();
                        } catch (InterruptedException e) {
                            throw new java.io.InterruptedIOException();
                        }
                    }
                    if (count == 0)
                        return -1;
                    int b = buffer[head] & 0xff;
                    head = (head + 1) % buffer.length;
                    count--;
                    return b;
                }
            }

            public int available() {
                synchronized (buffer) {
                    return count;
                }
            }
        };
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null)
            throw new TooManyListenersException();
        listener = l;
    }

    public void removeEventListener() {
        listener = null;
    }

    public void notifyOnDataAvailable(boolean enable) {
        notify = enable;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (baudRate <= 0)
            throw new UnsupportedCommOperationException("baud rate " + baudRate);
    }

    public void close() {
        synchronized (buffer) {
            closed = true;
            buffer.notifyAll();
        }
        try {
            device.close();
            output.close();
        } catch (IOException e) {
            // nothing left to release
        }
        CommPortIdentifier.release(name);
    }
}
