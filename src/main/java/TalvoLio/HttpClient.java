/*
 * Runs one HTTP or HTTPS request at a time over the socket machinery of the base class, then
 * parses the response and hands it to a listener. A public call such as doGet or doPost sets the
 * URL and calls execute. execute runs runAction, which builds credentials, sends the request line
 * and headers (and any body), and then blocks in sendSocks4Connect until notifyDataIn has moved
 * responseState to done. notifyDataIn is fed by the base class one line or one block at a time,
 * and it steers that input through queueData. After each run, runAction may run the same action
 * again to follow a redirect or to answer an authentication challenge, using state such as
 * redirectLocation, wwwAuthenticate, the digest fields and authAttempts.
 */
package TalvoLio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance handles one request at a time, and the action field blocks overlapping calls.
 * Request settings, credentials and cookies persist from one request to the next until
 * resetDefaults clears them.
 */
public class HttpClient extends FileTransferClient
{
  public static final int PROTOCOL_ERROR = 151;
  public static final int NO_SERVER_ERROR = 152;
  public static final int BAD_SCHEME_ERROR = 153;
  /**
   * Has the same value as the literal code that runAction throws when a second action starts while
   * one is still running.
   */
  public static final int BUSY_ERROR = 143;
  public static final int RANGE_UNSUPPORTED_ERROR = 155;
  public static final int BAD_COOKIE_INDEX_ERROR = 156;
  public static final int AUTH_REQUIRED_ERROR = 160;
  /**
   * Holds the code of the running action, or 0 when the client is idle. runAction sets it and puts
   * it back to 0 before any retry, so the retry does not trip the busy check.
   */
  private int action = 0;
  /**
   * Holds the response parser state used by notifyDataIn. notifyDisconnected also forces it to 3,
   * which ends the read loop in sendSocks4Connect.
   */
  public int responseState = 0;
  /**
   * Holds the body framing: 0 unknown, 1 Content-Length, 2 chunked and waiting for a size line, 3
   * inside a chunk, 4 reading the trailer lines after the last chunk.
   */
  private int bodyMode = 0;
  /**
   * Holds the body destination: 1 buffers the body into responseBody, 2 writes it through
   * filterBody to the local file or stream, and 0 means a write failed and further body data is
   * dropped.
   */
  public int resultMode = 0;
  /**
   * Counts the body bytes still expected, either the remaining Content-Length or the rest of the
   * current chunk.
   */
  private int bodyRemaining = 0;
  /**
   * Counts the body bytes stored or written during this response. It drives progress events and
   * the transferLimit cap.
   */
  private long bytesTransferred2 = 0L;
  private boolean keepAlive = false;
  /**
   * Set by parseChallenge and by an authScheme of 4. While it is true, buildRequest leaves out
   * "Connection: close", so the connection stays open for the next step of the authentication
   * handshake.
   */
  private boolean closeConnection = false;
  /**
   * Set when a proxy announces Proxy-Connection: close during an authentication retry.
   * handleAuthRetry then stops retrying.
   */
  private boolean proxyClosed = false;
  public boolean useCompression = false;
  public String url = "";
  public String scheme = "";
  public String host = "";
  public String path = "";
  public String authUser = "";
  public String authPassword = "";
  private String authorization = "";
  public String accept = "";
  private String acceptEncoding = "gzip, deflate";
  public String from = "";
  public String ifModifiedSince = "";
  public String referer = "";
  public String pragma = "";
  private String otherHeaders = "";
  public String statusLine = "";
  public String httpVersion = "1.1";
  public String userAgent = "Example Components TelteTix HTTP/S Component - www.vendor.example";
  private int authAttempts = 0;
  private String wwwAuthenticate = "";
  private String proxyAuthenticate = "";
  private String ntlmScheme = "NTLM";
  private String ntlmToken = "";
  private String digestRealm = "";
  private String digestQop = "";
  private String digestNonce = "";
  private String digestOpaque = "";
  private String digestAlgorithm = "";
  /**
   * Holds the client nonce for digest authentication. A value that starts with '*' is pinned:
   * parseChallenge and resetAuth keep it, and buildDigestHeader strips the star before use.
   */
  private String cnonce = "";
  /**
   * Incremented once per digest header in buildDigestHeader, and reset to 0 with each fresh
   * cnonce, so the first header sent carries a count of 1.
   */
  private int nonceCount = 0;
  public int port = 80;
  /**
   * Record whether the URL as given had a port, a scheme and a path, so that applyUrlParts
   * rebuilds url with the same parts.
   */
  private boolean hasPort = false;
  private boolean hasScheme = false;
  private boolean hasPath = false;
  public byte[] requestBody = ClientBase.EMPTY_BYTES;
  public String range = "";
  private String contentType = "";
  private String reserved = "";
  public String method = "";
  private String requestVerb = "";
  /**
   * Controls redirects: 0 follows none, 2 follows only absolute locations that keep the current
   * scheme (or relative ones). Any other non-zero value follows every redirect not ruled out in
   * sendSocks5Greeting.
   */
  public int followRedirects = 0;
  /**
   * Caps the number of body bytes buffered into responseBody. A value of 0 means no cap, and
   * setTransferLimit turns negative values into 0.
   */
  public long transferLimit = 65536L;
  public byte[] requestBytes = null;
  public Vector cookies = new Vector();
  private XmlWriter responseHeaders = new XmlWriter();
  private XmlWriter responseBody = new XmlWriter();
  public ProxySettings proxy = new ProxySettings();
  private String redirectLocation = "";
  private HttpEventListener listener = null;
  /**
   * Caps how many cookies handleSetCookie stores. The value -1 means no cap; maxHeaders works the
   * same way for the headers vector.
   */
  private int maxCookies = -1;
  private int maxHeaders = -1;
  public Vector headers = new Vector();
  /**
   * Created when a Content-Encoding header names gzip or deflate while useCompression is on.
   * runAction uses it once, after the response, to decode the buffered body, and then drops it.
   */
  private ContentDecoder decoder = null;
  private InputStream sourceStream = null;
  private InputStream targetStream = null;
    
  /**
   * The listener receives events only when it implements HttpEventListener. Otherwise every notify
   * method is a no-op.
   */
  public HttpClient(Object listener, Object peer)
  {
    super(listener, peer);
    if (listener instanceof HttpEventListener)
      this.listener = (HttpEventListener)listener;
    expectedCount = 80;
    resetDefaults();
  }

  /**
   * Turning keep-alive off while a connection is open signals an interrupt through the base class
   * right away, instead of waiting for the next request.
   */
  public void setKeepAlive(boolean keepAlive)
  {
    this.keepAlive = keepAlive;
    if ((!keepAlive) && (isConnected2()))
      signalInterrupt();
  }

  /**
   * Returns the keepAlive flag. getSetting uses it to report the KeepAlive setting.
   */
  public boolean isExclusiveAddress()
  {
    return keepAlive;
  }

  public void setRange(String range)
  {
    this.range = (range == null ? "" : range);
  }

  /**
   * Each of these public entry points sets the URL and then runs an action code, which runAction
   * maps to a default verb: 1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE. A non-empty method field
   * replaces that verb.
   */
  public void deleteResource(String url)
    throws XmlException
  {
    setUrl(url);
    execute(6);
  }

  public void doGet(String url)
    throws XmlException
  {
    setUrl(url);
    execute(1);
  }

  public void doHead(String url)
    throws XmlException
  {
    setUrl(url);
    execute(3);
  }

  public void doPost(String url)
    throws XmlException
  {
    setUrl(url);
    execute(2);
  }

  public void doPut(String url)
    throws XmlException
  {
    setUrl(url);
    execute(5);
  }

  /**
   * Action 4 sends nothing. It passes the busy check and then restores every default through
   * fireStatusReset.
   */
  public void sendSocksConnect()
    throws XmlException
  {
    execute(4);
  }

  /**
   * Compares names without regard to case and returns the first match, or -1. A null name throws a
   * NullPointerException when at least one cookie exists.
   */
  public int findCookieIndex(String name)
    throws XmlException
  {
    for (int i = 0; i < cookies.size(); i++)
    {
      Attribute cookie = getCookie(i);
      if (name.equalsIgnoreCase(cookie.name))
        return i;
    }
    return -1;
  }

  /**
   * Updates the value of the first cookie whose name matches and leaves its other attributes as
   * they are. If no cookie matches, it appends a new cookie with empty expires, domain and path.
   */
  public void setCookie(String name, String value)
    throws XmlException
  {
    int i = findCookieIndex(name);
    if (i == -1)
      cookies.addElement(new Attribute(name, value, "", "", "", false));
    else
    {
      Attribute cookie = getCookie(i);
      cookie.value = value;
    }
  }

  /**
   * A non-null stream clears localPath, so the stream takes the place of a local file as the
   * source of the request body.
   */
  public void setInputStream(InputStream inputStream)
    throws XmlException
  {
    super.localInputStream = inputStream;
    if (inputStream != null)
      super.localPath = "";
  }

  /**
   * A non-null stream clears fileName, so openOutputFile is skipped and response bodies go to the
   * stream.
   */
  public void setOutputStream(OutputStream outputStream)
    throws XmlException
  {
    super.localOutputStream = outputStream;
    if (outputStream != null)
      super.fileName = "";
  }

  /**
   * Chooses the socket endpoint and the proxy handling before a connection opens. It fails at once
   * if the URL had no host.
   */
  private void ensureSslProvider()
    throws XmlException
  {
    if (host.length() == 0)
      throw new XmlException(NO_SERVER_ERROR, "No server specified in URL.");
    // automatic (0): https goes through a CONNECT tunnel, http through the proxy
    int proxyType = ((proxy.type == 0) && (scheme.equalsIgnoreCase("https"))) ? 3 : proxy.type;
    // A configured proxy becomes the socket endpoint, unless the effective type is 3. In that case
    // the socket targets the origin host, and the proxy is reached through the firewall settings
    // below.
    if ((proxy.server.length() > 0) && (proxyType != 3))
    {
      setRemoteHost(proxy.server);
      setRemotePort(proxy.port);
    } else
    {
      setRemoteHost(host);
      setRemotePort(port);
    }
    // Only the http scheme is always accepted. https is accepted only when eventsEnabled is true;
    // any other scheme throws BAD_SCHEME_ERROR.
    if (scheme.equalsIgnoreCase("http"))
      setProxyType(3);
    else if ((eventsEnabled) && (scheme.equalsIgnoreCase("https")))
      setProxyType(1);
    else
      throw new XmlException(BAD_SCHEME_ERROR, "Specified URLScheme is invalid.");
    // The proxy-type switch runs only when a proxy server is set. Type 3 copies the server, port
    // and credentials into the firewall with firewall type 1.
    if (!proxy.server.equals(""))
      switch (proxyType)
      {
      case 1:
        setProxyType(1);
        break;
      case 2:
        setProxyType(3);
        break;
      case 3:
        firewall.setType(1);
        firewall.setHost(proxy.server);
        firewall.setPort(proxy.port);
        firewall.setUser(proxy.user);
        firewall.setPassword(proxy.password);
      }
  }

  /**
   * Clearing result first makes the wait loop in sendSocks4Connect wait for this response's status
   * line rather than the previous one. An already open connection is reused.
   */
  private void sendConnectRequest()
    throws XmlException
  {
    super.result = null;
    if (!isConnected2())
    {
      ensureSslProvider();
      super.openConnection(true);
    }
    setAutoRead(true);
  }

  /**
   * Builds the full request head as bytes. It also records the verb, because computeDigestResponse
   * needs it for the digest.
   */
  public byte[] buildRequest(String verb)
    throws XmlException
  {
    requestVerb = verb;
    StringBuffer packet = new StringBuffer(new StringBuffer(String.valueOf(String.valueOf(verb))).append(" ").toString());
    // When firewallType is 3 the default port is 80, otherwise 443. A default port is left out of
    // the Host header and of the absolute URI. For example, https on port 8443 gives "Host:
    // name:8443".
    boolean defaultPort = firewallType == 3 ? port == 80 : port == 443;
    if (proxy.server.length() > 0)
    {
      packet.append(new StringBuffer(String.valueOf(String.valueOf(scheme))).append("://").append(host).toString());
      if (!defaultPort)
        packet.append(":".concat(String.valueOf(String.valueOf(port))));
    }
    // Only the first five characters of otherHeaders are checked. A Host header that is not the
    // first extra header does not suppress the generated one.
    String temp = otherHeaders.length() > 4 ? otherHeaders.substring(0, 5) : "";
    boolean hostHeaderExists = temp.equalsIgnoreCase("host:");
    packet.append(new StringBuffer(String.valueOf(String.valueOf(path))).append(" HTTP/").append(httpVersion).append("\r\n").toString());
    if (!hostHeaderExists)
      packet.append(new StringBuffer("Host: ").append(host).append(defaultPort ? "" : new StringBuffer(":").append(port).toString()).append("\r\n").toString());
    if (authorization.length() > 0)
      packet.append(new StringBuffer("Authorization: ").append(authorization).append("\r\n").toString());
    if (proxy.authorization.length() > 0)
      packet.append(new StringBuffer("Proxy-Authorization: ").append(proxy.authorization).append("\r\n").toString());
    if (accept.length() > 0)
      packet.append(new StringBuffer("Accept: ").append(accept).append("\r\n").toString());
    if ((useCompression) && (acceptEncoding.length() > 0))
      packet.append(new StringBuffer("Accept-Encoding: ").append(acceptEncoding).append("\r\n").toString());
    if (from.length() > 0)
      packet.append(new StringBuffer("From: ").append(from).append("\r\n").toString());
    if (userAgent.length() > 0)
      packet.append(new StringBuffer("User-Agent: ").append(userAgent).append("\r\n").toString());
    if (ifModifiedSince.length() > 0)
      packet.append(new StringBuffer("If-Modified-Since: ").append(ifModifiedSince).append("\r\n").toString());
    if (referer.length() > 0)
      packet.append(new StringBuffer("Referer: ").append(referer).append("\r\n").toString());
    if (pragma.length() > 0)
      packet.append(new StringBuffer("Pragma: ").append(pragma).append("\r\n").toString());
    if (httpVersion.equals("1.1"))
    {
      if (range.length() > 0)
        packet.append(new StringBuffer("Range: bytes=").append(range).append("\r\n").toString());
      // "Connection: close" is sent only for HTTP 1.1, and only when neither keepAlive nor
      // closeConnection asks for the connection to stay open.
      if ((!keepAlive) && (!closeConnection))
        packet.append("Connection: close\r\n");
    }
    // All stored cookies are joined into one Cookie header, separated by "; " and in storage
    // order, duplicates included.
    if (cookies.size() > 0)
    {
      packet.append("Cookie: ").append(getCookie(0).toString());
      for (int i = 1; i < cookies.size(); i++)
        packet.append("; ").append(getCookie(i).toString());
      packet.append("\r\n");
    }
    // The body length is requestBody plus what available() reports for the local source.
    // sendRequestWithBody sends both parts in that order.
    long contentLength = requestBody.length + available();
    if ((contentLength > 0) && (contentType.length() > 0))
      packet.append(new StringBuffer("Content-Type: ").append(contentType).append("\r\n").toString());
    // POST always carries Content-Length, even when it is 0. Other verbs carry it only when there
    // is a body.
    if ((contentLength > 0) || (action == 2))
      packet.append(new StringBuffer("Content-Length: ").append(contentLength).append("\r\n").toString());
    if (otherHeaders.length() > 0)
      packet.append(otherHeaders);
    packet.append("\r\n");
    return codec.encode(packet.toString());
  }

  /**
   * Sends a request with no body. The response is always read in the finally block, so a failed
   * send still waits for or drains the response and closes the streams.
   */
  private void sendRequest(String verb)
    throws XmlException
  {
    sendConnectRequest();
    requestBytes = buildRequest(verb);
    try
    {
      sendData(requestBytes);
    } finally
    {
      sendSocks4Connect();
    }
  }

  /**
   * Sends the request head, then the in-memory body, then the local file. The total goes into
   * segments[0] for progress events.
   */
  private void sendRequestWithBody(String verb)
    throws XmlException
  {
    sendConnectRequest();
    requestBytes = buildRequest(verb);
    try
    {
      sendData(requestBytes);
      long sinkAvailable = available();
      long requestLength = sinkAvailable + requestBody.length;
      if (requestLength != 0L)
      {
        segments[0].total = requestLength;
        super.bytesTransferred = 0L;
        // Start and end transfer events are suppressed while a redirect is pending, so the
        // listener sees only the final request.
        if (redirectLocation.length() == 0)
          notifyStartTransfer(0);
        if (requestBody.length != 0)
          sendWithFlags(requestBody, 2);
        if (sinkAvailable != 0L)
          sendFile(super.localPath, 2, 0, false);
        if (redirectLocation.length() == 0)
          notifyEndTransfer(0);
      }
    } finally
    {
      sendSocks4Connect();
    }
  }

  /**
   * Returns the second whitespace-separated token. For example, "HTTP/1.1 404 Not Found" gives
   * "404". A null line, or a line with fewer than two tokens, throws PROTOCOL_ERROR.
   */
  public String parseStatusCode(String data)
    throws XmlException
  {
    try
    {
      StringTokenizer tk = new StringTokenizer(data);
      tk.nextToken();
      return tk.nextToken();
    } catch (Exception e)
    {
      String message = data != null ? new StringBuffer("Http protocol error. Cannot parse status line \"").append(data).append("\".").toString() : "Http protocol error. Cannot parse status line.";
      throw new XmlException(PROTOCOL_ERROR, message);
    }
  }

  /**
   * Returns everything after the code and one space. For example, "HTTP/1.1 404 Not Found" gives
   * "Not Found". Any parse failure gives an empty string instead of an error.
   */
  public String parseStatusText(String data)
    throws XmlException
  {
    try
    {
      StringTokenizer tk = new StringTokenizer(data);
      tk.nextToken();
      String code = tk.nextToken();
      return data.substring(data.indexOf(code) + code.length() + 1);
    } catch (Exception e)
    {
    }
    return "";
  }

  /**
   * Blocks until the response is complete and then checks its status line. The streams are closed
   * whatever the outcome.
   */
  private void sendSocks4Connect()
    throws XmlException
  {
    try
    {
      // under the lock, so the reader cannot deliver the status line between the check and
      // readLine clearing result
      synchronized (lock)
      {
        // Interim 1xx lines, such as 100 Continue, are skipped until a final status line arrives.
        while ((super.result == null) || (parseStatusCode(super.result).startsWith("1")))
          readLine();
        // Reads until the parser reports done. A HEAD request (action 3) also stops as soon as the
        // headers end, because no body follows.
        while ((responseState != 3) && ((responseState != 2) || (action != 3)))
          readLineAsync();
      }
      sendSocks5Greeting();
    } finally
    {
      closeStreams();
    }
    // The receive end event fires only when body bytes arrived and no redirect is pending.
    if ((bytesTransferred2 != 0L) && (redirectLocation.length() == 0))
      notifyEndTransfer(1);
  }

  /**
   * Turns the final status into an exception or lets it pass. Only 2xx responses pass, and a range
   * request also needs a 206 reply.
   */
  private void sendSocks5Greeting()
    throws XmlException
  {
    String responseCode = parseStatusCode(statusLine);
    if ((wwwAuthenticate.length() > 0) && (authScheme == 3))
      throw new XmlException(AUTH_REQUIRED_ERROR, "Server requires authentication and AuthScheme was set to authNone.");
    if ((proxyAuthenticate.length() > 0) && (proxy.authScheme == 3))
      throw new XmlException(AUTH_REQUIRED_ERROR, "Server requires proxy authentication and proxy AuthScheme was set to authNone.");
    if ((range.length() > 0) && (!responseCode.equals("206")))
      throw new XmlException(RANGE_UNSUPPORTED_ERROR, "Range operation is not supported by server. Set range to empty to retrieve the entire page.");
    if (!responseCode.startsWith("2"))
    {
      if (((action == 1) || (action == 3)) && ((responseCode.equals("304")) || (responseCode.equals("305"))) || (followRedirects == 0) || ((followRedirects == 2) && (redirectLocation.indexOf("://") != -1) && (!redirectLocation.startsWith(new StringBuffer(String.valueOf(String.valueOf(scheme))).append(":").toString())))) {
        redirectLocation = "";
      }

      String message = new StringBuffer("HTTP protocol error. ").append(statusLine.substring(statusLine.indexOf(' ') + 1)).append(".").toString();
      throw new XmlException(PROTOCOL_ERROR, message);
    }
  }

  /**
   * Parses in the given base and rejects negative values. For example, the chunk size "1a" in base
   * 16 gives 26. Bad input throws PROTOCOL_ERROR.
   */
  private int parseNumber(String value, int basis)
    throws XmlException
  {
    try
    {
      int radix = Integer.parseInt(value, basis);
      if (radix >= 0)
        return radix;
    } catch (Exception e)
    {
    }
    String message = new StringBuffer("HTTP protocol error. Value ").append(value).append(" not valid.").toString();
    throw new XmlException(PROTOCOL_ERROR, message);
  }

  /**
   * Pulls one name=value parameter out of a challenge. For 'realm="a", qop="auth,auth-int"' and
   * "qop", the quote count hides the inner comma, and the closing quote is trimmed at the end of
   * the string, which gives auth,auth-int. Unquoted values end at the next comma. A missing name
   * gives "".
   */
  public static String extractParam(String message, String paramName)
  {
    int paramOffset = 0;
    int paramEnd = -1;
    int paramQuote = 0;
    // The first occurrence of name= wins, wherever it appears in the message.
    int i = message.indexOf(new StringBuffer(String.valueOf(String.valueOf(paramName))).append("=").toString());
    if (i == -1)
      return "";
    paramOffset = i + (paramName.length() + 1);
    if (message.charAt(paramOffset) == '"')
    {
      paramQuote++;
      paramOffset++;
    }
    for (i = paramOffset; (paramEnd == -1) && (i < message.length()); i++)
      switch (message.charAt(i))
      {
      case '"':
        paramQuote--;
        break;
      case ',':
        if (paramQuote == 0)
          paramEnd = i;
        // When a comma ends a quoted value, the closing quote sits just before the comma, so it is
        // excluded.
        if ((paramEnd > 0) && (message.charAt(paramEnd - 1) == '"'))
          paramEnd--;
        break;
      }
    if (paramEnd == -1)
    {
      // last parameter: drop only a closing quote
      paramEnd = message.length();
      if ((paramEnd > paramOffset) && (message.charAt(paramEnd - 1) == '"'))
        paramEnd--;
    }
    return message.substring(paramOffset, paramEnd);
  }

  /**
   * Stores the parts of an authentication challenge that prepareServerAuth and prepareProxyAuth
   * need later. Any challenge sets closeConnection, so the next request keeps the connection open.
   */
  private void parseChallenge(String property)
  {
    if (property.length() == 0)
      return;
    closeConnection = true;
    String data = property.toLowerCase();
    if ((data.startsWith("ntlm")) || (data.startsWith("negotiate")))
    {
      // For NTLM or Negotiate, the scheme name is kept in its original case for the reply header.
      // The second token is the server token, which is empty on the first challenge of a
      // handshake.
      StringTokenizer tk = new StringTokenizer(property);
      ntlmScheme = tk.nextToken();
      try
      {
        ntlmToken = tk.nextToken();
      } catch (Exception e) {
        ntlmToken = "";
      }
    } else
    {
      digestQop = extractParam(property, "qop");
      digestAlgorithm = extractParam(property, "algorithm");
      if (digestAlgorithm.length() == 0)
        digestAlgorithm = "MD5";
      digestRealm = extractParam(property, "realm");
      digestNonce = extractParam(property, "nonce");
      digestOpaque = extractParam(property, "opaque");
      // Keeps the first listed qop that is auth or auth-int. For example, "auth-int,auth" gives
      // auth-int. If neither is listed, qop becomes empty and the response is computed without a
      // qop.
      if (digestQop.length() > 0)
      {
        String[] qops = StringUtil.split(digestQop, ",", true);
        digestQop = "";
        for (int i = 0; i < qops.length; i++)
          if ((qops[i].equals("auth")) || (qops[i].equals("auth-int")))
          {
            digestQop = qops[i];
            break;
          }
      }
      // A fresh cnonce is hashed from the challenge values and the current time, unless it is
      // pinned with '*'. nonceCount restarts with each fresh cnonce.
      if ((digestQop.length() > 0) && (!cnonce.startsWith("*")))
      {
        this.cnonce = new StringBuffer(String.valueOf(String.valueOf(digestQop))).append(digestAlgorithm).append(digestRealm).append(digestNonce).append(digestOpaque).append(System.currentTimeMillis()).toString();
        this.cnonce = hashDigest(6, this.cnonce);
        this.nonceCount = 0;
      }
    }
  }

  // response states: 0 status line, 1 headers, 2 body, 3 done
  public void notifyDataIn(byte[] data, boolean eof)
  {
    // In state 0 the record holds the status line, in state 1 one header line per call (empty at
    // the end), and in state 2 body blocks or chunk lines, depending on bodyMode.
    switch (responseState)
    {
    case 0:
      // A new status line starts a fresh response: the receive total and both challenges are
      // cleared, so 1xx or earlier responses leave nothing behind.
      segments[1].total = 0L;
      wwwAuthenticate = "";
      proxyAuthenticate = "";
      super.notifyDataIn(data, eof);
      responseState = 1;
      // The base handler leaves the line in result, which becomes statusLine for all later status
      // checks.
      statusLine = super.result;
      responseHeaders.reset();
      try
      {
        notifyStatus(httpVersion, Integer.parseInt(parseStatusCode(statusLine)), parseStatusText(statusLine));
      } catch (NumberFormatException e)
      {
        String message = new StringBuffer("Http protocol error. Cannot parse reponse code in \"").append(statusLine).append("\".").toString();
        reportError(new XmlException(PROTOCOL_ERROR, message));
      } catch (XmlException e) {
        reportError(e);
      }
      // A status event failure becomes the recorded error, which also silences later header and
      // cookie events.
      if (lastError != null)
        recordError(lastError);
      setAutoRead(true);
      break;
    case 1:
      if (data.length > 0)
      {
        responseHeaders.append(data).append(ClientBase.EOL_BYTES);
        String header = StringUtil.bytesToString(data);
        String temp = HeaderParser.getHeaderName(header);
        String temp1 = HeaderParser.getHeaderValue(header);
        // While a redirect is pending, headers are still parsed for control data but are neither
        // stored nor reported.
        if (redirectLocation.length() == 0)
        {
          if ((maxHeaders == -1) || (headers.size() < maxHeaders))
            headers.addElement(new MimeHeader(temp, temp1));
          notifyHeader(temp, temp1);
        }
        String lowerName = temp.toLowerCase();
        // A Location header counts only when redirects are on and the status is 3xx. The break
        // also keeps the header from reaching any other branch.
        if ((lowerName.startsWith("location")) && (followRedirects != 0))
        {
          try
          {
            if (parseStatusCode(statusLine).startsWith("3"))
              redirectLocation = temp1;
          } catch (XmlException e)
          {
          }
          break;
        }
        if (lowerName.startsWith("proxy-connection"))
        {
          if (temp1.equalsIgnoreCase("close"))
          {
            // If the proxy closes during an authentication retry, proxyClosed stops further
            // retries on the lost connection.
            if (authAttempts > 0)
              proxyClosed = true;
            openConnection(false);
          }
          break;
        }
        if (lowerName.startsWith("www-authenticate"))
        {
          String challenge = temp1.toLowerCase();
          // A challenge is accepted only if it fits the configured scheme: 0 basic, 1 digest, 4
          // NTLM or Negotiate, and 5 any of these. Unaccepted challenges leave wwwAuthenticate
          // empty.
          if ((((authScheme == 5) || (authScheme == 0)) && (challenge.indexOf("basic") > -1))
            || (((authScheme == 5) || (authScheme == 1)) && (challenge.indexOf("digest") > -1))
            || (((authScheme == 5) || (authScheme == 4)) && ((challenge.indexOf("ntlm") > -1) || (challenge.indexOf("negotiate") > -1))))
          {
            wwwAuthenticate = temp1;
            parseChallenge(wwwAuthenticate);
          }
          break;
        }
        if (lowerName.startsWith("proxy-authenticate"))
        {
          int proxyScheme = proxy.authScheme;
          String challenge = temp1.toLowerCase();
          if ((((proxyScheme == 5) || (proxyScheme == 0)) && (challenge.indexOf("basic") > -1))
            || (((proxyScheme == 5) || (proxyScheme == 1)) && (challenge.indexOf("digest") > -1))
            || (((proxyScheme == 5) || (proxyScheme == 4)) && ((challenge.indexOf("ntlm") > -1) || (challenge.indexOf("negotiate") > -1))))
          {
            proxyAuthenticate = temp1;
            parseChallenge(proxyAuthenticate);
          }
          break;
        }
        if ((useCompression) && (lowerName.startsWith("content-encoding")))
        {
          if (temp1.indexOf("gzip") > -1)
          {
            decoder = new ContentDecoder(this, lock);
            decoder.format = ContentDecoder.GZIP;
          }
          else if (temp1.indexOf("deflate") > -1)
          {
            decoder = new ContentDecoder(this, lock);
            decoder.format = ContentDecoder.DEFLATE;
          }
          break;
        }
        // Content-Length is used only while bodyMode is still 0. If Transfer-Encoding came first,
        // it is ignored. An invalid length is recorded as an error, and the connection is dropped
        // through openConnection(false).
        if ((lowerName.startsWith("content-length")) && (bodyMode == 0))
        {
          try
          {
            bodyRemaining = parseNumber(temp1, 10);
            segments[1].total = bodyRemaining;
            bodyMode = 1;
          } catch (XmlException e)
          {
            recordError(e);
            try
            {
              openConnection(false);
            } catch (XmlException ex)
            {
            }
          }
          break;
        }
        // Any Transfer-Encoding header switches to chunked reading, whatever its value.
        if (lowerName.startsWith("transfer-encoding"))
        {
          bodyMode = 2;
          break;
        }
        // For example, "id=42; Path=/; Secure" gives name id, value 42, path "/" and secure true.
        // If the first pair has no '=', the exception is swallowed and handleSetCookie still runs
        // with an empty name and value.
        if (lowerName.startsWith("set-cookie"))
        {
          StringTokenizer tk = new StringTokenizer(temp1, ";");
          String expires = "";
          String domain = "";
          String cookiePath = "";
          boolean secure = false;
          String cookieName = "";
          String cookieValue = "";
          try
          {
            String pair = tk.nextToken().trim();
            int eq = pair.indexOf("=");
            cookieName = pair.substring(0, eq);
            cookieValue = pair.substring(eq + 1);
            while (tk.hasMoreTokens())
            {
              String attribute = tk.nextToken().trim();
              int attrEq = attribute.indexOf("=");
              // attributes such as Secure carry no value
              String attrName = attrEq == -1 ? attribute : attribute.substring(0, attrEq);
              String attrValue = attrEq == -1 ? "" : attribute.substring(attrEq + 1);
              if (attrName.equalsIgnoreCase("expires"))
                expires = attrValue;
              else if (attrName.equalsIgnoreCase("domain"))
                domain = attrValue;
              else if (attrName.equalsIgnoreCase("path"))
                cookiePath = attrValue;
              else if (attrName.equalsIgnoreCase("secure"))
                secure = true;
            }
          } catch (Exception e)
          {
          }
          handleSetCookie(cookieName, cookieValue, expires, domain, cookiePath, secure);
        }
        break;
      }
      // empty line: end of headers
      try
      {
        // After the headers of a 1xx response, the parser goes back to state 0 to read the next
        // status line.
        if (parseStatusCode(statusLine).startsWith("1"))
        {
          responseState = 0;
          bodyMode = 0;
          break;
        }
      } catch (XmlException e)
      {
        recordError(e);
      }
      // A Content-Length of 0 finishes the response right here, without entering the body state.
      if ((bodyMode == 1) && (bodyRemaining == 0))
      {
        responseState = 3;
        queueData(ClientBase.EMPTY_BYTES, 0);
        return;
      }
      responseState = 2;
      if (redirectLocation.length() == 0)
      {
        // The file or stream target is used only for a 200 response. Any other status, such as
        // 206, is buffered in memory with resultMode 1.
        if ((hasOutputTarget()) && (Integer.parseInt(parseStatusCode(statusLine)) == 200))
        {
          resultMode = 2;
          if (super.fileName.length() != 0)
          {
            try
            {
              openOutputFile(0L);
            } catch (XmlException e)
            {
              reportError(e);
              recordError(e);
            }
          }
        } else
          resultMode = 1;
        notifyStartTransfer(1);
      }
      // For a known length below maxLineLength, the first block asks for exactly the body size.
      // For example, a length of 10 asks for 10 bytes. A chunked body stays in line mode so the
      // size line can be read.
      if (bodyMode != 2)
      {
        int limit = ((bodyMode == 1) && (bodyRemaining < maxLineLength)) ? bodyRemaining : maxLineLength;
        queueData(ClientBase.EMPTY_BYTES, limit);
      }
      break;
    case 2:
      // In chunked mode each line is a chunk size in hex. The empty line that follows each chunk's
      // data is skipped by the length check.
      if ((bodyMode == 2) && (eof))
      {
        if (data.length > 0)
        {
          try
          {
            bodyRemaining = parseNumber(StringUtil.bytesToString(data).trim(), 16);
            if (bodyRemaining == 0)
            {
              // A zero-size chunk ends the data, and the lines that follow are trailer headers,
              // read in bodyMode 4 until an empty line.
              bodyMode = 4;
              break;
            }
            bodyMode = 3;
            queueData(ClientBase.EMPTY_BYTES, bodyRemaining);
          } catch (XmlException e) {
            recordError(e);
            try {
              openConnection(false);
            } catch (XmlException ex) {
            }
          }
        }
        break;
      }
      if (bodyMode == 4)
      {
        if (data.length > 0)
        {
          responseHeaders.append(data).append(ClientBase.EOL_BYTES);
          String header = StringUtil.bytesToString(data);
          String temp = HeaderParser.getHeaderName(header);
          String temp1 = HeaderParser.getHeaderValue(header);
          if (redirectLocation.length() == 0)
          {
            if ((maxHeaders == -1) || (headers.size() < maxHeaders))
              headers.addElement(new MimeHeader(temp, temp1));
            notifyHeader(temp, temp1);
          }
          break;
        }
        responseState = 3;
        break;
      }
      if (redirectLocation.length() == 0)
      {
        if (resultMode == 1)
        {
          int lengthToSend = data.length;
          // When transferLimit is above 0, the buffer stops growing once the limit is reached. For
          // example, with a limit of 65536 and 65000 bytes stored, a 1000-byte block adds only
          // 536. Inside a chunk, the copy also stops at the chunk end.
          if (transferLimit > 0L)
            lengthToSend = (int)Math.min(lengthToSend, transferLimit - bytesTransferred2);
          if (bodyMode == 3)
            lengthToSend = Math.min(lengthToSend, bodyRemaining);
          if (lengthToSend > 0)
          {
            bytesTransferred2 += (long)lengthToSend;
            responseBody.append(data, 0, lengthToSend);
          }
          // the whole chunk counts against the body, also past the transfer limit
          bodyRemaining -= data.length;
          onTransfer(1, bytesTransferred2, data);
        } else if (resultMode == 2) {
          try {
            filterBody(data, ClientBase.EMPTY_BYTES);
          } catch (XmlException e) {
            resultMode = 0;
            reportError(e);
            recordError(e);
          }
        }
      }
      // When a fixed-length body or a chunk is used up, the delimiter goes back to end-of-line.
      // Near the end, the block size shrinks to the remaining byte count, so reads do not run past
      // the boundary.
      switch (bodyMode) {
        case 1:
          if (bodyRemaining == 0) {
            responseState = 3;
            queueData(ClientBase.EOL_BYTES, 0);
            break;
          }
          if (bodyRemaining < maxLineLength)
            queueData(ClientBase.EMPTY_BYTES, bodyRemaining);
          break;
        case 3:
          if (bodyRemaining == 0)
          {
            // After a chunk's data, the parser returns to bodyMode 2 to read the line ending and
            // the next size line.
            bodyMode = 2;
            queueData(ClientBase.EOL_BYTES, 0);
            break;
          }
          if (bodyRemaining < maxLineLength)
            queueData(ClientBase.EMPTY_BYTES, bodyRemaining);
          break;
        default:
          break;
      }
      break;
    default:
      break;
    }
  }

  // writes the body data to the local file or stream, and counts it down from bodyRemaining
  private void filterBody(byte[] data, byte[] delimiter)
    throws XmlException
  {
    int length = ((bodyMode == 1) || (bodyMode == 3)) ? Math.min(data.length, bodyRemaining) : data.length;
    writeRange(data, 0, length, delimiter);
    bytesTransferred2 += (long)length;
    bodyRemaining -= length;
    onTransfer(1, bytesTransferred2, data);
  }

  /**
   * Callers pass an empty delimiter with a byte count while reading body bytes. They pass the
   * end-of-line delimiter with 0 to return to line-by-line input.
   */
  private void queueData(byte[] data, int limit)
  {
    setEndOfLine(data);
    socket.setChunkSize(limit);
  }

  public void fireStatusReset()
  {
    resetDefaults();
  }

  /**
   * Restores every request setting, credential and cookie, and the port goes back to 80. Both the
   * constructor and action 4 call it, so cookies do not survive either one.
   */
  private void resetDefaults()
  {
    port = 80;
    requestBody = ClientBase.EMPTY_BYTES;
    cnonce = "";
    digestOpaque = "";
    digestNonce = "";
    digestRealm = "";
    digestAlgorithm = "";
    digestQop = "";
    range = "";
    redirectLocation = "";
    method = "";
    super.fileName = "";
    super.localPath = "";
    statusLine = "";
    otherHeaders = "";
    pragma = "";
    referer = "";
    ifModifiedSince = "";
    from = "";
    accept = "";
    contentType = "";
    path = "";
    host = "";
    scheme = "";
    url = "";
    closeConnection = authScheme == 4;
    proxy.setUser("");
    proxy.setPassword("");
    proxy.authorization = "";
    authorization = "";
    authPassword = "";
    authUser = "";
    cookies.setSize(0);
  }

  /**
   * Returns the code of the action in progress, or 0 when idle.
   */
  public int getCookieCount()
  {
    return action;
  }

  /**
   * Clears the per-response counters and returns input to line mode. runAction calls it before
   * each run, including retries.
   */
  public void resetState()
  {
    super.resetState();
    setEndOfLine(ClientBase.EOL_BYTES);
    bodyRemaining = 0;
    bytesTransferred2 = 0L;
    bodyMode = 0;
    resultMode = 0;
  }

  /**
   * Returns true when no action is running.
   */
  public boolean isConnected()
  {
    return action == 0;
  }

  private boolean followRedirect()
    throws XmlException
  {
    String oldHost = host;
    String tempUrl = new StringBuffer(String.valueOf(String.valueOf(scheme))).append("://").append(host).append(":").append(port).append(path).toString();
    // An absolute location replaces the whole URL. A location starting with '/' replaces the path.
    // Any other location is resolved against the current directory, so path "/a/b.html" with
    // location "c.html" gives "/a/c.html".
    if (redirectLocation.indexOf("://") != -1)
      setUrl(redirectLocation);
    else
      setPath(redirectLocation.startsWith("/") ? redirectLocation : new StringBuffer(String.valueOf(String.valueOf(path.substring(0, path.lastIndexOf("/") + 1)))).append(String.valueOf(String.valueOf(redirectLocation))).toString());
    boolean changed = !tempUrl.equals(new StringBuffer(String.valueOf(String.valueOf(scheme))).append("://").append(host).append(":").append(port).append(path).toString());
    // A new host drops the current connection. The same URL records an error and drops the
    // connection, which stops a redirect loop.
    if (changed)
    {
      if (!oldHost.equals(host))
        openConnection(false);
    } else
    {
      reportError(new XmlException(PROTOCOL_ERROR, "HTTP protocol error."));
      openConnection(false);
    }
    return changed;
  }

  /**
   * Asks the listener whether to follow, using a one-element array it may change. It returns true
   * only when lastError is null at the end, and runAction takes that as the signal to repeat the
   * action.
   */
  private boolean handleRedirect()
    throws XmlException
  {
    if (redirectLocation.length() != 0)
    {
      boolean[] x = { true };
      notifyRedirect(redirectLocation, x);
      if (x[0])
      {
        reportError(null);
        if (!followRedirect())
          reportError(new XmlException(202, "Redirection header is pointing to the same URL. Aborting redirection."));
      }
    }
    return lastError == null;
  }

  /**
   * Decides whether a received challenge warrants one more run. A server challenge takes priority
   * over a proxy challenge. The result, like handleRedirect, depends on lastError being null at
   * the end.
   */
  private boolean handleAuthRetry()
    throws XmlException
  {
    if (((wwwAuthenticate.length() != 0) || (proxyAuthenticate.length() != 0)) && (!proxyClosed))
    {
      boolean proxyChallenge = wwwAuthenticate.length() == 0;
      String challenge = proxyChallenge ? proxyAuthenticate.toLowerCase() : wwwAuthenticate.toLowerCase();
      switch (proxyChallenge ? proxy.authScheme : authScheme)
      {
      // Digest is retried only on the first attempt. A second 401 after credentials were sent
      // stays an error.
      case 1:
        if ((challenge.startsWith("digest")) && (authAttempts == 0))
          reportError(null);
        break;
      // NTLM and Negotiate are retried while no header has been built yet, or while the server
      // keeps sending a token for the next handshake step.
      case 4:
        if ((challenge.startsWith("ntlm")) || (challenge.startsWith("negotiate")))
        {
          if (proxyChallenge)
          {
            if ((proxy.authorization.length() == 0) || (ntlmToken.length() != 0))
              reportError(null);
          }
          else if ((authorization.length() == 0) || (ntlmToken.length() != 0))
            reportError(null);
        }
        break;
      }
    }
    return lastError == null;
  }

  /**
   * Resets authAttempts after the run and all its nested retries, whether they succeed or throw.
   */
  public void execute(int action)
    throws XmlException
  {
    try
    {
      runAction(action);
    } finally
    {
      authAttempts = 0;
    }
  }

  /**
   * Performs one request and may call itself again for a retry. Action 0 interrupts a running
   * action instead of starting one.
   */
  private void runAction(int action)
    throws XmlException
  {
    if (action == 0)
    {
      signalInterrupt();
      return;
    }
    if (this.action != 0)
      throw new XmlException(143, "Busy performing other action.");
    resetState();
    this.action = action;
    statusLine = "";
    redirectLocation = "";
    responseState = 0;
    responseHeaders.reset();
    responseBody.reset();
    // Records whether a connection was already open before this run. That decides the silent retry
    // below.
    boolean connected = isConnected2();
    try
    {
      prepareServerAuth();
      prepareProxyAuth();
      // A challenge remembered from the previous run must have produced credentials. Otherwise the
      // request is not sent.
      if ((wwwAuthenticate.length() > 0) && (authorization.length() == 0))
        throw new XmlException(AUTH_REQUIRED_ERROR, "Server requires authentication but valid authorization credentials could not be found.");
      if ((proxyAuthenticate.length() > 0) && (proxy.authorization.length() == 0))
        throw new XmlException(AUTH_REQUIRED_ERROR, "Server requires proxy authentication but valid proxy authorization credentials could not be found.");
      switch (action)
      {
      case 1:
        sendRequest(method.length() > 0 ? method : "GET");
        break;
      case 2:
        sendRequestWithBody(method.length() > 0 ? method : "POST");
        break;
      case 3:
        sendRequest(method.length() > 0 ? method : "HEAD");
        break;
      case 4:
        fireStatusReset();
        break;
      case 5:
        sendRequestWithBody(method.length() > 0 ? method : "PUT");
        break;
      case 6:
        sendRequest(method.length() > 0 ? method : "DELETE");
      }
    } catch (XmlException e)
    {
      reportError(e);
    } finally
    {
      closeStreams();
    }
    // Retries run as nested calls inside this try. The challenge and redirect fields are therefore
    // still set while the retry builds its credentials, and the finally block clears them only
    // afterwards.
    try
    {
      this.action = 0;
      // If a reused connection produced no status line at all, the action runs again, which opens
      // a new connection.
      if ((statusLine.length() == 0) && (connected) && (super.result == null))
        runAction(action);
      if (lastError != null)
        switch (((XmlException) lastError).code)
        {
        // Redirects and authentication challenges arrive as PROTOCOL_ERROR, from the status check
        // in sendSocks5Greeting. A redirect retry restarts the attempt count, and an
        // authentication retry adds to it.
        case 32000:
        case PROTOCOL_ERROR:
          if (handleRedirect())
          {
            authAttempts = 0;
            runAction(action);
          }
          else if (handleAuthRetry())
          {
            authAttempts += 1;
            runAction(action);
          }
          break;
        case 201:
          openConnection(false);
        }
    }
    finally
    {
      popThread();
      redirectLocation = "";
      wwwAuthenticate = "";
      proxyAuthenticate = "";
      // Only the buffered responseBody is decoded. Bytes written to a file or stream through
      // filterBody are kept as received.
      if (decoder != null)
      {
        responseBody.replace(decoder.decode(responseBody.toByteArray()));
        decoder = null;
      }
    }
    finishRequest();
  }

  /**
   * Records whether the URL as given had a scheme, port and path, then parses it. For example,
   * "srv:8080/x" has no scheme, a port (the ':' comes before the first '/') and a path.
   */
  public void setUrl(String url)
  {
    this.url = StringUtil.normalize(url);
    String tempUrl = this.url.toLowerCase().trim();
    int i = tempUrl.indexOf("://");
    hasScheme = (i != -1);
    int after1 = i == -1 ? 0 : i + 3;
    int j = tempUrl.indexOf(":", after1);
    int k = tempUrl.indexOf("/", after1);
    hasPort = ((j != -1) && ((k == -1) || (j < k)));
    hasPath = (k != -1);
    parseUrl();
  }

  /**
   * Uses java.net.URL when it accepts the text. Text it rejects, such as text with no scheme,
   * falls back to the ParsedUrl string parser.
   */
  private void parseUrl()
  {
    ParsedUrl pu = null;
    try
    {
      pu = new ParsedUrl(new URL(url));
    }
    catch (Exception e)
    {
    }
    if (pu == null)
      pu = new ParsedUrl(url);
    applyUrlParts(pu);
  }

  /**
   * Forces a leading '/' on the path before rebuilding the URL from its parts.
   */
  private void rebuildUrl()
  {
    ParsedUrl pu = null;
    if (!path.startsWith("/"))
      path = new StringBuffer("/").append(String.valueOf(String.valueOf(path))).toString();
    try
    {
      pu = new ParsedUrl(new URL(scheme, host, port, path));
    } catch (Exception e) {
    }
    if (pu == null)
      pu = new ParsedUrl(scheme, host, port, path);
    applyUrlParts(pu);
  }

  /**
   * Copies the parsed parts into the fields and rebuilds url. This method is the one place where
   * host, scheme and port change.
   */
  private void applyUrlParts(ParsedUrl pu)
  {
    // During a redirect to another host, stored credentials and digest state are cleared, so they
    // are not sent to the new host.
    if ((!host.equals(pu.host)) && (redirectLocation.length() > 0))
      resetAuth();
    // An open connection to a different host, scheme or port is dropped, so the next request
    // reconnects.
    if ((isConnected2()) && ((!host.equals(pu.host)) || (!scheme.equals(pu.protocol)) || (port != pu.port)))
      try {
        openConnection(false);
      } catch (XmlException e) {
      }

    scheme = pu.protocol;
    host = pu.host;
    try
    {
      if (eventsEnabled)
        setProxyType(scheme.equals("https") ? 1 : 3);
      // A port of -1 means none was given, so the default for the scheme is used. port is then
      // read back from remotePort, which keeps the two fields in step.
      setRemotePort(pu.port != -1 ? pu.port : firewallType == 3 ? 80 : 443);
    } catch (XmlException e) {
    }
    port = remotePort;
    path = pu.path;
    if (path.length() == 0)
      path = "/";
    StringBuffer sb = new StringBuffer();
    if (hasScheme)
      sb.append(scheme).append("://");
    sb.append(host);
    if (hasPort)
      sb.append(':').append(port);
    if (hasPath)
      sb.append(path);
    url = sb.toString();
    // Challenges belong to the old target, so they are cleared. A URL change therefore never
    // reuses them.
    wwwAuthenticate = "";
    proxyAuthenticate = "";
  }

  public void setScheme(String scheme)
  {
    this.scheme = StringUtil.normalize(scheme);
    hasScheme = (this.scheme.length() > 0);
    rebuildUrl();
  }

  public void setHost(String host)
  {
    this.host = (host == null ? "" : host);
    rebuildUrl();
  }

  public void setPort(int port)
  {
    this.port = port;
    hasPort = true;
    rebuildUrl();
  }

  public void setPath(String path)
  {
    this.path = StringUtil.normalize(path);
    hasPath = (this.path.length() > 0);
    rebuildUrl();
  }

  /**
   * Stores a copy of the given bytes as the request body.
   */
  public void handleSocks5Address(byte[] address)
  {
    requestBody = StringUtil.copyOf(address);
  }
  public void setRequestBodyRange(byte[] requestBody, int start, int length)
  {
    this.requestBody = StringUtil.copyRange(requestBody, start, length);
  }

  /**
   * Returns the Content-Type that buildRequest sends with a non-empty body. encodeAddress sets it,
   * and null becomes "".
   */
  public String sendSocks4aConnect()
  {
    return contentType;
  }

  public void encodeAddress(String contentType)
  {
    this.contentType = (contentType == null ? "" : contentType);
  }

  /**
   * Builds the server Authorization value from the current credentials and challenge state, and
   * returns it.
   */
  public String continueConnect()
  {
    prepareServerAuth();
    return authorization;
  }

  /**
   * Clears digest state and the server Authorization value. A pinned cnonce is kept.
   */
  private void resetAuth()
  {
    digestAlgorithm = "";
    digestOpaque = "";
    digestNonce = "";
    digestQop = "";
    digestRealm = "";
    if (!cnonce.startsWith("*"))
      cnonce = "";
    authorization = "";
  }

  /**
   * Builds the Proxy-Authorization value in the same way as prepareServerAuth builds the server
   * header, using proxy credentials and proxyAuthenticate.
   */
  private void prepareProxyAuth()
  {
    switch (proxy.authScheme)
    {
    case 0:
      proxy.authorization = "";
      if ((proxy.user.length() != 0) || (proxy.password.length() != 0))
        proxy.authorization = new StringBuffer("Basic ").append(String.valueOf(String.valueOf(StringUtil.encodeText(1, new StringBuffer(String.valueOf(String.valueOf(proxy.user))).append(":").append(proxy.password).toString())))).toString();
      break;
    case 1:
      proxy.authorization = "";
      // Digest needs a nonce, so no proxy header is built before a challenge has been parsed.
      if (((proxy.user.length() != 0) || (proxy.password.length() != 0)) && (digestNonce.length() > 0))
        proxy.authorization = buildDigestHeader(proxy.user, proxy.password, proxyAuthenticate);
      break;
    case 4:
      proxy.authorization = "";
      if (proxyAuthenticate.length() != 0)
        proxy.authorization = new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(ntlmScheme))).append(" ").toString()))).append(buildNtlmHeader(ntlmScheme, proxy.user, proxy.password, host, ntlmToken)).toString();
      break;
    }
  }
  
  /**
   * Rebuilds the Authorization value for the current scheme: 0 basic from user and password, 1
   * digest once a nonce is known, 4 NTLM or Negotiate once challenged. Any other scheme, such as 2
   * from setAuthorizationHeader, leaves a header set by hand untouched.
   */
  private void prepareServerAuth()
  {
    switch (authScheme)
    {
    case 0:
      authorization = "";
      if ((authUser.length() != 0) || (authPassword.length() != 0))
        authorization = new StringBuffer("Basic ").append(String.valueOf(String.valueOf(StringUtil.encodeText(1, new StringBuffer(String.valueOf(String.valueOf(authUser))).append(":").append(authPassword).toString())))).toString();
      break;
    case 1:
      authorization = "";
      if (((authUser.length() != 0) || (authPassword.length() != 0)) && (digestNonce.length() > 0))
        authorization = buildDigestHeader(authUser, authPassword, wwwAuthenticate);
      break;
    case 4:
      authorization = "";
      if (wwwAuthenticate.length() != 0)
        authorization = new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(ntlmScheme))).append(" ").toString()))).append(buildNtlmHeader(ntlmScheme, authUser, authPassword, host, ntlmToken)).toString();
      break;
    }
  }

  /**
   * Builds a digest Authorization value from the parsed challenge. An empty challenge gives "", so
   * no header is sent.
   */
  private String buildDigestHeader(String user, String password, String challenge)
  {
    if (challenge.length() == 0)
      return "";
    StringBuffer buf = new StringBuffer(new StringBuffer(String.valueOf(String.valueOf("Digest username=\""))).append(user).append("\"").toString());
    buf.append(new StringBuffer(", realm=\"").append(digestRealm).append("\"").toString());
    if (digestQop.length() > 0)
      buf.append(new StringBuffer(", qop=\"").append(digestQop).append("\"").toString());
    buf.append(new StringBuffer(", algorithm=\"").append(digestAlgorithm).append("\"").toString());
    buf.append(new StringBuffer(", uri=\"").append(path).append("\"").toString());
    buf.append(new StringBuffer(", nonce=\"").append(digestNonce).append("\"").toString());
    // The count is pre-incremented here. computeDigestResponse reads nonceCount afterwards, so the
    // nc sent and the nc hashed are the same value.
    buf.append(", nc=".concat(String.valueOf(String.valueOf(StringUtil.bytesToString(StringUtil.hash(8, StringUtil.toHexBytes(++nonceCount, 4)))))));
    String micCnonce = cnonce;
    if (micCnonce.startsWith("*"))
      micCnonce = micCnonce.substring(1);
    buf.append(new StringBuffer(", cnonce=\"").append(micCnonce).append("\"").toString());
    buf.append(new StringBuffer(", response=\"").append(computeDigestResponse(user, password, micCnonce)).append("\"").toString());
    if (digestOpaque.length() > 0)
      buf.append(new StringBuffer(", opaque=\"").append(digestOpaque).append("\"").toString());
    return buf.toString();
  }

  /**
   * Computes the digest response as H(HA1:nonce[:nc:cnonce:qop]:HA2). HA1 hashes
   * user:realm:password; for MD5-sess, that hash is hashed again with nonce and cnonce. HA2 hashes
   * verb:path, plus the body hash for auth-int.
   */
  private String computeDigestResponse(String user, String password, String cnonce)
  {
    int hash = -1;
    String part1 = "";
    if (digestAlgorithm.startsWith("MD5"))
    {
      hash = 6;
      part1 = new StringBuffer(String.valueOf(String.valueOf(user))).append(":").append(digestRealm).append(":").append(password).toString();
      if (digestAlgorithm.equals("MD5-sess"))
        part1 = new StringBuffer(String.valueOf(String.valueOf(hashDigest(hash, part1)))).append(":").append(digestNonce).append(":").append(cnonce).toString();
    }
    String part2 = new StringBuffer(String.valueOf(String.valueOf(requestVerb))).append(":").append(path).toString();
    if (digestQop.equalsIgnoreCase("auth-int"))
      part2 = String.valueOf(String.valueOf(part2)).concat(String.valueOf(String.valueOf(":".concat(String.valueOf(String.valueOf(hashDigest(hash, StringUtil.bytesToString(requestBody))))))));
    String part3 = new StringBuffer(String.valueOf(String.valueOf(digestNonce))).append(":").toString();
    if (digestQop.length() > 0)
    {
      String atemp = StringUtil.bytesToString(StringUtil.hash(8, StringUtil.toHexBytes(nonceCount, 4)));
      part3 = String.valueOf(String.valueOf(part3)).concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(atemp))).append(":").append(cnonce).append(":").append(digestQop).append(":").toString())))));
    }
    part3 = String.valueOf(String.valueOf(part3)).concat(String.valueOf(String.valueOf(hashDigest(hash, part2))));
    return hashCredentials(hash, hashDigest(hash, part1), part3);
  }

  /**
   * Hashes the UTF-form bytes of the text with the given provider, then renders the result through
   * StringUtil.hash with id 8. The code uses provider 6 for algorithms starting with MD5.
   */
  private static String hashDigest(int provider, String part)
  {
    return StringUtil.bytesToString(StringUtil.hash(8, StringUtil.hash(provider, StringUtil.toBytes(part))));
  }

  /**
   * Hashes part1:part2, giving the final response value from HA1 and the rest of the digest
   * string.
   */
  private static String hashCredentials(int provider, String part1, String part2)
  {
    return hashDigest(provider, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(part1))).append(":").append(part2).toString())));
  }

  public void setUsername(String username)
  {
    authUser = StringUtil.normalize(username);
  }

  public void setPassword(String password)
  {
    authPassword = StringUtil.normalize(password);
  }

  /**
   * Installs a ready-made header and switches authScheme to 2. prepareServerAuth leaves scheme 2
   * alone, so the header is sent unchanged.
   */
  public void setAuthorizationHeader(String authorizationHeader)
  {
    authorization = StringUtil.normalize(authorizationHeader);
    authScheme = 2;
  }

  public int getAuthScheme()
  {
    return authScheme;
  }

  /**
   * Changing the scheme discards the stored user, password and header. closeConnection is
   * recomputed either way, so scheme 4 keeps connections open.
   */
  public void setAuthScheme(int newAuthScheme)
    throws XmlException
  {
    if (authScheme != newAuthScheme)
    {
      authScheme = newAuthScheme;
      authorization = "";
      authPassword = "";
      authUser = "";
    }
    closeConnection = authScheme == 4;
  }

  public void setAccept(String accept)
  {
    this.accept = (accept == null ? "" : accept);
  }

  public void setFrom(String from)
  {
    this.from = (from == null ? "" : from);
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = (userAgent == null ? "" : userAgent);
  }

  public void setIfModifiedSince(String ifModifiedSince)
  {
    this.ifModifiedSince = (ifModifiedSince == null ? "" : ifModifiedSince);
  }

  public void setReferer(String referer)
  {
    this.referer = (referer == null ? "" : referer);
  }

  public void setPragma(String pragma)
  {
    this.pragma = (pragma == null ? "" : pragma);
  }

  /**
   * Returns the extra header block that buildRequest appends as written.
   */
  public String sendSocks5Auth()
  {
    return otherHeaders;
  }

  public void setOtherHeaders(String otherHeaders)
  {
    // The value is passed through ensureTerminator before it is appended after the generated
    // headers.
    this.otherHeaders = FileTransferClient.ensureTerminator(otherHeaders);
  }

  public void setHttpVersion(String httpVersion)
  {
    this.httpVersion = (httpVersion == null ? "" : httpVersion);
  }

  public void setTransferLimit(long transferLimit)
  {
    this.transferLimit = (transferLimit >= 0L ? transferLimit : 0L);
  }

  public int getCookieCountValue()
  {
    return cookies.size();
  }

  public Attribute getCookie(int index)
    throws XmlException
  {
    ensureCookie(index);
    return (Attribute)cookies.elementAt(index);
  }

  /**
   * An index outside the list throws BAD_COOKIE_INDEX_ERROR. A null slot, such as one left by
   * Vector.setSize, is filled with a new empty Attribute.
   */
  public void ensureCookie(int index)
    throws XmlException
  {
    if ((index < 0) || (index >= cookies.size()))
      throw new XmlException(BAD_COOKIE_INDEX_ERROR, "Invalid cookie index.");
    if (cookies.elementAt(index) == null)
      cookies.setElementAt(new Attribute(), index);
  }

  public void addCookie(Attribute newCookie)
  {
    cookies.add(newCookie);
  }

  public void removeCookie(int index)
  {
    cookies.removeElementAt(index);
  }

  public int getHeaderCount()
  {
    return headers.size();
  }

  public void setMethod(String method)
  {
    this.method = StringUtil.normalize(method);
  }

  public byte[] getResponseBody()
  {
    return this.responseBody.toByteArray();
  }

  public String getResponseHeaders()
  {
    return responseHeaders.toString();
  }

  /**
   * Reads or writes one named setting. A valueless pair returns the current value, and a pair with
   * a value applies it and returns "". Names not listed here go to the base class.
   */
  public String getSetting(NameValuePair nvp)
    throws XmlException
  {
    if (nvp.nameMatches("HttpVersion"))
    {
      if (nvp.valueless)
        return httpVersion;
      setHttpVersion(nvp.value);
    }
    else if (nvp.nameMatches("UserAgent"))
    {
      if (nvp.valueless)
        return userAgent;
      setUserAgent(nvp.value);
    }
    else if (nvp.nameMatches("Authorization"))
    {
      // Reading Authorization rebuilds the header from the current credentials first.
      if (nvp.valueless)
        return continueConnect();
      setAuthorizationHeader(nvp.value);
    }
    else if (nvp.nameMatches("TransferredDataLimit"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(transferLimit)).toString();
      transferLimit = nvp.asLong();
    }
    else if (nvp.nameMatches("KeepAlive"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(isExclusiveAddress())).toString();
      setKeepAlive(nvp.asBoolean());
    }
    else if (nvp.nameMatches("ProxyAuthorization"))
    {
      if (nvp.valueless)
        return proxy.authorization;
      proxy.setAuthorization(nvp.value);
    }
    else if (nvp.nameMatches("ProxyPassword"))
    {
      if (nvp.valueless)
        return proxy.password;
      proxy.setPassword(nvp.value);
    }
    else if (nvp.nameMatches("ProxyUser"))
    {
      if (nvp.valueless)
        return proxy.user;
      proxy.setUser(nvp.value);
    }
    else if (nvp.nameMatches("ProxyServer"))
    {
      if (nvp.valueless)
        return proxy.server;
      proxy.setServer(nvp.value);
    }
    else if (nvp.nameMatches("ProxyPort"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(proxy.port)).toString();
      proxy.port = nvp.asInt();
    }
    else if (nvp.nameMatches("IfModifiedSince"))
    {
      if (nvp.valueless)
        return ifModifiedSince;
      setIfModifiedSince(nvp.value);
    }
    else if (nvp.nameMatches("LocalFile"))
    {
      if (nvp.valueless)
        return getFileName();
      setFileName(nvp.value);
    }
    else if (nvp.nameMatches("MaxHTTPCookies"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(maxCookies)).toString();
      maxCookies = nvp.asInt();
    }
    else if (nvp.nameMatches("MaxHeaders"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(maxHeaders)).toString();
      maxHeaders = nvp.asInt();
    }
    else if (nvp.nameMatches("AcceptEncoding"))
    {
      if (nvp.valueless)
        return new StringBuffer("").append(String.valueOf(acceptEncoding)).toString();
      acceptEncoding = nvp.value;
    }
    else
    {
      return super.getSetting(nvp);
    }
    return "";
  }

  public void notifyConnected(int statusCode, String description)
  {
    if (listener != null)
      listener.fireConnected(statusCode, description);
  }

  public void notifyConnectionStatus(String connectionEvent, int statusCode, String description, String parameters)
  {
    if (listener != null)
      listener.fireConnectionStatus(connectionEvent, statusCode, description);
  }

  /**
   * Marking the response done lets the read loop in sendSocks4Connect end when the connection
   * drops.
   */
  public void notifyDisconnected(int statusCode, String description)
  {
    responseState = 3;
    if (listener != null)
      listener.fireDisconnected(statusCode, description);
  }

  public void notifyStartTransfer(int direction)
  {
    if (listener != null)
      listener.fireStartTransfer(direction);
  }

  /**
   * Progress comes from the segment for the given direction: 0 is the request body and 1 the
   * response body.
   */
  public void onTransfer(int direction, long bytesTransferred, byte[] text)
  {
    if (listener != null)
      listener.fireTransfer(direction, bytesTransferred, segments[direction].progress(bytesTransferred), text);
  }

  public void notifyEndTransfer(int direction)
  {
    if (listener != null)
      listener.fireEndTransfer(direction);
  }

  public void fireError(int errorCode, String description)
  {
    if (listener != null)
      listener.fireError(errorCode, description);
  }

  /**
   * Header events are suppressed once an error is recorded for the response.
   */
  public void notifyHeader(String field, String value)
  {
    if ((listener != null) && (lastError == null))
      listener.fireHeader(field, value);
  }

  public void notifyStatus(String httpVersion, int statusCode, String statusText)
  {
    if (listener != null)
      listener.fireStatus(httpVersion, statusCode, statusText);
  }

  /**
   * Every Set-Cookie is appended, so a repeated name is stored twice and both are sent later. The
   * listener event fires even when the maxCookies cap drops the cookie, but not once an error is
   * recorded.
   */
  public void handleSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
  {
    if ((maxCookies == -1) || (cookies.size() < maxCookies))
    {
      Attribute newCookie = new Attribute(name, value, expires, domain, path, secure);
      cookies.addElement(newCookie);
    }
    if ((listener != null) && (lastError == null))
      listener.fireSetCookie(name, value, expires, domain, path, secure);
  }

  public void notifyRedirect(String location, boolean[] cancel)
  {
    if (listener != null)
      listener.fireRedirect(location, cancel);
  }
}
