/*
 * A TCP client control that reaches a remote host directly or through an HTTP CONNECT proxy or a
 * SOCKS 4, 4A or 5 server, can wrap the socket in SSL, and reports connection events to listeners.
 * openConnection drives doConnect, which points the TcpClient at the firewall or the remote host
 * and, when waiting, loops until connectionState moves away from 1 or 3. The TcpClient callbacks
 * land in onSocketConnect, which sends the firewall's opening request, and in onDataReceived,
 * which parses the firewall's replies stage by stage until onConnectComplete hands over to
 * continueConnect for the optional SSL handshake and the final onConnected. Most state is guarded
 * by the shared lock, and callbacks that arrive off the master thread are queued on the dispatcher
 * and waited on with waitForIdle. Once connectionState is 2, received data goes to readReply or to
 * the DataIn event.
 */
package TalvoLio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * TCP client control with firewall (HTTP CONNECT / SOCKS) and SSL support.
 */
public class FirewallControl extends EventLoopClient implements SessionSettings, DataCallbackListener {

  /** Cannot change the remote port while a connection is in progress. */
  public static final int ERR_REMOTE_PORT = 100;
  /** Cannot change the remote host while a connection is in progress. */
  public static final int ERR_REMOTE_HOST = 101;
  public static final int ERR_FIREWALL_TYPE = 102;
  /** Already connected. */
  public static final int ERR_ALREADY_CONNECTED = 104;
  /** Cannot change the local port while a connection is in progress. */
  public static final int ERR_LOCAL_PORT = 106;
  /** Cannot change the local host while a connection is in progress. */
  public static final int ERR_LOCAL_HOST = 107;
  /** The control's state is incompatible with the operation. */
  public static final int ERR_BAD_STATE = 211;
  /** Action impossible while connected. */
  public static final int ERR_CONNECTED = 212;
  public static final int ERR_SOCKET_HANDLE = 112;
  public static final int ERR_SSL_TIMEOUT = 116;
  public static final int ERR_SSL_CIPHER = 135;
  public static final int ERR_FIREWALL_STATE = 117;
  public static final int ERR_SSL_PROTOCOL = 113;
  public static final int ERR_SSL_CONFIG = 109;
  public static final int ERR_SSL_STATE = 143;
  public static final int ERR_ABORTED = 1000;
  /** Already connecting. */
  public static final int ERR_ALREADY_CONNECTING = 1105;
  /** Cannot perform requested operation when not connected. */
  public static final int ERR_NOT_CONNECTED = 1117;
  public static final int ERR_NOT_READY = 1118;
  public static final int ERR_TIMEOUT = 1120;
  /** No SSL provider found. */
  public static final int ERR_NO_SSL_PROVIDER = 13001;
  public static final int ERR_SSL_CERT = 13003;
  /** Connection closed. */
  public static final int ERR_CONNECTION_CLOSED = 32000;
  /** Firewall error. */
  public static final int ERR_FIREWALL = 118;

  // firewall types
  /** No firewall. */
  public static final int FIREWALL_NONE = 0;
  /** HTTP proxy (CONNECT). */
  public static final int FIREWALL_PROXY = 1;
  /** SOCKS 4. */
  public static final int FIREWALL_SOCKS4 = 2;
  /** SOCKS 5. */
  public static final int FIREWALL_SOCKS5 = 3;
  /** SOCKS 4A. */
  public static final int FIREWALL_SOCKS4A = 4;
  public static final int FIREWALL_TUNNEL = 5;

  // SOCKS5 reply messages, indexed by reply code
  private static final String[] SOCKS_ERROR_MESSAGES = { "", "General SOCKS server failure.", "Connection not allowed by ruleset.",
      "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.", "Command not supported.",
      "Address type not supported." };

  // SOCKS4 reply messages, indexed by reply code - 90
  private static final String[] SOCKS4_ERROR_MESSAGES = { "", "Request rejected or failed.",
      "Request rejected because SOCKS server cannot connect to identd on the client.",
      "Request rejected because the client program and identd report different user-ids." };

  // Data Members
  /** 0 = disconnected, 1 = connecting, 2 = connected, 3 = disconnecting. */
  private int connectionState = 0;

  /** Stage of the SOCKS5 negotiation. */
  private int firewallStage = 0;

  /** 1 when connecting or disconnecting waits for completion, 2 otherwise. */
  private int syncMode = 0;

  /** Indicate whether data should be received automatically or not. */
  public boolean autoRead = true;

  /** The terminator is a sequence of bytes indicating the end of a transmission chunk, such as a line. */
  public byte[] terminator = EMPTY_BYTES;

  /** The maximum length of a transmission chunk. */
  public int maxLineLength = 2048;

  /**
   * Stored by setTrace and pushed to the socket's line mode only while connected.
   */
  public boolean traceEnabled;

  /** The port on the remote host to connect to. */
  public int remotePort = 0;

  /** The name of the remote host */
  public String remoteHost = "";

  /** Port reported by a SOCKS5 firewall listening for the connection. */
  public int boundLocalPort = 0;

  /** Address reported by a SOCKS5 firewall listening for the connection. */
  public String boundLocalHost = "";

  /**
   * Address text being built from a SOCKS5 reply; null means the reply's address is read past
   * without being kept, which is the case unless useFirewallListener is set.
   */
  private String pendingAddress = "";

  /**
   * Wraps the TCP connection; the anonymous subclass built in the constructor forwards its
   * callbacks to this control's handlers.
   */
  public TcpClient socket = null;

  /**
   * Its type, host, port and credentials decide where doConnect points the socket and which
   * handshake onSocketConnect starts; onConnected and onDisconnected keep its connected flag in
   * step with connectionState.
   */
  public FirewallSettings firewall = new FirewallSettings();

  /** Extra data sent with the HTTP CONNECT request. */
  public byte[] inputData = EMPTY_BYTES;

  /**
   * Collects pieces of the proxy's status line when it arrives split across chunks without an end
   * of line.
   */
  private XmlWriter lineDecoder = new XmlWriter();

  /**
   * The proxy's status line; onSocketConnect sets it to null so handleHttpResponse knows the
   * status line is still being read.
   */
  private byte[] firstResponse = EMPTY_BYTES;

  /** Whether the firewall is listening for connections from the remote party. */
  public boolean useFirewallListener = false;

  /**
   * Queues events raised off the master thread so they run on it; waitForIdle polls it until it is
   * idle.
   */
  private ThreadDispatcher dispatcher = null;

  /**
   * Set through the hf13FireConnectionStatusFromMainThread setting; when true, reportStatus calls
   * made off the master thread go through the dispatcher.
   */
  private boolean logEnabled = false;

  /**
   * An SSL accept buffer equal to this single asterisk makes onFilterData accept any server
   * certificate.
   */
  private static final byte[] wildcardPattern = StringUtil.toBytes("*");

  /**
   * Created lazily by ensureSslProvider and kept for later connections.
   */
  private SslConnector sslProvider = null;

  /**
   * Values for proxyMode, read by continueConnect: CONNECT runs the SSL handshake as soon as the
   * transport is up, TUNNEL defers it through sslState, and AUTO or any other value completes
   * without SSL.
   */
  public static final int PROXY_MODE_NONE = 0;
  public static final int PROXY_MODE_CONNECT = 1;
  public static final int PROXY_MODE_TUNNEL = 2;
  public static final int PROXY_MODE_AUTO = 3;

  /**
   * 0 after a reset; 1 and 2 drive the tunnel path in continueConnect and onDataReceived; 3 is set
   * by onSslHandshake to end the wait in startSslHandshake.
   */
  public int sslState = 0;
  /**
   * Only feeds resetProxyMode. The firewall used on connect is firewall.type.
   */
  public int firewallType = 3;
  /**
   * Derived from firewallType by resetProxyMode at the start of every connect, so a value written
   * here directly is replaced then. Example: the default firewallType 3 gives proxyMode 3, which
   * has no case in continueConnect, so the connect completes without SSL.
   */
  public int proxyMode = 3;
  /**
   * Passed to sslProvider.connect as the role flag during startSslHandshake.
   */
  public boolean sslClientMode = true;
  public boolean useDefaultCredentials = false;
  /**
   * Passed as the last argument to sslProvider.connect.
   */
  public boolean reuseSslSession = false;
  /**
   * Set when the parent is a DataCallbackListener; it receives SSL status messages and, when
   * certSettings is null, the server certificate checks.
   */
  private DataCallbackListener parentListener = null;

  /**
   * Null until resetCertificate runs; the Cert getters and setters read and write its fields, and
   * while it exists it takes the certificate callbacks ahead of parentListener.
   */
  private ResultFilter certSettings = null;

  /**
   * readReply sets this to null and waits; onDataReceived then stores the next received chunk
   * here, decoded, instead of raising DataIn.
   */
  public String responseLine = "";
  /**
   * Target of every notify method; when the parent is not a ConnectionListener it stays null and
   * the notify methods do nothing.
   */
  private ConnectionListener eventListener = null;
  /**
   * True only when the parent is a DataCallbackListener; without it ensureSslProvider returns
   * false, so the SSL setters do nothing and startSslHandshake throws ERR_NO_SSL_PROVIDER.
   */
  public boolean eventsEnabled = false;

  /** Creates a new instance with parent. */
  public FirewallControl(Object parent, Object lock) {
    this(parent, null, lock);
  }

  /** Creates a new instance with socket. */
  public FirewallControl(Object parent, final Socket socket, Object lock) {
    super(lock);

    // The parent may be both a ConnectionListener and a DataCallbackListener; each role is picked
    // up separately.
    if (parent instanceof ConnectionListener)
      eventListener = (ConnectionListener) parent;
    dispatcher = new ThreadDispatcher(this);

    if (parent instanceof DataCallbackListener) {
      parentListener = (DataCallbackListener) parent;
      // A DataCallbackListener parent sets firewallType to none, which makes resetProxyMode choose
      // PROXY_MODE_CONNECT, so each connect then ends with an SSL handshake.
      firewallType = FIREWALL_NONE;
      eventsEnabled = true;
    }

    // Each TcpClient callback goes to one handler: connect completion or failure to
    // onSocketConnect, close to onSocketClose, data to onDataReceived, errors to onSocketError and
    // the onDisconnect callback to onReadyToSend.
    this.socket = new TcpClient(this, socket, this.lock) {
      private final FirewallControl owner = (FirewallControl) FirewallControl.this;

      public void onError(XmlException ex) {
        owner.onSocketConnect(ex);
      }

      public void onCloseError(XmlException ex) {
        owner.onSocketClose(ex);
      }

      public void onDataReceived(byte[] data, boolean isEOL) {
        owner.onDataReceived(data, isEOL);
      }

      public void raiseError(XmlException ex) {
        owner.onSocketError(ex);
      }

      public void onDisconnect() {
        owner.onReadyToSend();
      }

      public void onData(int log, byte[] data) {
        owner.onExtraData(log, data);
      }

    };

    // When an existing socket is wrapped, its peer becomes the initial remote host and port.
    if (socket != null) {
      remoteHost = SocketUtils.remoteAddress(socket);
      remotePort = SocketUtils.remotePort(socket);
    }
  }

  /**
   * Reads or writes one named setting: a request without a value returns the current value as
   * text, one with a value applies it and returns an empty string, and unknown names go to the
   * base class.
   */
  public String getSetting(NameValuePair request) throws XmlException {
    if (request.nameMatches("LocalHost")) {
      if (request.valueless)
        return getLocalHost();
      setLocalHost(request.value);
    } else if (request.nameMatches("LocalPort")) {
      if (request.valueless)
        return "" + getLocalPort();
      setLocalPort(request.asInt());
    } else if (request.nameMatches("FirewallListener")) {
      if (request.valueless)
        return "" + useFirewallListener;
      setFirewallListener(request.asBoolean());
    } else if (request.nameMatches("TcpNoDelay")) {
      // TcpNoDelay reads socket.noDelay through isKeepAlive and writes it through setReuseAddress,
      // which sets the socket's no-delay option.
      if (request.valueless)
        return "" + isKeepAlive();
      setReuseAddress(request.asBoolean());
    } else if (request.nameMatches("InBufferSize")) {
      if (request.valueless)
        return "" + getInBufferSize();
      setInBufferSize(request.asInt());
    } else if (request.nameMatches("OutBufferSize")) {
      if (request.valueless)
        return "" + getOutBufferSize();
      setOutBufferSize(request.asInt());
    } else if (request.nameMatches("MaxLineLength")) {
      if (request.valueless)
        return "" + maxLineLength;
      setMaxLineLength(request.asInt());
    } else if (request.nameMatches("SocketHandle")) {
      if (request.valueless)
        return "" + getSocketHandle();
      setSocketHandle(request.value);
    } else if (request.nameMatches("hf13FireConnectionStatusFromMainThread")) {
      if (request.valueless)
        return "" + logEnabled;
      logEnabled = request.asBoolean();
    } else if (request.nameMatches("HF12FireFromMasterThread")) {
      if (request.valueless)
        return "" + useMasterThread;
      useMasterThread = request.asBoolean();
    } else if (request.nameMatches("SSLProtocol")) {
      if (request.valueless)
        return getSslProtocol();
      setSslProtocol(request.value);
    } else if (request.nameMatches("SSLEnabledCipherSuites")) {
      if (request.valueless)
        return getSslEnabledCipherSuites();
      setSslEnabledCipherSuites(request.value);
    } else if (request.nameMatches("ReuseSSLSession")) {
      if (request.valueless)
        return "" + reuseSslSession;
      reuseSslSession = request.asBoolean();
    } else if (request.nameMatches("SSLProvider")) {
      if (request.valueless)
        return "" + getSslProvider();
      setSslProvider(request.value);
    } else if (request.nameMatches("SSLCipherStrength")) {
      // Gives 0 without a provider.
      if (request.valueless)
        return "" + getSslCipherStrength();
      setSslCipherStrength(request.asInt());
    } else if (request.nameMatches("SSLEnabledProtocols")) {
      if (request.valueless)
        return "" + getSslEnabledProtocols();
      setSslEnabledProtocols(request.asInt());
    } else if (request.nameMatches("SSLSecurityFlags")) {
      // Always reads 0.
      if (request.valueless)
        return "" + getSslSecurityFlags();
      setSslSecurityFlags(request.asInt());
    } else if (request.nameMatches("SSLClientMode")) {
      if (request.valueless)
        return "" + isSslClientMode();
      sslClientMode = request.asBoolean();
    } else if (request.nameMatches("UseDefaultCredentials")) {
      if (request.valueless)
        return "" + isUseDefaultCredentials();
      useDefaultCredentials = request.asBoolean();
    } else {
      return super.getSetting(request);
    }

    return "";
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Implementation of abstract base functionality
  public void popThread() {
    super.popThread();
    if (masterThread == null)
      dispatcher.release();
  }

  public void waitEvents(int timeout) throws XmlException {
    try {
      super.waitEvents(timeout);
    } finally {

      // Only the master thread releases and drains the dispatcher here, and the finally block does
      // so even when waiting throws.
      if (SocketUtils.currentThread() == masterThread) {
        dispatcher.release();
        drainEvents();
      }
    }

  }

  public void drainEvents() {
    dispatcher.release();
  }

  public void setTrace(boolean value) {
    synchronized (lock) {
      traceEnabled = value;
      if (connectionState != 2)
        return;

      socket.setLineMode(value);
    }
  }

  public void setFirewallListener(boolean value) throws XmlException {
    synchronized (lock) {
      // Allowed only while disconnected or disconnecting, since the flag is read when the SOCKS5
      // request is built during a connect.
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_BAD_STATE, "Action impossible in control's present state.");

      }
      useFirewallListener = value;
    }
  }

  /**
   * Must run before any Cert getter or setter, because certSettings starts null; a fresh object
   * also drops all earlier values.
   */
  public void resetCertificate() {
    certSettings = new ResultFilter();
  }

  /**
   * Each Cert property maps to one ResultFilter field by position, not by name: CertStore to
   * subjectFilterValue, CertStorePassword to issuerFilterValue, CertSubject to hostFilterValue and
   * CertIssuer to fingerprintFilterValue.
   */
  public String getCertStore() {
    return certSettings.subjectFilterValue;
  }

  public void setCertStore(String value) throws XmlException {
    certSettings.subjectFilterValue = value;
  }

  public String getCertStorePassword() {
    return certSettings.issuerFilterValue;
  }

  public void setCertStorePassword(String value) throws XmlException {
    certSettings.issuerFilterValue = value;
  }

  public String getCertSubject() {
    return certSettings.hostFilterValue;
  }

  public void setCertSubject(String value) throws XmlException {
    certSettings.hostFilterValue = value;
  }

  public String getCertIssuer() {
    return certSettings.fingerprintFilterValue;
  }

  public void setCertIssuer(String value) throws XmlException {
    certSettings.fingerprintFilterValue = value;
  }

  /**
   * The read-only Cert values come from the filter's data, subject, issuer, host and label fields
   * and from getText.
   */
  public byte[] getCertData() {
    return certSettings.data;
  }

  public String getCertAlias() {
    return certSettings.subject;
  }

  public String getCertSerial() {
    return certSettings.issuer;
  }

  public String getCertFingerprint() {
    return certSettings.host;
  }

  public String getCertKey() {
    return certSettings.label;
  }

  public String getCertEncoded() {
    return certSettings.getText();
  }

  /**
   * Refused while connecting or connected; the value only takes effect through resetProxyMode at
   * the next connect.
   */
  public void setProxyType(int value) throws XmlException {
    synchronized (lock) {
      if (connectionState == 1 || connectionState == 2)
        throw new XmlException(ERR_CONNECTED, "Action impossible while connected.");
      firewallType = value;
    }
  }

  public void resetProxyMode() {
    // Example: firewallType 0 gives PROXY_MODE_CONNECT (1), while firewallType 2 passes through as
    // 2, PROXY_MODE_TUNNEL.
    proxyMode = firewallType == FIREWALL_NONE ? PROXY_MODE_CONNECT : firewallType;
  }

  public boolean isSslClientMode() {
    // The SSL role flag. isConnected2 reports the connection.
    return sslClientMode;
  }

  public boolean isUseDefaultCredentials() {
    return useDefaultCredentials;
  }

  public void startSsl() throws XmlException {
    startSslChecked();
  }

  /**
   * Swaps the provider's socket into the TcpClient between shutdown(true) and shutdown(false),
   * gives it a 100 ms read timeout and resets sslState; a failure to set the timeout is ignored.
   */
  public void configureSslSocket() throws XmlException {
      socket.shutdown(true);
      socket.attachSocket(sslProvider.socket);
      socket.shutdown(false);
      try {
        sslProvider.socket.setSoTimeout(100);
      } catch (Exception ex) {
      }
      sslState = 0;
  }

  /**
   * Only valid while connected; the handshake waits without limit when lastTimestamp is set and is
   * otherwise given 20 seconds.
   */
  public void startSslChecked() throws XmlException {
    synchronized (lock) {
      if (!isConnected2())
        throw new XmlException(ERR_BAD_STATE, "StartSSL can only be invoked while the control is connected.");

      try {
        startSslHandshake(lastTimestamp != 0);
      } catch (XmlException ex) {
        // A failed handshake closes the connection before the error is rethrown; an error from
        // closing is discarded so the handshake error is the one reported.
        try {
          doConnect(false, false);
        } catch (XmlException ex2) {
        }
        throw ex;
      }
    }
  }

  /**
   * Returns false without creating anything unless eventsEnabled is set; otherwise creates an
   * SslProviderAdapter, falls back to a JsseProviderAdapter if that constructor throws, and throws
   * ERR_NO_SSL_PROVIDER only when both fail.
   */
  private boolean ensureSslProvider() throws XmlException {
    if (!eventsEnabled)
      return false;

    if (sslProvider == null) {
      try {
        sslProvider = new SslProviderAdapter(this, this, lock);
      } catch (Throwable t) {
      }
    }

    if (sslProvider == null) {
      try {
        sslProvider = new JsseProviderAdapter(this, this, lock);
      } catch (Throwable t) {
        throw new XmlException(ERR_NO_SSL_PROVIDER, "Cannot find SSL security provider.");
      }
    }

    return true;
  }

  public String getSslProvider() {
    return sslProvider != null ? sslProvider.keyStore : "";
  }

  /**
   * Like the other SSL setters, this does nothing when ensureSslProvider returns false, and the
   * matching getter then returns its default.
   */
  public void setSslCipherStrength(int value) throws XmlException {
    if (ensureSslProvider())
      sslProvider.minStrength = value;
  }

  public int getSslCipherStrength() {
    return sslProvider != null ? sslProvider.minStrength : 0;
  }

  public void setSslProtocol(String value) throws XmlException {
    if (ensureSslProvider())
      sslProvider.setProtocol(value);
  }

  public String getSslProtocol() {
    return sslProvider != null ? sslProvider.protocol : "";
  }

  public void setSslEnabledCipherSuites(String value) throws XmlException {
    if (ensureSslProvider())
      sslProvider.setCipherSuites(value);
  }

  public String getSslEnabledCipherSuites() {
    return sslProvider != null ? sslProvider.getCipherSuites() : "";
  }

  /**
   * SSLEnabledProtocols is kept in the provider's maxSize field.
   */
  public void setSslEnabledProtocols(int value) throws XmlException {
    if (ensureSslProvider())
      sslProvider.maxSize = value;
  }

  public int getSslEnabledProtocols() {
    return sslProvider != null ? sslProvider.maxSize : 0;
  }

  public void setSslSecurityFlags(int value) {
  }

  public int getSslSecurityFlags() {
    return 0;
  }

  public void writeSslBytes(byte[] data) throws XmlException {
    if (ensureSslProvider())
      sslProvider.setCertificateBytes(data);
  }

  public void writeSslRange(byte[] data, int idx, int length) throws XmlException {
    if (ensureSslProvider())
      sslProvider.writeRange(data, idx, length);
  }

  public byte[] getSslInBuffer() {
    return sslProvider != null ? sslProvider.getSslInBuffer() : EMPTY_BYTES;
  }

  public byte[] getSslOutBuffer() {
    return sslProvider != null ? sslProvider.outBuffer : EMPTY_BYTES;
  }

  public CertificateStore getSslCertStore() {
    return sslProvider != null ? sslProvider.certificateSource : null;
  }

  public void setSslCertStore(CertificateStore value) throws XmlException {
    if (ensureSslProvider())
      sslProvider.setCertificateSource(value);
  }

  /**
   * A non-empty name creates the provider if needed; an empty or null name is passed on only when
   * a provider already exists, so it never creates one.
   */
  public void setSslProvider(String value) throws XmlException {
    synchronized(lock) {
    if (value != null && value.length() > 0) {
      if (ensureSslProvider()) {
        sslProvider.setKeyStore(value);
      }
    } else {
      if (sslProvider != null) {
        sslProvider.setKeyStore(value);
      }
    }
    }
  }

  public void setSslAutoReconnect(boolean value) {
  }

  public boolean isCloseStreamAfterTransfer() {
    return false;
  }

  public void setCloseStreamAfterTransfer(boolean value) {
  }

  /** The socket handle used by the component if set to through this property. */
  public void setSocketHandle(Object socket) throws XmlException {
    synchronized (lock) {
      // Requires state 0 exactly, unlike the host and port setters that also allow state 3.
      if (connectionState != 0) {
        throw new XmlException(ERR_BAD_STATE, "Action impossible in control's present state.");

      }
      this.socket.setHandle(socket);
    }
  }

  public Object getSocketHandle() {
    synchronized (lock) {
      return connectionState == 2 ? socket.getHandle() : null;
    }
  }

  /**
   * Both setters throw while a connection is in progress, so no connect is attempted then.
   */
  public void connectTo(String addr, int port) throws XmlException {
    this.setRemoteHost(addr);
    this.setRemotePort(port);
    openConnection(true);
  }

  public void disconnect() throws XmlException {
    openConnection(false);
  }

  /**
   * Waits for the next received chunk and returns it decoded. It needs state 2, clears
   * responseLine so onDataReceived stores the next chunk there, and turns autoRead on;
   * onDataReceived turns autoRead off again, so each call takes one chunk.
   */
  public String readReply() throws XmlException {
    synchronized (lock) {
      if (connectionState != 2) {
        throw new XmlException(ERR_NOT_CONNECTED, "Action impossible while not connected.");

      }

      resetState();

      responseLine = null;
      try {
        setAutoRead(true);

        while (responseLine == null) {
          // If the connection drops while waiting, the recorded error is thrown, or
          // ERR_CONNECTION_CLOSED when none was recorded.
          if (!isConnected2()) {
            if (lastError != null) {
              throw lastError;
            } else {
              throw new XmlException(ERR_CONNECTION_CLOSED, "Connection closed.");

            }
          }
          waitRemaining();
        }
      } finally {
        if (synchronizeEvents)
          popThread();
      }

      return responseLine;
    }
  }

  public void sendBytes(byte[] data) throws XmlException {
    sendData(data);
  }

  public void sendLine(String line) throws XmlException {
    // Appends CRLF and encodes with the base codec, so an empty string still sends two bytes.
    sendData(codec.encode(line + "\r\n"));
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Additional methods
  public void setFirewallSettings(FirewallSettings firewall) throws XmlException {
    synchronized (lock) {
      // The firewall settings are read at connect, so they may change only while disconnected or
      // disconnecting.
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_BAD_STATE, "Action impossible in control's present state.");

      }

      this.firewall = firewall;
    }
  }

  public void setInputData(byte[] inData, int offset, int length) throws XmlException {
    synchronized (lock) {
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_BAD_STATE, "Action impossible in control's present state.");

      }

      // The range is copied, so later changes to the caller's array do not reach the CONNECT
      // request; null clears the data.
      if (inData == null)
        inputData = EMPTY_BYTES;
      else {
        inputData = new byte[length];
        System.arraycopy(inData, offset, inputData, 0, length);
      }
    }
  }

  public void setInputBytes(byte[] inData) throws XmlException {
    // A null array gives length 0 and so clears inputData.
    setInputData(inData, 0, inData == null ? 0 : inData.length);
  }

  /**
   * Specifies the local address to bind the socket to.
   */
  public void setLocalHost(String localHost) throws XmlException {
    synchronized (lock) {
      int connectionState = this.connectionState;
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_LOCAL_HOST, "Cannot change the LocalHost at this time. A connection is in progress.");

      }

      socket.setLocalHost(StringUtil.normalize(localHost));
    }
  }

  public String getLocalHost() {
    synchronized (lock) {
      int connectionState = this.connectionState;

      // While connected, an address reported by a SOCKS5 bind reply takes precedence over the
      // socket's own local host.
      return connectionState == 2 && boundLocalHost.length() > 0 ? boundLocalHost : socket.getLocalHost();
    }
  }

  /**
   * Specifies the local port to bind the socket to.
   */
  public void setLocalPort(int localPort) throws XmlException {
    synchronized (lock) {
      int connectionState = this.connectionState;
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_LOCAL_PORT, "Cannot change the LocalPort at this time. A connection is in progress.");

      }

      socket.setLocalPort(localPort);
    }
  }

  public int getLocalPort() {
    synchronized (lock) {
      int connectionState = this.connectionState;

      // While connected, a port reported by a SOCKS5 bind reply takes precedence over the socket's
      // own local port.
      return connectionState == 2 && boundLocalPort != 0 ? boundLocalPort : socket.getLocalPort();
    }
  }

  public void setRemoteHost(String remoteHost) throws XmlException {
    synchronized (lock) {
      int connectionState = this.connectionState;
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_REMOTE_HOST, "Cannot change the RemoteHost at this time. A connection is in progress.");

      }

      this.remoteHost = StringUtil.normalize(remoteHost);
    }
  }

  public void setRemotePort(int remotePort) throws XmlException {
    synchronized (lock) {
      int connectionState = this.connectionState;
      if (connectionState != 0 && connectionState != 3) {
        throw new XmlException(ERR_REMOTE_PORT, "Cannot change the RemotePort at this time. A connection is in progress.");

      }

      this.remotePort = remotePort;
    }
  }

  public void resetState() {
    // Besides the base reset, sslState returns to 0 so the tunnel path starts over.
    super.resetState();
    sslState = 0;

  }

  /**
   * Opens or closes the connection.
   */
  public void openConnection(boolean doConnect) throws XmlException {
    synchronized (lock) {
      // shouldReset marks a call that opens a timed operation: timeoutMode is positive and
      // lastTimestamp is still 0. Such a call resets state first and afterwards clears
      // lastTimestamp and pops the event thread; sendDataRange and sendStreamInternal follow the
      // same rule.
      boolean shouldReset = timeoutMode > 0 && lastTimestamp == 0;
      if (doConnect) {
        int connectionState = this.connectionState;
        if (connectionState == 1) {
          throw new XmlException(ERR_ALREADY_CONNECTING, "Already connecting. If you want to reconnect, close the current connection first.");
        }
        if (connectionState == 2) {
          throw new XmlException(ERR_ALREADY_CONNECTED, "Already connected. If you want to reconnect, close the current connection first.");
        }
        // Without a full reset, sslState is still cleared so an earlier tunnel or handshake does
        // not carry over.
        if (shouldReset) {
          resetState();
        } else {
          sslState = 0;
        }
      }

      try {
        // Any non-zero timeoutMode makes doConnect wait for the state to change.
        doConnect(doConnect, timeoutMode != 0);
      } finally {
        if (shouldReset) {
          lastTimestamp = 0;
          if (synchronizeEvents)
            popThread();
        }

      }
    }
  }

  /**
   * Starts connecting or disconnecting the socket; when blocking, waits until the state changes.
   */
  public void doConnect(boolean doConnect, boolean async) throws XmlException {

    if (doConnect) {
      resetProxyMode();

      // With a firewall, the socket dials the firewall's host and port; the remote host and port
      // are sent later in the firewall handshake.
      if (firewall.type != FIREWALL_NONE) {
        socket.setRemoteHost(firewall.host);
        socket.setRemotePort(firewall.port);
      } else {
        socket.setRemoteHost(remoteHost);
        socket.setRemotePort(remotePort);
      }

      // A filter left from an earlier connection is reset before new certificates arrive.
      if (certSettings != null)
        certSettings.reset();

      connectionState = 1;
      reportError((Exception)null);

      socket.setAutoRead(true);

    } else {
      // Closing while already disconnected only closes the socket, with no state change and no
      // waiting.
      if (connectionState == 0) {
        socket.disconnect(false, false);
        return;
      }

      connectionState = 3;
    }

    // syncMode 1 means wait below; it also makes the error paths in onSocketConnect and
    // onDataReceived set the state to 0 themselves, which ends that wait.
    syncMode = async ? 1 : 2;

    // The state before the socket call; the wait loop ends once a callback changes it, for example
    // 1 to 2 on success or 1 to 0 on failure.
    int id = connectionState;

    try {
      socket.disconnect(doConnect, async);
    } catch (XmlException ex) {
      // A failed start leaves the control disconnected, so a retry is not refused as already
      // connecting.
      connectionState = 0;

      throw ex;
    }

    if (syncMode == 1) {
      while (id == connectionState) {
        try {
          waitRemaining();
        } catch (XmlException ex) {
          // If waiting throws, the state is forced to 0 and the socket closed before the error is
          // rethrown.
          connectionState = 0;

          socket.disconnect(false, false);

          throw ex;
        }
      }
    }
  }

  public boolean isConnected2() {
    return connectionState == 2;
  }

  public void setAutoRead(boolean autoRead) {
    synchronized (lock) {
      // Always stored; applied to the socket only while connected, and continueConnect applies the
      // stored value when a connect completes.
      this.autoRead = autoRead;

      if (connectionState != 2)
        return;

      socket.setAutoRead(autoRead);
    }
  }

  public void setEndOfLine(byte[] data) {
    synchronized (lock) {
      // The bytes are copied; the new terminator reaches the socket only while connected,
      // otherwise continueConnect passes it on at completion.
      terminator = StringUtil.copyOf(data);
      if (connectionState != 2)
        return;

      socket.setTerminator(terminator);
    }
  }

  public void sendWithTerminator(byte[] data, int maxLen, boolean traceVal) {
    synchronized (lock) {
      // Applies terminator, maximum line length and trace with autoRead switched off, then
      // restores the caller's autoRead; no data is sent.
      boolean autoRead = this.autoRead;

      setAutoRead(false);

      setEndOfLine(data);
      setMaxLineLength(maxLen);
      setTrace(traceVal);

      setAutoRead(autoRead);
    }
  }

  public void sendLineRaw(byte[] data, int offset, int length) {
    // Only sets the terminator to a copy of the given range.
    setEndOfLine(StringUtil.copyRange(data, offset, length));
  }

  public void sendFile(String fileName) throws XmlException {
    try {
      // The file stream is opened here and closed after sending; failure to open it becomes error
      // 303.
      sendStreamInternal(new FileInputStream(fileName), true);
    } catch (IOException e) {
      throw new XmlException(303, "Could not open file: " + XmlException.messageOf(e));
    }
  }

  public void sendStream(InputStream stream) throws XmlException {
    sendStreamInternal(stream, false);
  }

  public void sendStreamInternal(InputStream stream, boolean closeAfter) throws XmlException {
    // Reads the stream in pieces of OutBufferSize bytes and sends each with transmission mode 1,
    // waiting after each send. Pieces read while not in state 2 are not sent, and the loop stops
    // when read returns 0 or -1.
    byte[] buffer = new byte[getOutBufferSize()];
    int l = -1;
    try {
      synchronized (lock) {
        while ((l = stream.read(buffer, 0, buffer.length)) > 0) {
          if (connectionState == 2) {
            boolean shouldReset = timeoutMode > 0 && lastTimestamp == 0;

            if (shouldReset)
              resetState();

            try {
              sendRange(buffer, 0, l, 1);
              waitRemaining();
            } finally {
              if (shouldReset) {
                lastTimestamp = 0;
                if (synchronizeEvents)
                  popThread();
              }
            }
          }
        }
      }
    } catch (IOException e) {
      throw new XmlException(-1, "Error sending stream: " + XmlException.messageOf(e));
    } finally {
      try {
        // Only a stream this class opened is closed; a caller's stream is left open.
        if (closeAfter)
          stream.close();
      } catch (IOException e) {
      }
    }

  }

  public void receiveStream(OutputStream os) throws XmlException {
  }

  public void closeQuietly() {
    try {
      openConnection(false);
    } catch (XmlException e) {
    }
  }

  public void sendData(byte[] data) throws XmlException {
    // Null or empty data returns at once, without checking the connection state.
    if (data == null || data.length == 0)
      return;

    sendDataRange(data, 0, data.length);
  }

  public void sendDataRange(byte[] data, int offset, int length) throws XmlException {
    // A zero length returns before the state check; any other call needs state 2.
    if (data == null || length == 0)
      return;

    synchronized (lock) {
      if (connectionState != 2) {
        throw new XmlException(ERR_NOT_CONNECTED, "Action impossible while not connected.");

      }

      boolean shouldReset = timeoutMode > 0 && lastTimestamp == 0;

      if (shouldReset)
        resetState();

      try {
        socket.sendBytes(data, offset, length);
      } finally {
        if (shouldReset) {
          lastTimestamp = 0;
          if (synchronizeEvents)
            popThread();
        }
      }
    }

  }

  /**
   * Sends in slices of at most chunkSize bytes, checking the connection before each. Example:
   * 150000 bytes at 64 KB go out as 65536, 65536 and 18928; a length of 0 or less sends nothing
   * and skips the check.
   */
  public void sendChunks(byte[] data, int offset, int length, int transmissionMode, int chunkSize) throws XmlException {
    synchronized (lock) {
      while (length > 0) {
        if (connectionState != 2) {
          throw new XmlException(ERR_NOT_CONNECTED, "Action impossible while not connected.");
        }

        int size = length > chunkSize ? chunkSize : length;
        socket.sendWithMode(data, offset, size, transmissionMode);
        length -= size;
        offset += size;
      }
    }
  }

  public void sendWithFlags(byte[] data, int transmissionMode) throws XmlException {
    sendChunks(data, 0, data.length, transmissionMode, 64 * 1024);
  }

  public void sendRange(byte[] data, int offset, int length, int transmissionMode) throws XmlException {
    sendChunks(data, offset, length, transmissionMode, 64 * 1024);
  }

  public int getPendingBytes() {
    synchronized (lock) {
      // 0 when not connected.
      return connectionState == 2 ? socket.available() : 0;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Socket Options
  /**
   * Maximum length of a received chunk.
   */
  public void setMaxLineLength(int maxLineLength) {
    synchronized (lock) {
      // The firewall handshakes change the socket's chunk size; continueConnect restores this
      // value through setReadBuffer when the connect completes.
      this.maxLineLength = maxLineLength;

      socket.setMaxChunkSize(maxLineLength);
    }
  }

  public void setLinger(boolean linger) throws XmlException {
    synchronized (lock) {
      // Stored as the socket's graceful close flag, which isBlocking reads back.
      socket.setGracefulClose(linger);
    }
  }

  public boolean isBlocking() {
    return socket.gracefulClose;
  }

  /**
   * Sets the TCP no-delay option.
   */
  public void setReuseAddress(boolean reuseAddress) throws XmlException {
    synchronized (lock) {
      // Sets the socket's no-delay option from this flag; isKeepAlive reads it back.
      socket.setNoDelay(reuseAddress);
    }
  }

  public boolean isKeepAlive() {
    return socket.noDelay;
  }

  public void setKeepAlive(boolean keepAlive) throws XmlException {
    synchronized (lock) {
      // isExclusiveAddress reads this back from socket.keepAlive.
      socket.setKeepAlive(keepAlive);
    }
  }

  public boolean isExclusiveAddress() {
    return socket.keepAlive;
  }

  /**
   * Size of the internal read buffer.
   */
  public void setInBufferSize(int inBufferSize) throws XmlException {
    synchronized (lock) {
      socket.setReceiveBufferSize(inBufferSize);
    }
  }

  public int getInBufferSize() {
    return socket.receiveBufferSize;
  }

  /**
   * Size of the internal write buffer.
   */
  public void setOutBufferSize(int outBufferSize) throws XmlException {
    synchronized (lock) {
      socket.setSendBufferSize(outBufferSize);
    }
  }

  public int getOutBufferSize() {
    return socket.sendBufferSize;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // HTTP Support
  /**
   * Generate an HTTP connect request
   */
  private void sendConnectRequest() throws XmlException {
    // Example: remoteHost "host" and port 443 give "CONNECT host:443 HTTP/1.0\r\n"; credentials,
    // when present, add a Proxy-authorization line, and the final CRLF ends the headers.
    String connStr = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n";

    if (firewall.credentials.length() > 0) {
      connStr += "Proxy-authorization: basic " + firewall.credentials + "\r\n";
    }

    socket.send(StringUtil.toBytes(connStr));

    // inputData goes out unchanged between the headers and the final CRLF, so each header line in
    // it must end with its own CRLF.
    if (inputData.length > 0)
      socket.send(inputData);
    socket.send(CRLF_BYTES);
  }

  /**
   * Runs on each CRLF-terminated chunk from the proxy. Until the status line is complete, pieces
   * without an end of line are collected in lineDecoder, and the complete line, minus a trailing
   * carriage return, becomes firstResponse. Later header lines are skipped until the empty line
   * that triggers the status check.
   */
  private void handleHttpResponse(byte[] data, boolean isEOL) throws XmlException {
    if (firstResponse == null) {
      if (isEOL) {
        int size = data.length;

        if (data[data.length - 1] == '\r') {
          size--;
          firstResponse = lineDecoder.append(data, 0, size).toByteArray();
        } else
          firstResponse = lineDecoder.length == 0 ? data : lineDecoder.append(data).toByteArray();
      } else {
        lineDecoder.append(data);
      }
    } else if (isEOL && (data.length == 0 || data[0] == '\r')) {
      // In "HTTP/1.0 200 OK", byte 9 is '2' (50), which completes the connect; any other first
      // digit is an error. A status line shorter than 10 bytes raises ERR_FIREWALL through the
      // index exception.
      try {
        // byte 9 of the status line is the first digit of the status code
        if (firstResponse[9] == 50)
          onConnectComplete();
        else
          throw new XmlException(ERR_FIREWALL, "Firewall error. " + StringUtil.bytesToString(firstResponse) + ".");

      } catch (IndexOutOfBoundsException ex) {
        throw new XmlException(ERR_FIREWALL, "Firewall error. " + StringUtil.bytesToString(firstResponse) + ".");
      }
    }
  }

  ////////////SOCKS Support

  private void sendSocks4Connect() throws XmlException {
    // SOCKS4 needs a numeric IPv4 address, so a host name is resolved locally and remoteHost is
    // replaced by the dotted address; a failed lookup raises ERR_FIREWALL, which
    // sendSocks4aConnect takes as its cue.
    byte[] remoteAddress = encodeAddress(remoteHost);
    if (remoteAddress[0] != 1) {
      try {
        remoteHost = InetAddress.getByName(remoteHost).getHostAddress();
        remoteAddress = encodeAddress(remoteHost);
      } catch (Exception e) {
        throw new XmlException(ERR_FIREWALL, "Firewall error. Only resolved ip addresses are accepted.");

      }
    }
    byte[] user = StringUtil.toBytes(firewall.userName);
    // Layout: version, command, port high and low, four address bytes, the user name and a closing
    // zero byte. Example: a 3-byte user name gives 9 + 3 = 12 bytes.
    byte[] connBuf = new byte[9 + user.length];

    connBuf[0] = 4;// version
    connBuf[1] = 1;// connect
    connBuf[2] = (byte) (remotePort >> 8);// portHi
    connBuf[3] = (byte) (remotePort & 0xFF);// portLo
    System.arraycopy(remoteAddress, 1, connBuf, 4, 4);
    System.arraycopy(user, 0, connBuf, 8, user.length);
    connBuf[connBuf.length - 1] = 0;
    socket.send(connBuf);
  }

  /*
   * Handle socks4 server responses
   */
  private void handleSocks4Response(byte[] data, boolean isEOL) throws XmlException {
    // Reply code 90 means the request was granted; the code is byte 1 of the 8-byte reply chunk.
    if (data[1] == 90) {
      onConnectComplete();
      return;
    }

    String sock4descr = null;
    try {
      // Codes 91 to 93 index the message table, e.g. 91 gives "Request rejected or failed."; any
      // other code, including bytes above 127 that read as negative, gives "<not known>".
      sock4descr = data[1] + ": " + SOCKS4_ERROR_MESSAGES[data[1] - 90];
    } catch (ArrayIndexOutOfBoundsException e) {
      sock4descr = data[1] + ": <not known>";
    }
    throw new XmlException(ERR_FIREWALL, "Firewall error. " + sock4descr + ".");

  }

  /*
   * Generate connect request string for Socks4a servers
   */
  private void sendSocks4aConnect() throws XmlException {
    // Tries plain SOCKS4 first; only an ERR_FIREWALL failure, which comes from a host name that
    // could not be resolved locally, falls back to 4A so the server resolves the name.
    try {
      sendSocks4Connect();
    } catch (XmlException ex) {
      if (ex.code != ERR_FIREWALL)
        throw ex;

      // try socks 4a connect
      byte[] user = StringUtil.toBytes(firewall.userName);
      byte[] remAddr = encodeAddress(remoteHost);
      int remAddrLen = remAddr.length;
      byte[] connBuf = new byte[8 + user.length + 1 + (remAddrLen - 2) + 1];

      connBuf[0] = 4;// version;
      connBuf[1] = 1;// connect command
      connBuf[2] = (byte) (remotePort >> 8);
      connBuf[3] = (byte) (remotePort & 0xFF);
      connBuf[6] = connBuf[5] = connBuf[4] = 0;// ip: 0, 0, 0, 1
      connBuf[7] = 1;// invalid ip address means domain name connect
      System.arraycopy(user, 0, connBuf, 8, user.length);
      connBuf[8 + user.length] = 0;
      System.arraycopy(remAddr, 2, connBuf, 9 + user.length, remAddrLen - 2);
      connBuf[connBuf.length - 1] = 0;
      socket.send(connBuf);
    }

  }

  /* Generate socks5 connection greeting */
  private void sendSocks5Greeting() throws XmlException {
    // The server answers with 2 bytes, read in stage 1 of handleSocks5Response.
    byte[] buf = new byte[4];
    buf[0] = (byte) 5;// version
    buf[1] = (byte) 2;// number of methods
    buf[2] = (byte) 0;// no authentication used
    buf[3] = (byte) 2;// user/pass authentication
    socket.send(buf);
  }

  /* Generate Socks5 user authentication reply */
  private void sendSocks5Auth() throws XmlException {
    byte[] user = StringUtil.toBytes(firewall.userName);
    byte[] pass = StringUtil.toBytes(firewall.password);
    // Username/password subnegotiation: version 1, user length, user, password length, password,
    // each length held in one byte.
    byte[] rep = new byte[3 + user.length + pass.length];
    rep[0] = 1;// user/pass auth version
    rep[1] = (byte) user.length;
    System.arraycopy(user, 0, rep, 2, user.length);
    rep[2 + user.length] = (byte) pass.length;
    System.arraycopy(pass, 0, rep, 3 + user.length, pass.length);
    socket.send(rep);
  }

  /*
   * Encodes the remote address in SOCKS format.
   *
   * 1. If the first byte is 1 then the next four bytes are an ip address.
   *
   * 2. If the first byte is 3, then the second byte is the length of the domain name followed by the name itself.
   */
  private byte[] encodeAddress(String remoteAddress) {
    StringTokenizer st = new StringTokenizer(remoteAddress, ".");
    byte[] encoded = new byte[5];

    encoded[0] = 1;
    int i = 1;// first byte holds the address type
    while (st.hasMoreTokens()) {
      try {
        if (i <= 4)
          encoded[i++] = (byte) Integer.parseInt(st.nextToken());
        else {
          i = 6;
          break;
        }
      } catch (NumberFormatException ex) {
        i = 6;
        break;
      }
    }

    // domain name
    if (i == 1 || i == 6) {
      byte len = (byte) remoteAddress.length();
      encoded = new byte[2 + len];
      encoded[0] = 3;
      encoded[1] = len;
      System.arraycopy(StringUtil.toBytes(remoteAddress), 0, encoded, 2, len);
    }

    return encoded;
  }

  /* Generate Socks5 connect or bind request */

  private void sendSocksConnect() throws XmlException {
    // pendingAddress stays null outside listener mode, so handleSocks5Address skips the reported
    // address and completes at once.
    pendingAddress = null;
    socket.setMaxChunkSize(5);// version + reply + reserved + addrType + first byte of address
    if (useFirewallListener)// the firewall listens for an incoming connection
    {
      // In listener mode the bound and remote values are cleared so handleSocks5Address can tell
      // the first reply, seen while boundLocalHost is empty, from the second.
      boundLocalHost = "";
      boundLocalPort = 0;
      remoteHost = "";
      remotePort = 0;
      sendSocks5DomainConnect();
    } else// connects to remoteHost and remotePort
    {
      sendSocks5IpConnect();
    }
  }

  // Send Socks5 connect request
  private void sendSocks5IpConnect() throws XmlException {
    // Layout: version, command, reserved, encoded address, port high and low; an IPv4 address
    // gives 3 + 5 + 2 = 10 bytes.
    byte[] remAddr = encodeAddress(remoteHost);
    int remAddrLen = remAddr.length;
    byte[] connBuf = new byte[5 + remAddrLen];

    connBuf[0] = (byte) 5;// version
    connBuf[1] = (byte) 1;// connect
    connBuf[2] = (byte) 0;// reserved
    System.arraycopy(remAddr, 0, connBuf, 3, remAddrLen);
    connBuf[3 + remAddrLen] = (byte) (remotePort >> 8); // port hi
    connBuf[4 + remAddrLen] = (byte) (remotePort & 0xFF);// port lo
    socket.send(connBuf);
  }

  // Send Socks5 bind request, used when the firewall waits for an incoming connection
  private void sendSocks5DomainConnect() throws XmlException {
    // encodeAddress("") gives {3, 0}, so the bind request carries an empty domain name and port 0
    // and is 7 bytes long.
    byte[] remAddr = encodeAddress("");
    int remAddrLen = remAddr.length;
    byte[] connBuf = new byte[5 + remAddrLen];

    connBuf[0] = (byte) 5;// version
    connBuf[1] = (byte) 2;// bind cmd
    connBuf[2] = (byte) 0;// reserved
    System.arraycopy(remAddr, 0, connBuf, 3, remAddrLen);
    connBuf[3 + remAddrLen] = (byte) 0;// port hi
    connBuf[4 + remAddrLen] = (byte) 0;// port lo
    socket.send(connBuf);
  }

  /**
   * Receives the address type and the first address byte from the 5-byte reply header and sizes
   * the next chunk to the rest of the address plus 2 port bytes: for IPv4 one octet is already
   * read, so 3 + 2 = 5 remain; for a domain the byte read was the name length, so length + 2
   * remain; for IPv6 15 + 2 = 17 remain.
   */
  private void handleSocks5Reply(byte addrType, byte replyLen) throws XmlException {
    byte followingBytes;
    String addrPrefix;
    switch (addrType) {
    case 1:// ip
      // The & 0xFF turns a signed byte such as -64 back into 192.
      addrPrefix = (replyLen & 0xFF) + ".";
      followingBytes = 5;// ip + port
      break;
    case 3:// domain name
      addrPrefix = "";
      followingBytes = (byte) (replyLen + 2);// reply length + port
      break;
    case 4:// ipv6
      addrPrefix = StringUtil.toHex(replyLen) + ":";
      followingBytes = 17;// v6 ip + port
      break;
    default:
      throw new XmlException(ERR_FIREWALL, "Firewall error. " + StringUtil.bytesToString(firstResponse) + ".");

    }

    // the reported address is only kept when the firewall listens for the connection
    if (useFirewallListener)
      pendingAddress = addrPrefix;

    // Stage 4 sends the next chunk to handleSocks5Address.
    firewallStage = 4;
    socket.setMaxChunkSize(followingBytes);
  }

  /*
   * Final phase of a Socks5 reply - data holds the rest of the reported address and the port.
   */
  private void handleSocks5Address(byte[] data) throws XmlException {
    if (pendingAddress == null) {
      onConnectComplete();
      return;
    }

    int port;
    try {
      int portOffset;

      if (pendingAddress.endsWith(".")) {
        portOffset = 3;
        pendingAddress += ((data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF));
      } else if (pendingAddress.length() == 0) {
        // For a domain the chunk is the name followed by the two port bytes.
        portOffset = data.length - 2;
        pendingAddress = StringUtil.bytesToString(data, 0, portOffset);
      } else {
        // handle ipv6
        int tmpOffs = 0;
        // The 15 remaining IPv6 bytes are appended as hex separated by colons, and the port
        // follows at offset 15.
        while (tmpOffs < 15) {
          String hexDigit = StringUtil.toHex(data[tmpOffs]);
          pendingAddress += hexDigit;
          if (tmpOffs < 14)
            pendingAddress += ":";
          tmpOffs++;
        }
        portOffset = tmpOffs;
      }

      port = ((data[portOffset] & 0xFF) << 8) | (data[portOffset + 1] & 0xFF);// combine portHi and portLo
    } catch (Exception ex) {
      throw new XmlException(ERR_FIREWALL, "Firewall error. " + StringUtil.bytesToString(firstResponse) + ".");

    }

    // The first reply holds the address the firewall listens on, the second one the connecting peer
    if (boundLocalHost.length() == 0) {
      boundLocalHost = pendingAddress;
      boundLocalPort = port;
      // Back to stage 3 with a 5-byte chunk size to read the second reply, which the server sends
      // once the remote party connects.
      firewallStage = 3;
      socket.setMaxChunkSize(5);// version + reply + reserved + addrType + first byte of address
    } else {
      remoteHost = pendingAddress;
      remotePort = port;
      onConnectComplete();
    }
    pendingAddress = null;
  }

  /**
   * Handle socks5 server responses
   */
  private void handleSocks5Response(byte[] data, boolean isEOL) throws XmlException {
    // Dispatches on firewallStage: 1 reads the method choice, 2 the authentication result, 3 the
    // request reply header, and 4 the address and port that follow it.
    switch (firewallStage) {
    case 1:
      if (data[1] == 2)// user/pass authentication
      {
        firewallStage = 2;
        sendSocks5Auth();
      } else if (data[1] == 0)// no authentication
      {
        firewallStage = 3;
        sendSocksConnect();

      } else if (data[1] == -1)// no acceptable auth scheme
      {
        firewallStage = 0;
        throw new XmlException(ERR_FIREWALL, "Firewall error. Authentication method not accepted by server.");
      } else {
        throw new XmlException(ERR_FIREWALL, "Firewall error. Authentication method not accepted by server.");
      }
      break;

    case 2:
      if (data[1] == 0)// success
      {
        firewallStage = 3;
        sendSocksConnect();
      } else {
        firewallStage = 0;
        throw new XmlException(ERR_FIREWALL, "Firewall error. User " + firewall.userName + " not accepted.");
      }
      break;

    case 3:
      if (data[1] == 0)// ok
      {
        handleSocks5Reply(data[3], data[4]);
      } else {
        String reply;
        try {
          // Codes 1 to 8 index the message table, e.g. 5 gives "Connection refused."; higher or
          // negative codes are reported as Unassigned.
          reply = data[1] + ": " + SOCKS_ERROR_MESSAGES[data[1]];
        } catch (ArrayIndexOutOfBoundsException ex) {
          reply = data[1] + ": Unassigned";
        }
        firewallStage = 0;
        throw new XmlException(ERR_FIREWALL, "Firewall error." + reply + ".");

      }
      break;
    case 4:
      handleSocks5Address(data);
      break;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Socket event handlers
  public void onSocketConnect(XmlException ex) {
    // A non-null error means the transport connect failed; it is recorded and the attempt ends
    // through onConnected.
    if (ex != null) {
      reportStatus("Remote host disconnected.", ex);
      reportError((Exception)ex);
      onConnected(lastError);
      return;
    }

    if (firewall.type != FIREWALL_NONE)
      reportStatus("Firewall connection complete.", null);

    try {
      // Each firewall type sets the socket's chunk size or terminator to fit its first reply
      // before sending its opening request, so the reply reaches onDataReceived as one chunk; with
      // no firewall the connect completes at once.
      switch (firewall.type) {
      case FIREWALL_NONE:
        onConnectComplete();

        break;
      case FIREWALL_PROXY:
        socket.setMaxChunkSize(ClientBase.CONNECT_STATE_SIZE);
        socket.setTerminator(CRLF_BYTES);
        lineDecoder.reset();
        // null marks the status line as not yet read for handleHttpResponse.
        firstResponse = null;
        sendConnectRequest();

        break;
      case FIREWALL_SOCKS4:
        // A SOCKS4 reply is 8 bytes long.
        socket.setMaxChunkSize(8);
        sendSocks4Connect();

        break;
      case FIREWALL_SOCKS4A:
        socket.setMaxChunkSize(8);
        sendSocks4aConnect();

        break;
      case FIREWALL_SOCKS5:
        firewallStage = 1;
        socket.setMaxChunkSize(2);// version + chosen method
        sendSocks5Greeting();

        break;
      }
    } catch (XmlException exc) {
      // A failure while sending the opening request ends the attempt: the error is recorded, a
      // waiting doConnect is released by setting state 0, and the socket is closed.
      reportError((Exception)exc);
      if (syncMode == 1)
        connectionState = 0;
      try {
        socket.disconnect(false, false);
      } catch (XmlException exc2) {
      }

    }
  }

  public void onDataReceived(byte[] data, boolean isEOL) {
    // Once an error is recorded, further data is ignored.
    if (lastError != null)
      return;

    // When connected, a pending readReply takes the next chunk and stops automatic reading; any
    // other chunk is raised as DataIn.
    if (connectionState == 2) {
      if (responseLine == null) {
        responseLine = super.codec.decode(data);
        setAutoRead(false);
      } else
        notifyDataIn(data, isEOL);
      return;
    }

    try {
      // sslState 2 is the tunnel phase set up by continueConnect: chunks go through filterInput,
      // any reply bytes it returns in out[0] are sent back, and a true result resumes
      // continueConnect.
      if (sslState == 2) {
        byte[][] out = new byte[1][];

        boolean isConnected = filterInput(data, isEOL, out);
        if (out[0] != null)
          socket.send(out[0]);

        if (isConnected)
          continueConnect();

        return;
      }

      switch (firewall.type) {
      case FIREWALL_NONE: {
        // Data that arrives before onConnected has run is held: this thread polls every 100 ms
        // until the state is 2 and then handles the chunk again, giving up if the socket was
        // replaced or a disconnect began.
        Socket orig = socket.socket;

        // wait until the connection is reported complete
        do {
          if (orig != socket.socket || connectionState == 3) {
            return;
          }
          SocketUtils.pauseFor(lock, 100);
        } while (connectionState != 2);

        onDataReceived(data, isEOL);
        break;
      }
      case FIREWALL_PROXY:
        handleHttpResponse(data, isEOL);
        break;
      case FIREWALL_SOCKS4:
      case FIREWALL_SOCKS4A:
        handleSocks4Response(data, isEOL);
        break;
      case FIREWALL_SOCKS5:
        handleSocks5Response(data, isEOL);
        break;
      }

    } catch (XmlException exc) {
      // Same failure handling as in onSocketConnect.
      reportError((Exception)exc);
      if (syncMode == 1)
        connectionState = 0;
      try {
        socket.disconnect(false, false);
      } catch (XmlException exc2) {
      }

    }
  }

  public void onExtraData(int log, byte[] data) {

  }

  public void onSocketClose(XmlException ex) {
    // A close while connecting ends the attempt through onConnected, with a generic error when
    // none was recorded; a close in any later state goes through onDisconnected.
    if (ex != null)
      reportError((Exception)ex);

    if (connectionState == 1)
      onConnected(lastError == null ? new XmlException(0, "Could not establish connection.") : lastError);
    else if (connectionState != 0)
      onDisconnected(lastError);

    if (firewall != null)
      firewall.connected = false;
  }

  public void onSocketError(XmlException ex) {
    // Errors outside state 2 are not recorded here.
    if (connectionState != 2)
      return;
    recordError(ex);
  }

  public void onReadyToSend() {
    if (connectionState != 2)
      return;

    notifyReadyToSend();
  }

  /**
   * Returns true and produces no reply bytes, so the tunnel phase ends on its first chunk.
   */
  public boolean filterInput(byte[] data, boolean isEOL, byte[][] out) {
    return true;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Connection status
  private boolean startSslHandshake(boolean wait) throws XmlException {
    // Holds state 1 for the duration, wraps the current socket with the provider and waits for
    // onSslHandshake to set sslState 3; a socket that is already wrapped returns true at once.
    synchronized (lock) {
      connectionState = 1;
      if (!ensureSslProvider())
        throw new XmlException(ERR_NO_SSL_PROVIDER, "Cannot find SSL security provider.");
      Socket socketRef = socket.socket;

      if (sslProvider.isSslSocket(socketRef))
        return true;

      socket.configureSocket(socketRef, true);

      // The TcpClient's socket is shut down before the provider takes it over; onSslHandshake
      // calls shutdown(false) after attaching the wrapped socket.
      socket.shutdown(true);
      Socket tmpSocket = sslProvider.connect(socketRef, sslClientMode, false, false, reuseSslSession);
      // With wait false the loop gives up after 20 seconds with code 201; with wait true it relies
      // on waitRemaining alone.
      long start = wait ? 0 : System.currentTimeMillis();
      while (sslState != 3) {
        if (!wait && System.currentTimeMillis() - start > 20 * 1000)
          throw new XmlException(201, "Timeout.");

        waitRemaining();
      }

      // A state of 0 set meanwhile is kept; any other state becomes 2.
      connectionState = connectionState != 0 ? 2 : 0;
      // True when the provider's socket is the one now attached, which onSslHandshake does on
      // success.
      return tmpSocket == socket.socket;
    }
  }

  private void onConnectComplete() {
    reportStatus("Remote host connection complete.", null);
    continueConnect();
  }

  /**
   * Turns automatic reading off, runs the SSL step chosen by proxyMode and, if that step finished,
   * applies terminator, maxLineLength and the stored autoRead and reports success. Example: with
   * proxyMode TUNNEL and sslState 1 it only switches to sslState 2 with CRLF chunks and returns;
   * the next chunk comes back here through onDataReceived and takes the handshake branch.
   */
  private void continueConnect() {

    try {
      socket.setAutoRead(false);

      boolean ready = true;

      switch (proxyMode) {
      case PROXY_MODE_CONNECT:
        ready = startSslHandshake(true);
        break;

      case PROXY_MODE_TUNNEL:
        switch (sslState) {
        case 1:
          sslState = 2;
          socket.setTerminator(CRLF_BYTES);
          socket.setAutoRead(true);
          return;

        case 2:
          ready = startSslHandshake(true);
          break;
        }
        break;
      }

      if (ready) {

        socket.setReadBuffer(terminator, maxLineLength, socket.autoRead);
        // onConnected moves the state to 2 before autoRead is restored, so data read from then on
        // takes the connected branch of onDataReceived.
        onConnected((XmlException)null);
        socket.setAutoRead(autoRead);
      }

    } catch (XmlException ex) {
      // Any failure is reported as a failed connect and the socket is closed.
      reportError((Exception)ex);

      onConnected(ex);

      try {
        socket.disconnect(false, false);
      } catch (XmlException ex2) {
      }

    }
  }

  public void waitForIdle() {
    // Calls SocketUtils.yieldLock first, then polls every 100 ms until the dispatcher is idle or
    // an error is recorded, with no time limit.
    SocketUtils.yieldLock(lock);

    while (true) {
      if (lastError != null)
        return;
      if (dispatcher.isIdle()) {
        return;
      } else {
        SocketUtils.pauseFor(lock, 100);
      }
    }
  }

  public void signalInterrupt() {
    synchronized (lock) {
      // Besides the base interrupt, the connection is closed; close errors are discarded.
      super.signalInterrupt();
      try {
        doConnect(false, false);
      } catch (XmlException ex) {
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Public event implementations
  public void dispatchLog(String message) {
    // On the master thread, or when none is set, the message is handled at once; otherwise it is
    // queued on the dispatcher and this thread waits until it has run, the same pattern the other
    // event methods below follow.
    if (masterThread == null || SocketUtils.currentThread() == masterThread) {
      onStatus(message);
      return;
    }
    dispatcher.dispatchStatus(message);
    waitForIdle();
  }

  /** Passes an SSL log message to the listeners. */
  public void onStatus(String message) {
    if (certSettings != null)
      certSettings.onStatus(message);
    if (parentListener != null) {
      parentListener.onStatus(message);
    }
  }

  /** Checks the server certificate against the accepted one before passing it on. */
  public void onFilterData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (masterThread == null || SocketUtils.currentThread() == masterThread) {
      byte[] data = getSslInBuffer();
      // Only an undecided certificate with a non-empty accept buffer is checked: a buffer of
      // exactly "*" accepts any, otherwise the certificate is accepted when its encoded bytes
      // occur in the buffer.
      if (!accept[0] && data.length > 0) {
        if (StringUtil.bytesEqual(data, wildcardPattern))
          accept[0] = true;
        else
          accept[0] = XmlWriter.indexOfBytes(data, certEncoded) != -1;
      }

      onData(certEncoded, certSubject, certIssuer, status, accept);
    } else {
      dispatcher.dispatchData(certEncoded, certSubject, certIssuer, status, accept);

      waitForIdle();
    }
  }

  /** Passes the server certificate to the listeners. */
  public void onData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    // A certificate filter takes the decision alone; parentListener is asked only when there is no
    // filter.
    if (certSettings != null) {
      certSettings.onData(certEncoded, certSubject, certIssuer, status, accept);
      return;
    }
    if (parentListener != null) {
      parentListener.onData(certEncoded, certSubject, certIssuer, status, accept);
    }
  }

  public void onSslHandshake(final XmlException e, final Object session, final Object providerObject) {

    if (masterThread == null || SocketUtils.currentThread() == masterThread) {

      // Results for a session other than the socket's current handle are ignored, and sslState is
      // left alone then.
      if (socket.getHandle() != session)
        return;

      if (e != null) {
        reportError((Exception)e);
        reportStatus("SSL connection broken.", lastError);

      } else {
        reportStatus("SSL handshake complete.", lastError);
      }

      // On success the provider's socket replaces the plain one with a 2-second read timeout; on
      // failure the connection is closed.
      if (lastError == null) {
        Socket socketRef = (Socket) providerObject;

        socket.configureSocket(socketRef, false);
        socket.attachSocket(socketRef);

        try {
          socket.shutdown(false);
          socketRef.setSoTimeout(2000);
        } catch (Exception ex) {
        }
      } else {
        try {
          doConnect(false, false);
        } catch (XmlException ex2) {
        }
      }

      // Setting 3 ends the wait loop in startSslHandshake whether the handshake worked or not.
      sslState = 3;
    } else {
      dispatcher.dispatchSslHandshake(e, session, providerObject);

      waitForIdle();
    }

  }

  /** Reports a connection status change. */
  public void reportStatus(String value, XmlException msg) {
    // A status from another thread is queued for the master thread only when logEnabled is set;
    // otherwise it is raised on the calling thread.
    if (logEnabled && masterThread != null && SocketUtils.currentThread() != masterThread) {
      dispatcher.dispatchStatusError(value, msg);

      waitForIdle();
    } else {
      if (msg == null)
        notifyConnectionStatus(value, 0, "OK", "");
      else
        notifyConnectionStatus(value, msg.code, msg.getMessage(), "");
    }
  }

  /** Called when the connection attempt has completed or failed. */
  public void onConnected(XmlException error) {
    if (masterThread != null && SocketUtils.currentThread() != masterThread) {
      dispatcher.dispatchConnected(error);
      waitForIdle();
    } else {

      // Success moves the state to 2 and failure to 0, and the firewall's connected flag follows.
      connectionState = error == null ? 2 : 0;
      firewall.connected = connectionState == 2;

      if (error != null)
        notifyConnected(error.code, error.getMessage());
      else
        notifyConnected(0, "OK");

    }
  }

  /** Called when the connection has been closed. */
  public void onDisconnected(XmlException error) {

    if (masterThread != null && SocketUtils.currentThread() != masterThread) {

      dispatcher.dispatchDisconnected(error);

      waitForIdle();
    } else {

      connectionState = 0;
      firewall.connected = false;

      if (error != null)
        notifyDisconnected(error.code, error.getMessage());
      else
        notifyDisconnected(0, "OK");

    }
  }

  public void notifyConnected(int statusCode, String desc) {
    if (eventListener != null)
      eventListener.fireConnected(statusCode,desc);
  }

  public void notifyConnectionStatus(String connectionEvent, int statusCode, String desc, String type) {

    if (eventListener != null)
      eventListener.fireConnectionStatus(connectionEvent,statusCode,desc);
  }

  public void notifyDataIn(byte[] text, boolean EOL) {
    if (eventListener != null)
      eventListener.fireDataIn(text,EOL);
  }

  public void fireError(int err, String desc) {
    if (eventListener != null)
      eventListener.fireError(err,desc);
  }

  public void notifyReadyToSend() {
    if (eventListener != null)
      eventListener.fireReadyToSend();
  }

  public void notifyDisconnected(int statusCode, String desc) {

    if (eventListener != null)
      eventListener.fireDisconnected(statusCode,desc);
  }

  /**
   * Gives the provider adapters read access to the private connection state.
   */
  public static int getState(FirewallControl c) {
    return c.connectionState;
  }

}
