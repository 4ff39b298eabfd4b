/*
 * Line-oriented client that sends commands and reads CRLF-terminated replies, and also handles the
 * local side of file transfers. Outgoing bytes go either to a given OutputStream or to the
 * connection through sendRange. Incoming bytes arrive in notifyDataIn, collect in a buffer and are
 * split into lines by extractBufferedLine, which sets result and turns auto read off. readLine
 * turns auto read on and waits until result is set or the connection drops. Uploads read a file or
 * a supplied stream, optionally dot-stuffed, as whole lines or raw chunks. Received data is
 * written to a supplied stream or a random-access file.
 */
package TalvoLio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class FileTransferClient extends FirewallControl {

  public static final byte[] SPACE_BYTES = StringUtil.toBytes(" ");
  public static final byte[] DASH_BYTES = StringUtil.toBytes("-");

  /**
   * Received bytes not yet returned as a line. finishRead empties it when the connection is down.
   */
  private XmlWriter buffer = new XmlWriter();
  /**
   * Last line taken from the buffer. It is null while a read is pending, and readLine polls for
   * it.
   */
  public String result = null;
  public InputStream localInputStream = null;
  public String localPath = "";
  public String fileName = "";
  /**
   * What openOutputFile does on failure: 0 throws, 1 reports the error and continues, and any
   * other value ignores it.
   */
  public int errorAction = 0;
  public OutputStream localOutputStream = null;
  private RandomAccessFile outputFile = null;
  public boolean closeStreamAfterTransfer = true;
  public String domain = "";
  public int authScheme;
  /**
   * Running byte count passed to onTransfer. It grows only while no error is recorded.
   */
  public long bytesTransferred;
  public ProgressCounter[] segments = {new ProgressCounter(), new ProgressCounter()};
  /**
   * Port number that makes resetProxyMode pick mode 2 when no firewall type is set.
   */
  public int expectedCount;

  public FileTransferClient(Object debugOwner, Object clientOwner) {
    this(debugOwner, null, clientOwner);
  }

  public FileTransferClient(Object debugOwner, Socket socket, Object clientOwner) {
    super(debugOwner, socket, clientOwner);

    setTimeoutMode(60);

    synchronizeEvents = true;
    // Replies are CRLF lines, read one at a time: readLine turns auto read on until a line has come.
    setEndOfLine(ClientBase.EOL_BYTES);
    autoRead = false;
  }

  /**
   * Domain and CloseStreamAfterTransfer are returned when valueless and set otherwise, and setting
   * returns an empty string. Other names pass to the base class.
   */
  public String getSetting(NameValuePair s) throws XmlException {
    if(s.nameMatches("Domain")) {
      if(!s.valueless)
        domain = s.value;
      else
        return domain;
      return "";
    }
    if(s.nameMatches("CloseStreamAfterTransfer")) {
      if(!s.valueless)
        closeStreamAfterTransfer = s.asBoolean();
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(closeStreamAfterTransfer);
        return returnString.toString();
      }
      return "";
    }
    return super.getSetting(s);
  }

  public static String resolvePath(String p1, String p2) {
    return StringUtil.resolvePath(p1, p2);
  }

  public String filterData(String p1, String p2, String p3, String p4, String p5) {
    return "";
  }

  public void resetProxyMode() {
    // An explicit firewall type wins. With none, a remotePort equal to expectedCount gives mode 2
    // and any other port gives mode 1; for example, expectedCount 990 and remotePort 990 give 2.
    proxyMode = firewallType;
    if(proxyMode == 0) {
      proxyMode = remotePort == expectedCount ? 2 : 1;
    }
    // Every connect starts the explicit TLS negotiation (filterInput) afresh, as resetState does.
    sslState = 1;
  }

  public String getResult() {
    return result != null ? result : "";
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String newFileName) {
    fileName = StringUtil.normalize(newFileName);
    /* if a file has been specified, the upload/download is file based */
    if(fileName.length() != 0) localOutputStream = null;
  }
  public void setLocalPath(String newLocalPath) {
    localPath = StringUtil.normalize(newLocalPath);
    /* if a file has been specified, the upload/download is file based */
    if(localPath.length() != 0) localInputStream = null;
  }

  public void resetState() {
    super.resetState();
    sslState = 1;
  }

  /**
   * Sends one command with flag 1 and blocks until the next reply line is in result.
   */
  public void sendAndRead(byte[] message) throws XmlException {
    sendBytesWithFlags(message, 1);
    readLine();
  }

  public void sendLineWithPrefix(String prefix, String message) throws XmlException {
    // A null prefix sends nothing and only reads the next reply line.
    if(prefix != null) {
      StringBuffer messageString = new StringBuffer(String.valueOf(String.valueOf(prefix)));
      messageString.append(message);
      sendText(messageString.toString());
    }
    readLine();
  }

  public void sendTextWithFlags(String message, int buffered) throws XmlException {
    byte[] messageBytes = codec.encode(message);
    sendBytesWithFlags(messageBytes, buffered);
  }

  public void sendText(String message) throws XmlException {
    sendTextToStream(message, null);
  }

  public void sendTextToStream(String message, OutputStream os) throws XmlException {
    byte[] messageBytes = codec.encode(message);
    sendBytesTo(messageBytes, 1, os);
  }

  public void sendRawBytes(byte[] bytes) throws XmlException {
    sendBytesWithFlags(bytes, 1);
  }

  public void sendBytesWithFlags(byte[] bytes, int buffered) throws XmlException {
    sendRangeTo(bytes, 0, bytes.length, buffered, null);
  }

  public void sendBytesTo(byte[] bytes, int buffered, OutputStream os) throws XmlException {
    sendRangeTo(bytes, 0, bytes.length, buffered, os);
  }

  /**
   * With a stream, the bytes are written there and counted through onExtraData unless buffered is
   * 1. Without one, the range goes to sendRange on the connection. Stream I/O errors become error
   * 304.
   */
  public void sendRangeTo(byte[] bytes, int offset, int count, int buffered, OutputStream os) throws XmlException {
    if(os != null) {
      try {
        os.write(bytes, offset, count);
        /* update counter */
        if(buffered != 1) {
          onExtraData(count, bytes);
        }
      }
      catch(IOException e) {
        throw new XmlException(304, e.getMessage());
      }
    }
    else {
      sendRange(bytes, offset, count, buffered);
    }
  }

  /**
   * Acts only when isConnected2 reports no connection. It then stops auto read, discards buffered
   * partial input and calls doConnect(true, true).
   */
  public void finishRead() throws XmlException {
    synchronized(lock) {
      if(!isConnected2()) {
        /* stop waiting */
        setAutoRead(false);
        buffer.reset();
        doConnect(true, true);
      }
    }
  }

  /**
   * Keeps auto read on and waits step by step until isConnected2 reports the connection closed.
   */
  public void drainInput() throws XmlException {
    synchronized(lock) {
      setAutoRead(true);
      do {
        waitRemaining();
      }
      while(isConnected2());
    }
  }

  /**
   * Cuts the text at its first blank line and ends it with exactly one CRLF. "A\r\nB" becomes
   * "A\r\nB\r\n", "A\r" becomes "A\r\n", and "H\r\n\r\nbody" becomes "H\r\n". Null or empty input
   * gives an empty string.
   */
  public static String ensureTerminator(String text) {
    String s = text;
    int pos;
    if(s != null && s.length() != 0) {
      s = s.endsWith("\r") ? s.concat("\n\r\n") : String.valueOf(String.valueOf(s)).concat("\r\n\r\n");
      pos = s.indexOf("\r\n\r\n");
      return s.substring(0, pos + 2);
    }
    return "";
  }

  /**
   * Decodes the message with MimeCoder in format 1 and computes its HMAC-MD5 keyed by the secret.
   * It returns the encoding of mask, a space and the digest as lowercase hex.
   */
  public byte[] computeDigest(byte[] msg, String mask, String secret) throws XmlException {
    MimeCoder mc = new MimeCoder(null, lock);

    mc.format = 1;

    mc.setEncodedData(msg);
    mc.decode();

    HmacMd5 h = new HmacMd5(StringUtil.toBytes(secret));

    byte[] hash = h.computeHmac(mc.decodedData);

    String hex = "";
    for(int i = 0; i < hash.length; i++) {
      // A byte whose hex form has one digit gets a leading zero, so byte 10 adds "0a" and every
      // byte adds two characters.
      String byteString = StringUtil.toHex((int)hash[i] & 0xFF).toLowerCase();
      hex = String.valueOf(String.valueOf(hex)).concat(
                              String.valueOf(String.valueOf(byteString.length() == 1 ? "0".concat(String.valueOf(String.valueOf(byteString))) : byteString)));
    }

    StringBuffer msgChallenge = new StringBuffer(String.valueOf(String.valueOf(mask)));
    msgChallenge.append(" ");
    msgChallenge.append(hex);

    mc.setDecodedData(StringUtil.toBytes(msgChallenge.toString()));

    mc.encode();

    return mc.encodedData;
  }

  /**
   * NTLM authentication (type 1 message when token is empty, else type 3 for the challenge
   * token). Not supported: NTLM needs MD4, which the JRE does not offer.
   */
  public String buildNtlmHeader(String scheme, String user, String password, String host, String token) throws XmlException {
    throw new XmlException(0, "NTLM authentication is not supported.");
  }

  /**
   * True when received data has a destination: either a supplied stream or a file name.
   */
  public boolean hasOutputTarget() {
    return localOutputStream != null || fileName.length() != 0;
  }

  /**
   * Size of the upload source: the supplied stream's available count (0 if that call throws),
   * otherwise the local file's length. A named file that does not exist throws 303.
   */
  public long available() {
    try {
      if(localInputStream != null) return localInputStream.available();
    }
    catch (Exception le) {
      return 0L;
    }
    if(localPath.length() > 0 && !(new File(localPath)).exists()) throw new XmlException(303, "Specified file does not exist.");
    return (new File(localPath)).length();
  }

  public void openOutputFile(long offset) throws XmlException {
    try {
      // Opens fileName positioned at offset through the bridge. When errorAction is not 0, a
      // failure leaves outputFile null, and writeRange then drops data unless a local stream is
      // set.
      outputFile = eventQueueBridge.openRandomAccess(fileName, offset);
    }
    catch(IOException e) {
      XmlException ex = new XmlException(304, "Cannot open/write file \"" + fileName + "\".");
      switch(errorAction) {
        case 0 :
          throw ex;
        case 1 :
          reportError(ex);
          break;
        default :
          break;
      }
    }
  }

  public void writeBytes(byte[] bytes, byte[] delimiter) throws XmlException {
    writeRange(bytes, 0, bytes.length, delimiter);
  }

  /**
   * A supplied stream takes precedence over the file. The delimiter follows the data only when it
   * is non-empty. On error both targets are closed before error 304 is thrown.
   */
  public void writeRange(byte[] bytes, int offset, int count, byte[] delimiter) throws XmlException {
    if(localOutputStream != null) {
      try {
        localOutputStream.write(bytes, offset, count);
        if(delimiter.length > 0) localOutputStream.write(delimiter);
      }
      catch(IOException e) {
        closeStreams();
        throw new XmlException(304, "Cannot write to local stream.");
      }
    }
    else if(outputFile != null) {
      try {
        outputFile.write(bytes, offset, count);
        if(delimiter.length > 0) outputFile.write(delimiter);
      }
      catch(IOException e) {
        closeStreams();
        throw new XmlException(304, "Cannot write file \"" + fileName + "\".");
      }
    }
  }

  /**
   * The caller's stream is closed only when closeStreamAfterTransfer is set, and the reference is
   * kept. The file is closed whenever it is open and its reference is cleared.
   */
  public void closeStreams() {
    if(localOutputStream != null && closeStreamAfterTransfer) {
      try {
        localOutputStream.close();
      }
      catch (IOException e) {}
    }
    if(outputFile != null) {
      try {
        outputFile.close();
      }
      catch(IOException ioException) {}
      finally {
        outputFile = null;
      }
    }
  }

  public void sendFile(String localFile, int format, int escape, boolean lines) throws XmlException {
    sendFile(localFile, format, escape, lines, null);
  }

  /**
   * A supplied localInputStream overrides localFile. escape 1 wraps the source in
   * DotStuffingInputStream. When lines is true, text goes out one line at a time; otherwise raw
   * chunks go to os or the connection.
   */
  public void sendFile(String localFile, int format, int escape, boolean lines, OutputStream os) throws XmlException {
    InputStream inputStream = null;
    try {
      try {
        if(localInputStream == null) inputStream = new FileInputStream(localFile);
        else inputStream = localInputStream;
        if (escape == 1) inputStream = new DotStuffingInputStream(inputStream);
      }
      catch(IOException e) {
        throw new XmlException(303, "Cannot open file \"" + fileName + "\".");
      }
      if(lines) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        sendLines(reader, format);
      }
      else {
        sendStream(inputStream, format, os);
      }
    }
    finally {
      // A stream opened here is closed after the transfer; a caller's stream is closed only when
      // closeStreamAfterTransfer is set.
      if(localInputStream == null || closeStreamAfterTransfer) {
        try {
          inputStream.close();
        }
        catch (Exception ex) {}
      }
    }
  }

  /**
   * BufferedReader strips each line's own ending, so every line is re-encoded by the codec and
   * followed by LINE_END. After each line it waits for the remaining time so incoming events are
   * handled.
   */
  private void sendLines(BufferedReader reader, int mode) throws XmlException {
    try {
      String line;
      while((line = reader.readLine()) != null) {
        sendTextWithFlags(line, mode);
        sendBytesWithFlags(ClientBase.LINE_END, mode);
        synchronized(lock) {
          waitRemaining();
        }
      }
    }
    catch(IOException e) {
      throw new XmlException(305, "Could not read from file.");
    }
  }

  /**
   * Reads chunks of the output buffer size and sends each one. waitEvents(0) after every chunk
   * pumps events without sleeping.
   */
  private void sendStream(InputStream is, int mode, OutputStream os) throws XmlException {
    byte[] buffer = new byte[getOutBufferSize()];
    int read;
    while(true) {
      try {
        read = is.read(buffer, 0, buffer.length);
      }
      catch(IOException e) {
        throw new XmlException(305, e.getMessage());
      }
      if(read == -1) break;
      sendRangeTo(buffer, 0, read, mode, os);
      synchronized(lock) {
        waitEvents(0);
      }
    }
  }

  /**
   * With a terminator, a line ends at its first occurrence and the terminator is removed with it.
   * With none, blocks of maxLineLength bytes are cut. Example: buffer "220 ok\r\nX" with CRLF sets
   * result to "220 ok" and leaves "X".
   */
  public boolean extractBufferedLine() {
	int pos = -1;
    int trim = 0;
    byte[] dlm = terminator;
    if(dlm.length > 0) {
      pos = buffer.indexOf(dlm);
      trim = dlm.length;
    }
    else if(maxLineLength <= buffer.length) {
      pos = maxLineLength;
    }
    if(pos != -1) {
      result = decodeText(buffer.data, 0, pos);
      buffer.remove(0, trim + pos);
      return true;
    }
    return false;
  }

  /**
   * Returns at once if a full line is already buffered. Otherwise it enables auto read and loops
   * until notifyDataIn sets result, throwing the last error, or 32000, once the connection is
   * gone.
   */
  public void readLine() throws XmlException {
    checkStatus();
    result = null;
    if(!(buffer.length > 0 && extractBufferedLine())) {
      setAutoRead(true);
      waitEvents(0);
      while(result == null) {
        if(isConnected2()) {
          waitRemaining();
        }
        else {
          throw lastError == null ? new XmlException(32000, "Connection closed.") : lastError;
        }
      }
    }
  }

  /**
   * Unlike readLine, it waits for only one step and then turns auto read off, so result may still
   * be null on return.
   */
  public void readLineAsync() throws XmlException {
    synchronized(lock) {
      checkStatus();
      result = null;
      if(!(buffer.length > 0 && extractBufferedLine())) {
        setAutoRead(true);
        waitRemaining();
        setAutoRead(false);
      }
    }
  }

  public String decodeText(byte[] buffer, int offset, int count) {
    return StringUtil.bytesToString(buffer, offset, count);
  }

  /**
   * A null-terminated chunk arriving with nothing buffered is a whole line by itself. Otherwise
   * the bytes are appended, LINE_END is added after a null-terminated chunk, and auto read stops
   * only once a line has been extracted.
   */
  public void notifyDataIn(byte[] bytes, boolean nullTerminated) {
    if(buffer.length == 0 && nullTerminated) {
      result = decodeText(bytes, 0, bytes.length);
    }
    else {
      buffer.append(bytes);
      if(nullTerminated) {
        buffer.append(ClientBase.LINE_END);
      }
      if(!extractBufferedLine()) {
        return;
      }
    }
    setAutoRead(false);
  }

  /**
   * Skipped once an error is recorded, so progress stops counting after a failure.
   */
  public void onExtraData(int count, byte[] buffer) {
    if(lastError == null) {
      bytesTransferred += count;
      onTransfer(0, bytesTransferred, buffer);
    }
  }

  public void fireError(int errorCode, String error) {}
  public void onStatus(int statusCode, String status) {}
  public void onProgress(int percentDone) {}
  public void onTransfer(int direction, long totalBytes, byte[] messageHeader, int headerSize, int partNumber) {
    // Passes StringUtil.copyRange(messageHeader, headerSize, partNumber) to the three-argument
    // overload, which is empty here.
    onTransfer(direction, totalBytes, StringUtil.copyRange(messageHeader, headerSize, partNumber));
  }
  public void onTransfer(int direction, long totalBytes, byte[] text) {}
  public void onEnd(int lastError) {}
}
