package teltetix;

import TalvoLio.Codec;
import TalvoLio.ConnectionCore;
import TalvoLio.FlagsField;
import TalvoLio.XmlException;

import java.io.InputStream;

/** <p>This type represents a connection and allows sending and receiving data on it.</p> */
public class Connection implements Cloneable {
    /* Component engine. */
    public ConnectionCore engine = null;

    /**
     * Wraps an existing engine rather than creating one, so this object and every other holder of
     * the same engine see the same connection state.
     */
    public Connection(ConnectionCore e) {
        engine = e;
    }

    /** <p>Controls whether the component gives up control of the incoming data.</p> */
    public boolean getAcceptData() {
        // Reads the field directly through a Codec cast, so the engine passed to the constructor
        // must also be a Codec or this throws ClassCastException.
        return ((Codec)engine).acceptData;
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
            engine.setAcceptData(acceptData);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The number of bytes that have been sent on this connection.</p> */
    public int getBytesSent() {
        return engine.getBytesSent();
    }

    /** <p>This property lists the current status of the connection with the client.</p> */
    public boolean getConnected() {
        return engine.isConnected();
    }

    /**
     * <p>This property lists the current status of the connection with the client.</p>
     * @param connected This property lists the current status of the connection with the client.
     * @throws TelteTixException
     */
    public void setConnected(boolean connected) throws TelteTixException {
        try {
            engine.setConnected(connected);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The ConnectionId is a unique identifier used to identify this connection.</p> */
    public String getConnectionId() {
        return engine.connectionId;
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
            engine.setDataToSend((dataToSend != null) ? (byte[])dataToSend.clone() : null);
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
            engine.setDataToSend(dataToSend, dataToSendB, dataToSendS);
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
            engine.setDataToSend(dataToSend.getBytes());
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>Sets the End Of Line character sequence(s).</p> */
    public byte[] getEOL() {
        // Returns the engine's own array, not a copy, so changing it changes the EOL the engine
        // uses.
        return ((Codec)engine).eol;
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
            engine.setEol((eol != null) ? (byte[])eol.clone() : null);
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
            // The caller's array is passed without copying, as in the offset form of
            // setDataToSend.
            engine.setEol(eol, eolB, eolS);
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
            engine.setEol(eol.getBytes());
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The local address of the connection.</p> */
    public String getLocalAddress() {
        return engine.getLocalAddress();
    }

    /** <p>Sets the maximum length for a line.</p> */
    public int getMaxLineLength() {
        // Like the other direct field reads here, this relies on the engine also being a Codec.
        return ((Codec)engine).maxLineLength;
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
        return ((Codec)engine).remoteHost;
    }

    /** <p>The remote port of the connection.</p> */
    public int getRemotePort() {
        return ((Codec)engine).remotePort;
    }

    /** <p>Controls whether the component breaks incoming data on EOL.</p> */
    public boolean getSingleLineMode() {
        return ((Codec)engine).singleLineMode;
    }

    /**
     * <p>Controls whether the component breaks incoming data on EOL.</p>
     * @param singleLineMode Controls whether the component breaks incoming data on EOL.
     * @throws TelteTixException
     */
    public void setSingleLineMode(boolean singleLineMode) throws TelteTixException {
        try {
            engine.setSingleLineMode(singleLineMode);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>This property includes the timeout for the component.</p> */
    public int getTimeout() {
        // Unlike the other getters, this one casts the engine to FlagsField, so the engine must
        // also be that type.
        return ((FlagsField)engine).timeout;
    }

    /**
     * <p>This property includes the timeout for the component.</p>
     * @param timeout This property includes the timeout for the component.
     * @throws TelteTixException
     */
    public void setTimeout(int timeout) throws TelteTixException {
        try {
            engine.setTimeout(timeout);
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
            engine.setUploadStream(uploadStream);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // Clones the engine so the copy does not share state with this object.
            Connection clone = new Connection((ConnectionCore) engine.clone());
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null instead of an exception, so callers must check
            // the result.
            return null;
        }
    }
}
