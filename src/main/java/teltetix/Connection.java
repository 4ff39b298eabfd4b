package teltetix;

import TalvoLio.DaemonConnection;
import TalvoLio.StringUtil;
import TalvoLio.XmlException;

import java.io.InputStream;

/** <p>This type represents a connection and allows sending and receiving data on it.</p> */
public class Connection implements Cloneable {
    /* Component engine. */
    public DaemonConnection engine = null;

    /**
     * Wraps an existing engine rather than creating one, so this object and every other holder of
     * the same engine see the same connection state.
     */
    public Connection(DaemonConnection e) {
        engine = e;
    }

    /** <p>Controls whether the component gives up control of the incoming data.</p> */
    public boolean getAcceptData() {
        return engine.autoRead;
    }

    /**
     * <p>Controls whether the component gives up control of the incoming data.</p>
     * @param acceptData Controls whether the component gives up control of the incoming data.
     * @throws TelteTixException
     */
    public void setAcceptData(boolean acceptData) throws TelteTixException {
        try {
            // Any XmlException from the engine is rethrown as TelteTixException, so callers only
            // ever handle the public exception type. The other setters follow the same rule.
            engine.setAutoRead(acceptData);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The number of bytes that have been sent on this connection.</p> */
    public int getBytesSent() {
        return engine.getPendingBytes();
    }

    /** <p>This property lists the current status of the connection with the client.</p> */
    public boolean getConnected() {
        return engine.isConnected2();
    }

    /**
     * <p>This property lists the current status of the connection with the client.</p>
     * @param connected This property lists the current status of the connection with the client.
     * @throws TelteTixException
     */
    public void setConnected(boolean connected) throws TelteTixException {
        try {
            engine.openConnection(connected);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The ConnectionId is a unique identifier used to identify this connection.</p> */
    public String getConnectionId() {
        return engine.getConnectionId();
    }

    /**
     * <p>Configures the data to send to the client connection.</p>
     * @param dataToSend Configures the data to send to the client connection.
     * @throws TelteTixException
     */
    public void setDataToSend(byte[] dataToSend) throws TelteTixException {
        try {
            // Passes a copy of the array, so later changes to the caller's array do not alter the
            // queued data. A null array is passed through as null.
            engine.sendData((dataToSend != null) ? (byte[])dataToSend.clone() : null);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * <p>Configures the data to send to the client connection.</p>
     * @param dataToSend Configures the data to send to the client connection.
     * @param dataToSendB Offset for dataToSend.
     * @param dataToSendS Size of dataToSend.
     * @throws TelteTixException
     */
    public void setDataToSend(byte[] dataToSend, int dataToSendB, int dataToSendS) throws TelteTixException {
        try {
            // This overload passes the caller's array itself, not a copy, together with the offset
            // and length. The caller must leave the range unchanged until it has been used.
            engine.sendDataRange(dataToSend, dataToSendB, dataToSendS);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * <p>Configures the data to send to the client connection.</p>
     * @param dataToSend Configures the data to send to the client connection.
     * @throws TelteTixException
     */
    public void setDataToSend(String dataToSend) throws TelteTixException {
        try {
            // Uses the platform default charset, so non-ASCII text can produce different bytes on
            // different hosts. A null string throws NullPointerException before the engine is
            // called.
            engine.sendData(dataToSend.getBytes());
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>Sets the End Of Line character sequence(s).</p> */
    public byte[] getEOL() {
        // Returns the engine's own array, not a copy, so changing it changes the EOL the engine
        // uses.
        return engine.terminator;
    }

    /**
     * <p>Sets the End Of Line character sequence(s).</p>
     * @param eol Sets the End Of Line character sequence(s).
     * @throws TelteTixException
     */
    public void setEOL(byte[] eol) throws TelteTixException {
        try {
            // Copies the array for the same reason as setDataToSend. A null array is passed
            // through as null.
            engine.setEndOfLine((eol != null) ? (byte[])eol.clone() : null);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * <p>Sets the End Of Line character sequence(s).</p>
     * @param eol Sets the End Of Line character sequence(s).
     * @param eolB Offset for eol.
     * @param eolS Size of eol.
     * @throws TelteTixException
     */
    public void setEOL(byte[] eol, int eolB, int eolS) throws TelteTixException {
        try {
            engine.setEndOfLine(StringUtil.copyRange(eol, eolB, eolS));
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * <p>Sets the End Of Line character sequence(s).</p>
     * @param eol Sets the End Of Line character sequence(s).
     * @throws TelteTixException
     */
    public void setEOL(String eol) throws TelteTixException {
        try {
            // Converts with the platform default charset. A null argument throws
            // NullPointerException.
            engine.setEndOfLine(eol.getBytes());
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The local address of the connection.</p> */
    public String getLocalAddress() {
        return engine.getLocalHost();
    }

    /** <p>Sets the maximum length for a line.</p> */
    public int getMaxLineLength() {
        return engine.maxLineLength;
    }

    /**
     * <p>Sets the maximum length for a line.</p>
     * @param maxLineLength Sets the maximum length for a line.
     * @throws TelteTixException
     */
    public void setMaxLineLength(int maxLineLength) throws TelteTixException {
        try {
            engine.setMaxLineLength(maxLineLength);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The remote host of the connection.</p> */
    public String getRemoteHost() {
        return engine.remoteHost;
    }

    /** <p>The remote port of the connection.</p> */
    public int getRemotePort() {
        return engine.remotePort;
    }

    /** <p>Controls whether the component breaks incoming data on EOL.</p> */
    public boolean getSingleLineMode() {
        return engine.traceEnabled;
    }

    /**
     * <p>Controls whether the component breaks incoming data on EOL.</p>
     * @param singleLineMode Controls whether the component breaks incoming data on EOL.
     * @throws TelteTixException
     */
    public void setSingleLineMode(boolean singleLineMode) throws TelteTixException {
        try {
            engine.setTrace(singleLineMode);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>This property includes the timeout for the component.</p> */
    public int getTimeout() {
        return engine.timeoutMode;
    }

    /**
     * <p>This property includes the timeout for the component.</p>
     * @param timeout This property includes the timeout for the component.
     * @throws TelteTixException
     */
    public void setTimeout(int timeout) throws TelteTixException {
        try {
            engine.setTimeoutMode(timeout);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /**
     * <p>Specifies an InputStream object from which to obtain data to be sent to the client connection.</p>
     * @param uploadStream Specifies an InputStream object from which to obtain data to be sent to the client connection.
     * @throws TelteTixException
     */
    public void setUploadStream(InputStream uploadStream) throws TelteTixException {
        try {
            // Only stores the stream reference. Whoever opened the stream keeps responsibility for
            // it until the engine is done reading.
            engine.sendStream(uploadStream);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // A live connection cannot be copied, so the copy wraps the same engine.
            Connection clone = new Connection(engine);
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null instead of an exception, so callers must check
            // the result.
            return null;
        }
    }
}
