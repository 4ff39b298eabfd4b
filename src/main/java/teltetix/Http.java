/*
 * Exposes one HttpClient, held in connection, as a bean-style HTTP component. All request settings
 * and response data live in that client; Http itself keeps only the event listener and the license
 * state. Action methods such as get, post, put, head, delete and config run a license check on
 * their first call per instance and then delegate to the client. Http implements
 * TalvoLio.HttpEventListener and hands itself to the HttpClient. Each fire method copies its
 * arguments into a new event object and passes it to the single registered HttpEventListener, if
 * one is set.
 */
package teltetix;

import TalvoLio.WrappedException;
import TalvoLio.Field;
import TalvoLio.XmlException;
import TalvoLio.HttpClient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Thin facade over an HttpClient; every getter and setter forwards to it, and XmlException
 * from it is rethrown as TelteTixException.
 */
public class Http implements TalvoLio.HttpEventListener, Serializable {

  private transient String unusedString = null;
  /* Authentication schemes: */
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;

  /* Redirect-following modes: */
  public static final int frNever = 0;
  public static final int frAlways = 1;
  public static final int frSameScheme = 2;

  /**
   * Created once in the constructor and never reassigned in this class, so every property and
   * action below reads or changes the state of this one client.
   */
  private HttpClient connection = null;

  public String getAbout() {
    return "IP*Works! V8 Java Edition ...";
  }

  /**
   * The argument is ignored; getAbout keeps returning its fixed text.
   */
  public void setAbout(String about) {
  }

  public Http() {
    try {
      // Http passes itself as both constructor arguments, so the client gets this object for both
      // roles.
      connection = new HttpClient(this, this);
      // The flag stays true while the defaults below are applied and is cleared after the try
      // block. It ends up false even when a setter throws.
      connection.initializing = true;

      connection.setGuiAvailable(java.beans.Beans.isGuiAvailable());
      connection.setAccept("");
      connection.useCompression = false;
      // 0 is the value of authBasic.
      connection.setAuthScheme(0 /*Basic*/);
      // Assigned directly to the field rather than through a setter; 0 is the value of frNever.
      connection.followRedirects = 0;
      connection.setFileName("");
      connection.setPassword("");
      connection.setRange("");
      // getTimeout later reads this back from timeoutMode, so the default timeout reads as 60.
      connection.setTimeoutMode(60);
      // 0x00010000 is 65536; getTransferredDataLimit returns this value until it is changed.
      connection.setTransferLimit(0x00010000L);
      connection.setUrl("");
      // The empty catch means an XmlException from any of these setters is dropped, and the
      // defaults after the failing call are not applied.
      connection.setUsername("");
    } catch(XmlException ex) {
    }
    connection.initializing = false;
  }

  public HTTPCookieList getCookies() {
    // Each call builds a new HTTPCookieList over the same connection.cookies, so two calls return
    // different wrapper objects; the false flag differs from the true passed in getParsedHeaders.
    return new HTTPCookieList(connection.cookies, false);
  }

  public Firewall getFirewall() {
    {
      // A new Firewall wrapper is built around connection.firewall on every call.
      return new Firewall(connection.firewall);
    }
  }

  public void setFirewall(Firewall firewall) throws TelteTixException {
    {
      try {
        // A null argument passes null to the connection; otherwise the Firewall's delegate is
        // passed.
        connection.setFirewallSettings(firewall != null ? firewall.delegate : null);
      } catch (XmlException ex) {
        throw new TelteTixException(ex);
      }
    }
  }
  public HeaderList getParsedHeaders() {
    return new HeaderList(connection.headers, true);
  }

  public Proxy getProxy() {
    {
      return new Proxy(connection.proxy);
    }
  }

  public void setProxy(Proxy proxy) throws TelteTixException {
    {
      try {
        // Assigns the client's proxy field directly, with no setter call; a null Proxy stores
        // null.
        connection.proxy = proxy != null ? proxy.settings : null;
      } catch (XmlException ex) {
        throw new TelteTixException(ex);
      }
    }
  }
  public String getAccept() {
    return connection.accept;
  }

  public void setAccept(String accept) throws TelteTixException {
    try {
      connection.setAccept(accept);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public boolean isAllowHTTPCompression() {
    return connection.useCompression;
  }

  public void setAllowHTTPCompression(boolean allowCompression) throws TelteTixException {
    try {
      connection.useCompression = allowCompression;
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getAttachedFile() {
    return connection.localPath;
  }

  public void setAttachedFile(String attachedFile) throws TelteTixException {
    try {
      connection.setLocalPath(attachedFile);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public int getAuthScheme() {
    return connection.getAuthScheme();
  }

  public void setAuthScheme(int authScheme) throws TelteTixException {
    try {
      connection.setAuthScheme(authScheme);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public boolean isConnected() {
    // isConnected reads isConnected2(), while isIdle below reads isConnected(); keep the two
    // distinct when editing.
    return connection.isConnected2();
  }

  public void setConnected(boolean connected) throws TelteTixException {
    try {
      // licenseChecked is set only after checkLicense returns normally. If the check throws, the
      // next call of any guarded method checks again. The same guard is repeated in each action
      // method below.
      if (!licenseChecked) {
        // httpClass is loaded on first need and cached in the static field, so later checks skip
        // the Class.forName lookup.
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }
      // Both true and false go to openConnection; the flag selects the direction.
      connection.openConnection(connected);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public String getContentType() {
    return connection.sendSocks4aConnect();
  }

  public void setContentType(String contentType) throws TelteTixException {
    try {
      connection.encodeAddress(contentType);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public int getFollowRedirects() {
    return connection.followRedirects;
  }

  public void setFollowRedirects(int followRedirects) throws TelteTixException {
    try {
      // Written straight to the field with no validation here; the constants frNever, frAlways and
      // frSameScheme give the values 0 to 2.
      connection.followRedirects = followRedirects;
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public String getFrom() {
    return connection.from;
  }

  public void setFrom(String from) throws TelteTixException {
    try {
      connection.setFrom(from);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getHTTPMethod() {
    return connection.method;
  }

  public void setHTTPMethod(String method) throws TelteTixException {
    try {
      connection.setMethod(method);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public boolean isIdle() {
    // Reads connection.isConnected(), not isConnected2() as isConnected does.
    return connection.isConnected();
  }

  public String getIfModifiedSince() {
    return connection.ifModifiedSince;
  }

  public void setIfModifiedSince(String ifModifiedSince) throws TelteTixException {
    try {
      connection.setIfModifiedSince(ifModifiedSince);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLocalFile() {
    return connection.getFileName();
  }

  public void setLocalFile(String localFile) throws TelteTixException {
    try {
      connection.setFileName(localFile);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getLocalHost() {
    return connection.getLocalHost();
  }

  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      connection.setLocalHost(localHost);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getOtherHeaders() {
    return connection.sendSocks5Auth();
  }

  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      connection.setOtherHeaders(otherHeaders);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPassword() {
    return connection.authPassword;
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      connection.setPassword(password);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public byte[] getPostData() {
    // Returns the connection's own array, so a caller that changes its contents changes the body
    // the client holds.
    return connection.requestBody;
  }

  public void setPostData(byte[] data) throws TelteTixException {
    try {
      // A clone is passed, so later changes to the caller's array do not reach the connection;
      // null is passed through as null.
      connection.handleSocks5Address(data != null ? (byte[]) data.clone() : null);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPragma() {
    return connection.pragma;
  }

  public void setPragma(String pragma) throws TelteTixException {
    try {
      connection.setPragma(pragma);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getRange() {
    return connection.range;
  }

  public void setRange(String range) throws TelteTixException {
    try {
      connection.setRange(range);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getReferer() {
    return connection.referer;
  }

  public void setReferer(String referer) throws TelteTixException {
    try {
      connection.setReferer(referer);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getStatusLine() {
    return connection.statusLine;
  }
  public int getTimeout() {
    // The value comes from timeoutMode, the field that setTimeoutMode sets in the constructor and
    // in setTimeout.
    return connection.timeoutMode;
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      connection.setTimeoutMode(timeout);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public byte[] getTransferredData() {
    return connection.getResponseBody();
  }

  public long getTransferredDataLimit() {
    return connection.transferLimit;
  }

  public void setTransferredDataLimit(long limit) throws TelteTixException {
    try {
      connection.setTransferLimit(limit);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTransferredHeaders() {
    return connection.getResponseHeaders();
  }

  public String getURL() {
    return connection.url;
  }

  public void setURL(String url) throws TelteTixException {
    try {
      connection.setUrl(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getURLPath() {
    return connection.path;
  }

  public void setURLPath(String urlPath) throws TelteTixException {
    try {
      connection.setPath(urlPath);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public int getURLPort() {
    return connection.port;
  }

  public void setURLPort(int port) throws TelteTixException {
    try {
      connection.setPort(port);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getURLScheme() {
    return connection.scheme;
  }

  public void setURLScheme(String urlScheme) throws TelteTixException {
    try {
      connection.setScheme(urlScheme);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getURLServer() {
    return connection.host;
  }

  public void setURLServer(String urlServer) throws TelteTixException {
    try {
      connection.setHost(urlServer);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  public String getUser() {
    return connection.authUser;
  }

  public void setUser(String user) throws TelteTixException {
    try {
      connection.setUsername(user);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }
  /**
   * Only the slice from offset for length bytes is copied and sent; the range check is left to
   * the connection.
   */
  public void setPostData(byte[] data, int offset, int length) throws TelteTixException {
    try {
      // Unlike the single-array overload, the array is passed without a clone.
      connection.setRequestBodyRange(data, offset, length);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public void setPostData(String data) throws TelteTixException {
    try {
      // getBytes uses the platform default charset. A null string throws NullPointerException,
      // which the XmlException catch does not handle.
      connection.handleSocks5Address(data.getBytes());
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public void addCookie(String name, String value) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.setCookie(name, value);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public String config(String commandString) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      {
        // The client's reply string is returned unchanged to the caller.
        return connection.config(commandString);
      }

    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void delete(String url) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.deleteResource(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.waitShort();
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void get(String url) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.doGet(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void head(String url) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.doHead(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.interruptWait();
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void post(String url) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.doPost(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void put(String url) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.doPut(url);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public void resetHeaders() throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      connection.fireStatusReset();
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void setDownloadStream(java.io.OutputStream stream) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      // The caller's stream object itself is handed to the connection; Http keeps no reference to
      // it.
      connection.setOutputStream(stream);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public void setUploadStream(java.io.InputStream stream) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), runtimeLicense);
        licenseChecked = true;
      }

      // As with the download stream, the InputStream is passed on as is.
      connection.setInputStream(stream);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }


  public void writeObject(ObjectOutputStream out) throws IOException {
  }

  public void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException {
  }


  public void fireConnected(int statusCode, String description) {
    // Nothing is built or sent when no listener is registered. Every fire method follows this
    // pattern. Any Throwable from the listener, checked or not, is rethrown as WrappedException to
    // the code that called the fire method.
    if (eventListener != null) {
      HttpConnectedEvent ev = new HttpConnectedEvent(this);
      ev.statusCode =statusCode;
      ev.description =description;
      try {
        eventListener.connected(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      HttpConnectionStatusEvent ev = new HttpConnectionStatusEvent(this);
      ev.connectionEvent =connectionEvent;
      ev.statusCode =statusCode;
      ev.description =description;
      try {
        eventListener.connectionStatus(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireDisconnected(int statusCode, String description) {
    if (eventListener != null) {
      HttpDisconnectedEvent ev = new HttpDisconnectedEvent(this);
      ev.statusCode =statusCode;
      ev.description =description;
      try {
        eventListener.disconnected(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      HttpEndTransferEvent ev = new HttpEndTransferEvent(this);
      ev.direction =direction;
      try {
        eventListener.endTransfer(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      HttpErrorEvent ev = new HttpErrorEvent(this);
      ev.errorCode =errorCode;
      ev.description =description;
      try {
        eventListener.error(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireHeader(String field, String value) {
    if (eventListener != null) {
      HttpHeaderEvent ev = new HttpHeaderEvent(this);
      ev.field =field;
      ev.value =value;
      try {
        eventListener.header(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  /**
   * accept is an in/out array of which only index 0 is used. Its value seeds ev.accept, and the
   * listener's choice is copied back. With no listener, accept[0] is left as it came in.
   */
  public void fireRedirect(String location, boolean[] accept) {
    if (eventListener != null) {
      HttpRedirectEvent ev = new HttpRedirectEvent(this);
      ev.location =location;
      ev.accept =accept[0];
      try {
        eventListener.redirect(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }
      // Skipped when the listener throws, so accept[0] then keeps its incoming value.
      accept[0] =ev.accept;
    }
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (eventListener != null) {
      HttpSetCookieEvent ev = new HttpSetCookieEvent(this);
      ev.name =name;
      ev.value =value;
      ev.expires =expires;
      ev.domain =domain;
      ev.path =path;
      ev.secure =secure;
      try {
        eventListener.setCookie(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      HttpStartTransferEvent ev = new HttpStartTransferEvent(this);
      ev.direction =direction;
      try {
        eventListener.startTransfer(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireStatus(String httpVersion, int statusCode, String description) {
    if (eventListener != null) {
      HttpStatusEvent ev = new HttpStatusEvent(this);
      ev.HTTPVersion =httpVersion;
      ev.statusCode =statusCode;
      ev.description =description;
      try {
        eventListener.status(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone, byte[] text) {
    if (eventListener != null) {
      HttpTransferEvent ev = new HttpTransferEvent(this);
      ev.direction =direction;
      ev.bytesTransferred =bytesTransferred;
      ev.percentDone =percentDone;
      // The byte array is handed over without a copy, so the listener sees the same array the
      // caller passed.
      ev.text =text;
      try {
        eventListener.transfer(ev);
      } catch(Throwable thr) {
        throw new WrappedException(thr);
      }

    }
  }


  /**
   * Holds at most one listener. Being transient, it is not part of the serialized form.
   */
  private transient HttpEventListener eventListener = null;

  public synchronized void addHttpEventListener(HttpEventListener listener) throws TooManyListenersException {
    // Replaces any listener already set instead of adding to it; nothing here throws
    // TooManyListenersException.
    eventListener = listener;
  }

  public synchronized void removeHttpEventListener(HttpEventListener listener) {
    // The argument is ignored; whatever listener is registered is cleared.
    eventListener = null;
  }


  public static Class loadClass(String name) {
    try {
      // A missing class is turned into NoClassDefFoundError, an Error, so callers do not have to
      // catch a checked exception.
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  public String getRuntimeLicense() {
    // A non-empty stored key is returned at once, without a lookup.
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
    try {
      // The new int[1] output argument is discarded after the call.
      runtimeLicense = Field.lookupLicense(18, (httpClass == null ? (httpClass = loadClass("teltetix.Http")) : httpClass), new int[1]);
    } catch (Exception ex) {
    }
    // If lookupLicense threw, the empty catch leaves runtimeLicense unchanged; a null result is
    // reported as "", and the next call tries the lookup again.
    return (runtimeLicense == null ? "" : runtimeLicense);
  }

  /**
   * Read by every checkLicense call in this class and filled by getRuntimeLicense or
   * setRuntimeLicense.
   */
  private String runtimeLicense = null;
  /**
   * Per instance, so each new Http runs the check again on its first guarded call.
   */
  private boolean licenseChecked = false;

  public void setRuntimeLicense(String key) {
    // A null or empty key leaves the current value alone. The key "-" is stored here first and
    // then cleared by the next line.
    if (key != null && key.length() > 0) runtimeLicense = key;
    // "-" clears the license.
    if ("-".equals(key)) runtimeLicense = null;
  }

  /**
   * Static, so the class cached by the first instance is shared by all instances.
   */
  public static Class httpClass;

}
