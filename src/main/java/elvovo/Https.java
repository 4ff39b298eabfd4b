package elvovo;

import TalvoLio.DataCallbackListener;
import TalvoLio.HttpClient;
import TalvoLio.HttpEventListener;
import TalvoLio.WrappedException;
import TalvoLio.XmlException;

import java.util.TooManyListenersException;

/**
 * HTTP/HTTPS component over an HttpClient with SSL on; the firewall and proxy settings are flat
 * properties, and the server certificate is shown to the listener, whose accept decides the
 * handshake. XmlException from the engine is rethrown as ElvoVoException.
 */
public class Https implements HttpEventListener, DataCallbackListener {

  /**
   * Created once in the constructor; every property below reads or writes through it.
   */
  private HttpClient connection = null;

  /**
   * Passing this object as the engine's listener and peer turns SSL on (it is a
   * DataCallbackListener).
   */
  public Https() {
    connection = new HttpClient(this, this);
    connection.setTimeoutMode(60);
  }

  public int getAuthScheme() {
    return connection.getAuthScheme();
  }

  /**
   * 0 Basic, 1 Digest.
   */
  public void setAuthScheme(int authScheme) throws ElvoVoException {
    try {
      connection.setAuthScheme(authScheme);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  /**
   * Composed from the URL parts; a path without a leading "/" gets one.
   */
  public String getURL() {
    return connection.url;
  }

  public void setURLScheme(String urlScheme) throws ElvoVoException {
    connection.setScheme(urlScheme);
  }

  public void setURLServer(String urlServer) throws ElvoVoException {
    connection.setHost(urlServer);
  }

  public void setURLPath(String urlPath) throws ElvoVoException {
    connection.setPath(urlPath);
  }

  public void setURLPort(int port) throws ElvoVoException {
    connection.setPort(port);
  }

  public void setUser(String user) throws ElvoVoException {
    connection.setUsername(user);
  }

  public void setPassword(String password) throws ElvoVoException {
    connection.setPassword(password);
  }

  public void setLocalHost(String localHost) throws ElvoVoException {
    try {
      connection.setLocalHost(localHost);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public int getFirewallType() {
    return connection.firewall.type;
  }

  public void setFirewallType(int type) throws ElvoVoException {
    connection.firewall.setType(type);
  }

  public String getFirewallHost() {
    return connection.firewall.host;
  }

  public void setFirewallHost(String host) throws ElvoVoException {
    connection.firewall.setHost(host);
  }

  public int getFirewallPort() {
    return connection.firewall.port;
  }

  public void setFirewallPort(int port) throws ElvoVoException {
    connection.firewall.setPort(port);
  }

  public String getFirewallUser() {
    return connection.firewall.userName;
  }

  public void setFirewallUser(String user) throws ElvoVoException {
    connection.firewall.setUser(user);
  }

  public void setFirewallPassword(String password) throws ElvoVoException {
    connection.firewall.setPassword(password);
  }

  /**
   * The proxy type: 0 automatic, 1 always SSL, 2 never SSL, 3 tunnel (CONNECT).
   */
  public int getProxySSL() {
    return connection.proxy.type;
  }

  public void setProxySSL(int type) throws ElvoVoException {
    connection.proxy.type = type;
  }

  public String getProxyServer() {
    return connection.proxy.server;
  }

  public void setProxyServer(String server) throws ElvoVoException {
    connection.proxy.setServer(server);
  }

  public int getProxyPort() {
    return connection.proxy.port;
  }

  public void setProxyPort(int port) throws ElvoVoException {
    connection.proxy.port = port;
  }

  public String getProxyUser() {
    return connection.proxy.user;
  }

  public void setProxyUser(String user) throws ElvoVoException {
    connection.proxy.setUser(user);
  }

  public void setProxyPassword(String password) throws ElvoVoException {
    connection.proxy.setPassword(password);
  }

  public String getProxyAuthorization() {
    return connection.proxy.authorization;
  }

  public void setProxyAuthorization(String authorization) throws ElvoVoException {
    connection.proxy.setAuthorization(authorization);
  }

  /**
   * The file whose contents put sends.
   */
  public void setAttachedFile(String attachedFile) throws ElvoVoException {
    connection.setLocalPath(attachedFile);
  }

  /**
   * The file a get writes to; null or "" keeps the body in memory (getTransferredData).
   */
  public void setLocalFile(String localFile) throws ElvoVoException {
    connection.setFileName(localFile);
  }

  public byte[] getTransferredData() {
    return connection.getResponseBody();
  }

  /**
   * false closes the connection.
   */
  public void setConnected(boolean connected) throws ElvoVoException {
    try {
      connection.openConnection(connected);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public void get(String url) throws ElvoVoException {
    try {
      connection.doGet(url);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  /**
   * An answer other than 2xx (such as 401 or 404) throws, so a return means the server took the
   * file.
   */
  public void put(String url) throws ElvoVoException {
    try {
      connection.doPut(url);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }


  /**
   * Each fire method does nothing when no listener is registered.
   */
  public void fireConnected(int statusCode, String description) {
    if (eventListener != null) {
      // A new event is built on each call, so a listener may keep it after returning.
      HttpsConnectedEvent ev = new HttpsConnectedEvent(this);
      ev.statusCode = statusCode;
      ev.description = description;
      try {
        eventListener.connected(ev);
      } catch (Throwable thr) {
        // Anything the listener throws is wrapped and propagated back into the connection.
        throw new WrappedException(thr);
      }
    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      HttpsConnectionStatusEvent ev = new HttpsConnectionStatusEvent(this);
      ev.connectionEvent = connectionEvent;
      ev.statusCode = statusCode;
      ev.description = description;
      try {
        eventListener.connectionStatus(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      HttpsDisconnectedEvent ev = new HttpsDisconnectedEvent(this);
      ev.statusCode = statusCode;
      ev.description = description;
      try {
        eventListener.disconnected(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      HttpsEndTransferEvent ev = new HttpsEndTransferEvent(this);
      ev.direction = direction;
      try {
        eventListener.endTransfer(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      HttpsErrorEvent ev = new HttpsErrorEvent(this);
      ev.errorCode = errorCode;
      ev.description = description;
      try {
        eventListener.error(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireHeader(String field, String value) {
    if (eventListener != null) {
      HttpsHeaderEvent ev = new HttpsHeaderEvent(this);
      ev.field = field;
      ev.value = value;
      try {
        eventListener.header(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  /**
   * accept is a one-element in/out array; the listener's choice is written back to accept[0].
   */
  public void fireRedirect(String location, boolean[] accept) {
    // With no listener registered, accept[0] is left as the engine passed it.
    if (eventListener != null) {
      HttpsRedirectEvent ev = new HttpsRedirectEvent(this);
      ev.location = location;
      // Because ev.accept starts from accept[0], a listener that never sets accept passes the
      // engine's value back.
      ev.accept = accept[0];
      try {
        eventListener.redirect(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
      // Reached only when the listener returns normally; a throw leaves accept[0] as it came in.
      accept[0] = ev.accept;
    }
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (eventListener != null) {
      HttpsSetCookieEvent ev = new HttpsSetCookieEvent(this);
      ev.name = name;
      ev.value = value;
      ev.expires = expires;
      ev.domain = domain;
      ev.path = path;
      ev.secure = secure;
      try {
        eventListener.setCookie(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      HttpsStartTransferEvent ev = new HttpsStartTransferEvent(this);
      ev.direction = direction;
      try {
        eventListener.startTransfer(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireStatus(String httpVersion, int statusCode, String description) {
    if (eventListener != null) {
      HttpsStatusEvent ev = new HttpsStatusEvent(this);
      ev.HTTPVersion = httpVersion;
      ev.statusCode = statusCode;
      ev.description = description;
      try {
        eventListener.status(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    if (eventListener != null) {
      HttpsTransferEvent ev = new HttpsTransferEvent(this);
      ev.direction = direction;
      ev.bytesTransferred = bytesTransferred;
      ev.percentDone = percentDone;
      // The listener gets the caller's array itself, not a copy, so changes it makes are visible
      // to the caller.
      ev.text = text;
      try {
        eventListener.transfer(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  /**
   * SSL status from the engine, passed on as SSLStatus.
   */
  public void onStatus(String message) {
    if (eventListener != null) {
      HttpsSSLStatusEvent ev = new HttpsSSLStatusEvent(this);
      ev.message = message;
      try {
        eventListener.SSLStatus(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  /**
   * The server certificate from the engine, passed on as SSLServerAuthentication; accept comes in
   * as the library's own verdict and the listener's choice is written back to accept[0].
   */
  public void onData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    // With no listener registered, accept[0] keeps the library's own verdict. When a listener is
    // set, accept must hold at least one element.
    if (eventListener != null) {
      HttpsSSLServerAuthenticationEvent ev = new HttpsSSLServerAuthenticationEvent(this);
      ev.certEncoded = certEncoded;
      ev.certSubject = certSubject;
      ev.certIssuer = certIssuer;
      ev.status = status;
      // A listener that never sets accept hands the library's verdict straight back.
      ev.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
      // Not reached if the listener throws, so accept[0] then keeps the library's verdict.
      accept[0] = ev.accept;
    }
  }

  /**
   * Holds at most one listener.
   */
  private transient HttpsEventListener eventListener = null;

  /**
   * Replaces any existing listener; TooManyListenersException is declared but never thrown here.
   */
  public synchronized void addHttpsEventListener(HttpsEventListener listener) throws TooManyListenersException {
    eventListener = listener;
  }

  public synchronized void removeHttpsEventListener(HttpsEventListener listener) {
    // The argument is not compared; any call leaves no listener registered.
    eventListener = null;
  }

}
