/*
 * Accepts inbound TCP connections on a local port and routes per-connection operations and events
 * between callers and connection objects keyed by an id string. startSslHandshake(true) binds a
 * ServerSocket and starts a thread running acceptLoop. That loop passes each socket through
 * acceptConnection to the connection-request listener and, if accepted, stores a DaemonConnection
 * in connections. The public send, flush, reset and disconnect calls look that id up with
 * getConnection and delegate to it. Connection objects report back through handleConnectResult,
 * handleDisconnected, handleError and the deliver methods, which keep activeConnections and the
 * table in step and forward to the listeners.
 */
package TalvoLio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Listens on a local port and accepts multiple simultaneous inbound connections,
 * forwarding connection events to the registered listeners.
 */
public class ConnectionServer extends FirewallControl {
	public static final int ERR_INVALID_CONNECTION_ID = 126;
	public static final int ERR_ALREADY_LISTENING = 105;
	public static final int ERR_ILLEGAL_STATE = 108;

	/**
	 * Upper bound on entries in connections: acceptConnection presets refusal at this size, and
	 * acceptLoop stops accepting until the table drops below it.
	 */
	public int maxConnections = 100000;
	/**
	 * Counts connections whose connect result was success: raised in handleConnectResult, lowered
	 * in handleDisconnected and zeroed when sendConnectRequest closes everything.
	 */
	public int activeConnections = 0;
	/**
	 * Zero means no backlog was chosen, so the bind without a host uses the ServerSocket default
	 * and the bind to a host uses 50; setBacklog turns negatives into 0.
	 */
	public int backlog = 0;
	public boolean useIPv6 = false;
	/**
	 * Address reuse on the listening socket is set to the negation of this flag, so true turns
	 * reuse off.
	 */
	public boolean bindExclusively = true;
	/**
	 * Only written by setSslAutoReconnect and read by isCloseStreamAfterTransfer here.
	 */
	public boolean closing = false;

	public DaemonDataListener dataListener = null;

	/**
	 * Non-null exactly while listening; acceptLoop runs until this is cleared, so setting it to
	 * null is how the loop is told to stop.
	 */
	public Thread serverThread = null;
	/**
	 * Maps connection id strings, the decimal socket hash codes, to FirewallControl objects.
	 */
	public Hashtable connections = new Hashtable();

	/**
	 * acceptLoop sets this to null when it exits; the stopping branch of startSslHandshake waits
	 * for that to know the thread has ended.
	 */
	private ServerSocket serverSocket = null;

	public byte[] defaultBytes = SharedConstants.EMPTY_BYTES;

	public boolean trace = false;
	/** The local address to listen on; empty listens on all. */
	public String localHost = "";
	public int idleTimeout = 0;
	public int inBufferSize = 2048;

	/**
	 * Set only when the listener implements DaemonEventListener; every on* method checks it and
	 * does nothing when it is null.
	 */
	private DaemonEventListener eventListener2 = null;
	/** 
	*	Creates a new instance of ConnectionServer.
	*/

	public ConnectionServer(Object listener, Object logger){
		super(listener, logger);
		// A listener may implement both interfaces; each one is checked separately.
		if (listener instanceof DaemonEventListener) { eventListener2 = (DaemonEventListener) listener; }

		this.setTimeoutMode(0);

		if (listener instanceof DaemonDataListener) {
			dataListener = (DaemonDataListener) listener;
			sslClientMode = false;
		}
	}

	/**
	 * Starts or stops the component. Listening stops and all connections
	 * are closed before the new state is applied.
	 */
	public void setRunning(boolean running) {
		// Closes all connections and stops listening first, so turning it on again starts from an
		// empty table.
		sendConnectRequest(); //stop listening
		startSslHandshake(running);
	}

	public void sendString(Object connectionID, String fileName) throws XmlException {
		getConnection(connectionID).sendFile(fileName);
	}

	public void writeToStream(Object connectionID, OutputStream os)
		throws XmlException {
		getConnection(connectionID).receiveStream(os);
	}

	public void sendBytes(Object connectionID, byte[] dataToSend)
		throws XmlException {
		getConnection(connectionID).sendData(dataToSend);
	}

	public void sendStream(Object connectionID, InputStream inputStream)
		throws XmlException {
		getConnection(connectionID).sendStream(inputStream);
	}

	/**
	 * Sends the given line, terminated by CRLF, over the specified connection.
	 */
	public void sendLine(Object connectionID, String line)
		throws XmlException {
		// A CRLF is appended before encoding, e.g. "HELO" goes out as "HELO\r\n".
		getConnection(connectionID).sendData(codec.encode(line + "\r\n"));
	}

	public void flushConnection(Object connectionID)
		throws XmlException {
		getConnection(connectionID).openConnection(false);
	}

	public void ensureSslProvider() throws XmlException {
		sendConnectRequest();
	}

	/**
	 * Stops listening and closes every open connection.
	 */
	public void sendConnectRequest() {
		synchronized (lock) {
			try { startSslHandshake(false); } catch (XmlException e) { } //stop listening
			// Walks a snapshot copy of the table so entries removed while connections close don't
			// disturb the enumeration; the containsKey check skips ids already gone.
			HashtableEnumerator en = SocketUtils.enumerate((Hashtable) connections.clone());
			while (en.hasNext()) {
				Object connUID = en.key;
				synchronized (connUID) {
					if (connections.containsKey(connUID)) { getConnection(connUID).closeQuietly(); }
				}
			}
			activeConnections = 0; //reset connection count
			connections.clear();
		}
	} 

	public void resetConnection(Object connectionID)
		throws XmlException {
		getConnection(connectionID).startSslChecked();
	}

	public void disconnect(Object connectionID)
		throws XmlException {
		getConnection(connectionID).configureSslSocket();
	}

	public void setSslAutoReconnect(boolean autoReconnect) {
		this.closing = autoReconnect;
	}

	public boolean isCloseStreamAfterTransfer() {
		return closing;
	}

	public String getSetting(NameValuePair setting) throws XmlException {
		// Every branch follows one pattern: a valueless setting returns the current value as text,
		// otherwise the value is applied and "" is returned. Names not matched here go to the
		// superclass.
		if (setting.nameMatches("MaxConnections")) {
			if (setting.valueless) { return (new StringBuilder()).append(maxConnections).toString(); }
			this.maxConnections = setting.asInt();
		} else if (setting.nameMatches("InBufferSize")) {
			if (setting.valueless) { return (new StringBuilder()).append(getInBufferSize()).toString(); }
			this.setInBufferSize(setting.asInt());
		} else if (setting.nameMatches("OutBufferSize")) {
			if (setting.valueless) { return (new StringBuilder()).append(getOutBufferSize()).toString(); }
			this.setOutBufferSize(setting.asInt());
		} else if (setting.nameMatches("BindExclusively")) {
			if (setting.valueless) { return (new StringBuilder()).append(bindExclusively).toString(); }
			this.bindExclusively = setting.asBoolean();
		} else if (setting.nameMatches("UseIPv6")) {
			if (setting.valueless) { return (new StringBuilder()).append(useIPv6).toString(); }
			this.useIPv6 = setting.asBoolean();
		} else if (setting.nameMatches("MaxLineLength")) {
			// MaxLineLength is rejected with code 202 as an unknown name instead of being passed
			// to the superclass.
			throw new XmlException(202, (new StringBuilder()).append("Unknown config property name \"").append(setting.name).append("\".").toString());
		} else {
			if (setting.nameMatches("SSLProvider")) {
				if (setting.valueless) {
					return (new StringBuilder()).append(getSslProvider()).toString();
				}
				setSslProvider(setting.value);
				return "";
			}
			if (setting.nameMatches("SSLCipherStrength")) {
				if (setting.valueless) {
					return (new StringBuilder()).append(getSslCipherStrength()).toString();
				}
				setSslCipherStrength(setting.asInt());
				return "";
			} else if (setting.nameMatches("SSLEnabledProtocols")) {
				if (setting.valueless) {
					return (new StringBuilder()).append(getSslEnabledProtocols()).toString();
				}
				setSslEnabledProtocols(setting.asInt());
				return "";
			} else if (setting.nameMatches("SSLEnabledCipherSuites")) {
				if (setting.valueless) {
					return getSslEnabledCipherSuites();
				}
				setSslEnabledCipherSuites(setting.value);
				return "";
			} else if (setting.nameMatches("SSLSecurityFlags")) {
				if (setting.valueless) {
					return (new StringBuilder()).append(getSslSecurityFlags()).toString();
				}
				setSslSecurityFlags(setting.asInt());
				return "";
			} else if (setting.nameMatches("SSLClientMode")) {
				if (setting.valueless) { return (new StringBuilder()).append(isSslClientMode()).toString(); }
				sslClientMode = setting.asBoolean();
				return "";
			} else {
				return super.getSetting(setting);
			}
		}
		return "";
	}

	// fails when the server is already listening
	public void sendSocks4Connect() throws XmlException {
		// Throws ERR_ALREADY_LISTENING while an accept thread exists; used before changes that
		// must not happen during listening.
		if (serverThread != null) { throw new XmlException(ERR_ALREADY_LISTENING, "IPDaemon is already listening."); }
	}

	public void setSocketHandle(Object socket) throws XmlException {
		sendSocks4Connect();
		// The object must be a ServerSocket, otherwise the cast throws ClassCastException.
		serverSocket = (ServerSocket) socket;
	}

	public Object getSocketHandle() {
		return serverSocket;
	}

	//listening
	//----------------------------------------------------------------------------------------------------
	/**
	 * Starts (true) or stops (false) listening on the local port.
	 */
	public void startSslHandshake(boolean listening) throws XmlException {
		synchronized (lock) {
			if (listening) {
				sendSocks4Connect();
				if (serverThread == null) {
					resetProxyMode();
					String lh = localHost;
					int lp = getLocalPort();
					try {
						// With no local host the first attempt binds on all addresses; with one,
						// it binds to that resolved address.
						if (lh == null || lh.length() == 0) {
							// no local host, just use default.
							serverSocket = (backlog == 0) ? new ServerSocket(lp) : new ServerSocket(lp, backlog); //use default backlog value
						} else {
							InetAddress inetAddr = InetAddress.getByName(lh);
							serverSocket = new ServerSocket(lp, backlog > 0 ? backlog : 50, inetAddr); // use what the user set.
						}
						serverSocket.setReuseAddress(!bindExclusively);
						// The 100 ms accept timeout lets acceptLoop wake regularly and notice
						// serverThread being cleared.
						serverSocket.setSoTimeout(100); //avoid blocking on accept
					} catch (Exception e) {
						// A failure here is not reported yet; serverSocket is left null for the
						// fallback below.
						serverSocket = null;
					}
					try {
						// The fallback runs only when no local host was given and binds to
						// InetAddress.getLocalHost() on the same port. Any exception in this block
						// clears serverSocket and is rethrown as XmlException.
						if (serverSocket == null && (lh == null || lh.length() == 0)) {
							//no local host given: bind explicitly to the local host address.
							InetSocketAddress sa = new InetSocketAddress(InetAddress.getLocalHost(), lp);
							serverSocket = new ServerSocket();
							serverSocket.setReuseAddress(!bindExclusively);
							serverSocket.bind(sa, backlog);
						}
						serverSocket.setSoTimeout(100); //avoid blocking on accept
					} catch (Exception e) {
						serverSocket = null;
						throw new XmlException(e);
					}
				}
				serverThread = new Thread() {
					final ConnectionServer controlComponent = ConnectionServer.this;
					public void run() {
						controlComponent.acceptLoop();
					}
				};
				serverThread.start();
				waitEvents(50);
			} else {
				// wasListening keeps the wait below from hanging when only a socket passed to
				// setSocketHandle exists and no accept thread will clear it.
				boolean wasListening = serverThread != null;
				serverThread = null;
				if (serverSocket != null) {
					try { serverSocket.close(); } catch (IOException e) { }
					// Closing the socket makes a pending accept fail; the wait ends once
					// acceptLoop sets serverSocket to null on exit.
					while (wasListening && serverSocket != null) { waitRemaining(); }
				}
			}
		}
	}

	public boolean isListening() {
		return serverThread != null;
	}

	public void acceptLoop() {
		while (serverThread != null) {
			try {
				// Accept timeouts arrive as InterruptedIOException and are ignored, so the loop
				// rechecks serverThread about every 100 ms; other exceptions are ignored too and
				// accepting goes on.
				Socket socket = serverSocket.accept();
				acceptConnection(socket);
				synchronized (lock) {
					// Holds the accept thread while the table is at or above maxConnections.
					while (connections.size() >= maxConnections) {
						SocketUtils.pauseFor(lock, 0);
					}
				}
			} catch (InterruptedIOException iioe) {
			} catch (Exception e) {
			}
		}
		// Wakes the waiter in startSslHandshake(false), which loops until serverSocket is null.
		synchronized (lock) {
			serverSocket = null;
			SocketUtils.notifyLock(lock);
		}
	}

	private void acceptConnection(Socket socket) throws XmlException {
		// Preset answer: accept only while below maxConnections; the listener may overwrite
		// accept[0] either way.
		boolean[] accept = new boolean[] { connections.size() < maxConnections };
		onConnectionRequest(SocketUtils.remoteAddress(socket), SocketUtils.remotePort(socket), accept);
		if (!accept[0]) {
			//refuse connection.
			try { socket.close(); } catch (Exception e) { } // ignore this error.
		} else {
			//accept connection.
			String connUID = (new StringBuilder()).append(socket.hashCode()).toString();
			FirewallControl connection = createConnection(socket, connUID);
			// The id is the socket hash code in decimal, e.g. 366712642 becomes "366712642". The
			// entry is stored before openConnection(true), so results reported during opening pass
			// the containsKey checks.
			SocketUtils.put(connections, connUID, connection);
			connection.openConnection(true);
		}
	}

	public FirewallControl createConnection(Socket socket, Object id) {
		return new DaemonConnection(this, socket, id);
	}

	public void signalInterrupt() {
		super.signalInterrupt();
		sendConnectRequest();
	}

	public void setLocalPort(int port) throws XmlException {
		synchronized (lock) {
			// The port can't change while the socket is bound.
			if (isListening()) { throw new XmlException(106, "Cannot change LocalPort when IPDaemon is listening."); }
			super.setLocalPort(port);
		}
	}

	public int getLocalPort() {
		// While listening, the port is read from the bound socket instead of the configured value.
		return isListening() ? SocketUtils.getLocalPort(serverSocket) : super.getLocalPort();
	}

	public void setLocalHost(String localHost) throws XmlException {
		synchronized (lock) {
			if (isListening()) { throw new XmlException(106, "Cannot change LocalHost when IPDaemon is listening."); }
			this.localHost = localHost;
		}
	}

	public String getLocalHost() {
		synchronized (lock) {
			// An empty localHost reports the host name from SocketUtils instead.
			if (localHost.length() > 0) {
				return localHost;
			} else {
				return SocketUtils.getLocalHostName();
			}
		}
	}

	public void setBacklog(int backlog) throws XmlException {
		// Zero and negative values both mean the default; see backlog.
		this.backlog = backlog > 0 ? backlog : 0;
	}

	private FirewallControl getConnection(Object connId) throws XmlException {
		Object connection = SocketUtils.get(connections, connId);
		// Unknown or already removed ids throw ERR_INVALID_CONNECTION_ID, so every per-connection
		// method fails the same way.
		if (connection == null) { throw new XmlException(ERR_INVALID_CONNECTION_ID, "Invalid connectionID."); }
		return (FirewallControl) connection;
	}

	//firing/receiving events
	//----------------------------------------------------------------------------------------------------
	public void onConnectionRequest(String remoteAddress, int remotePort, boolean[] accept) {
		if (eventListener2 != null) { eventListener2.fireConnectionRequest(remoteAddress, remotePort, accept); }
	}

	public void handleConnectResult(Object id, int respCode, String respText) {
		// Results for ids no longer in the table are dropped. On success the count rises before
		// the event fires; on failure the id is removed only after the event fires.
		if (connections.containsKey(id)) {
			if (respCode == 0) { activeConnections++; } //increment conn count on success
			onConnected((String) id, respCode, respText);
			if (respCode != 0) {
				// a failed connection is dropped from the table
				if (connections.containsKey(id)) { connections.remove(id); }
			}
		}
	}

	public void onConnected(String connectionId, int errorCode, String description) {
		if (eventListener2 != null) { eventListener2.fireConnected(connectionId, errorCode, description); }
	}

	public void onDataIn(Object id, byte[] text, boolean EOL) {
		if (eventListener2 != null) { eventListener2.fireDataIn((String) id, text, EOL); }
	}

	public void handleDisconnected(Object id, int statusCode, String reason) {
		// Checking membership first means a second disconnect report for the same id neither fires
		// again nor lowers the count twice.
		if (connections.containsKey(id)) {
			onDisconnected((String) id, statusCode, reason);
			activeConnections--; //decrement conn count
			connections.remove(id);
		}
	}

	public void onDisconnected(String connectionId, int statusCode, String description) {
		if (eventListener2 != null) { eventListener2.fireDisconnected(connectionId, statusCode, description); }
	}

	public void onReadyToSend(Object connectionId) {
		if (eventListener2 != null) { eventListener2.fireReadyToSend((String) connectionId); }
	}

	public void handleError(Object id, int errorCode, String description) {
		onError((String) id, errorCode, description);
	}

	public void onError(String connectionId, int errorCode, String description) {
		// The id is prefixed to the text, e.g. id "42" with "Timeout" becomes "42: Timeout".
		if (eventListener2 != null) { eventListener2.fireError(errorCode, new StringBuilder().append(connectionId).append(": ").append(description).toString()); }
	}

	public void deliverLine(Object id, String text) {
		// Lines and data go only to dataListener, which is set when the listener implements
		// DaemonDataListener.
		if (dataListener != null) { dataListener.onLineReceived((String) id, text); }
	}

	public void deliverData(Object id, byte[] file, String filePath, String partName, String contentType, boolean[] accept) {
		if (dataListener != null) { dataListener.onDataReceived((String) id, file, filePath, partName, contentType, accept); }
	}
}
