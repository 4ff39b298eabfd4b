package elvovo;

import TalvoLio.DataCallbackListener;
import TalvoLio.FtpEventListener;
import TalvoLio.HtmlMimeMessage;
import TalvoLio.WrappedException;
import TalvoLio.XmlException;

import java.util.TooManyListenersException;

/**
 * Sends a text message with file attachments over SMTP, with SSL (implicit or STARTTLS), through
 * the library's mail engine; the firewall settings are flat properties, and the server certificate
 * is shown to the listener, whose accept decides the handshake. XmlException from the engine is
 * rethrown as ElvoVoException.
 */
public class Filemailers implements FtpEventListener, DataCallbackListener {

  /**
   * Created once in the constructor and never replaced, so it is never null; every setter writes
   * straight into it and settings stay until changed.
   */
  private HtmlMimeMessage engine = null;

  /**
   * Passing this object as the engine's listener turns SSL on (it is a DataCallbackListener).
   */
  public Filemailers() {
    // This object is passed for both parameters, serving as the engine's FtpEventListener and its
    // DataCallbackListener.
    engine = new HtmlMimeMessage(this, this);
  }

  /**
   * Each call adds one file to the message; an XmlException from the engine is rethrown wrapped in
   * ElvoVoException.
   */
  public void addAttachment(String fileName) throws ElvoVoException {
    try {
      engine.addAttachment(fileName);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  /**
   * Declares ElvoVoException like the other setters, though this body throws none.
   */
  public void setSubject(String subject) throws ElvoVoException {
    engine.setSubject(subject);
  }

  public void setFrom(String from) throws ElvoVoException {
    engine.setSender(from);
  }

  public void setSendTo(String sendTo) throws ElvoVoException {
    engine.setTo(sendTo);
  }

  /**
   * The id without angle brackets; the engine adds them.
   */
  public void setMessageId(String messageId) throws ElvoVoException {
    try {
      engine.setMessageIdSuffix(messageId);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public void setMessageText(String messageText) throws ElvoVoException {
    engine.setPlainText(messageText);
  }

  /**
   * 0 unspecified, 1 normal, 2 urgent, 3 non-urgent.
   */
  public void setPriority(int priority) throws ElvoVoException {
    // Written directly to the engine field; values outside 0 to 3 are passed on unchanged.
    engine.priority = priority;
  }

  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws ElvoVoException {
    try {
      engine.setReturnReceipt(deliveryNotificationTo);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public void setReplyTo(String replyTo) throws ElvoVoException {
    engine.setReplyTo(replyTo);
  }

  public void setFirewallType(int type) throws ElvoVoException {
    // The firewall setters write straight into the engine's firewall object with no checks here.
    engine.firewall.setType(type);
  }

  public void setFirewallHost(String host) throws ElvoVoException {
    engine.firewall.setHost(host);
  }

  public void setFirewallPort(int port) throws ElvoVoException {
    engine.firewall.setPort(port);
  }

  public void setFirewallUser(String user) throws ElvoVoException {
    engine.firewall.setUser(user);
  }

  public void setFirewallPassword(String password) throws ElvoVoException {
    engine.firewall.setPassword(password);
  }

  /**
   * 0 automatic (STARTTLS on port 25, else implicit), 1 implicit, 2 explicit (STARTTLS), 3 none.
   */
  public void setSSLStartMode(int sslStartMode) throws ElvoVoException {
    try {
      engine.setProxyType(sslStartMode);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String localHost) throws ElvoVoException {
    try {
      engine.setLocalHost(localHost);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public int getMailPort() {
    return engine.getPort();
  }

  public void setMailPort(int mailPort) throws ElvoVoException {
    try {
      engine.setPort(mailPort);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  public String getMailServer() {
    return engine.getHost();
  }

  public void setMailServer(String mailServer) throws ElvoVoException {
    try {
      engine.setHost(mailServer);
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }

  /**
   * 0 user/password (AUTH LOGIN), 1 CRAM-MD5, 2 NTLM.
   */
  public void setAuthMechanism(int authMechanism) throws ElvoVoException {
    // Written directly to the engine field; values outside 0 to 2 are passed on unchanged.
    engine.authType = authMechanism;
  }

  public void setUser(String user) throws ElvoVoException {
    engine.setAuthUser(user);
  }

  public void setPassword(String password) throws ElvoVoException {
    engine.setAuthPassword(password);
  }

  /**
   * In seconds.
   */
  public void setTimeout(int timeout) throws ElvoVoException {
    engine.setTimeoutMode(timeout);
  }

  /**
   * Builds the message (text and attachments) and sends it to the mail server.
   */
  public void send() throws ElvoVoException {
    try {
      // Only XmlException is converted; anything else the engine throws reaches the caller as it
      // is.
      engine.send();
    } catch (XmlException ex) {
      throw new ElvoVoException(ex);
    }
  }


  /**
   * Each fire method does nothing when no listener is registered.
   */
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      // A fresh event is built for each call, so a listener may keep it.
      FilemailersConnectionStatusEvent ev = new FilemailersConnectionStatusEvent(this);
      ev.connectionEvent = connectionEvent;
      ev.statusCode = statusCode;
      ev.description = description;
      try {
        eventListener.connectionStatus(ev);
      } catch (Throwable thr) {
        // Anything the listener throws is wrapped and propagated back into the engine.
        throw new WrappedException(thr);
      }
    }
  }

  /**
   * EXPN replies; not passed on (the component does not expand addresses).
   */
  public void fireExpand(String directory) {
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      FilemailersEndTransferEvent ev = new FilemailersEndTransferEvent(this);
      ev.direction = direction;
      try {
        eventListener.endTransfer(ev);
      } catch (Throwable thr) {
        // Same wrapping as in fireConnectionStatus, so listener failures go back into the engine.
        throw new WrappedException(thr);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      FilemailersErrorEvent ev = new FilemailersErrorEvent(this);
      ev.errorCode = errorCode;
      ev.description = description;
      try {
        eventListener.error(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  /**
   * Direction 0 is the client, 1 the server, 2 information.
   */
  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      // Direction and message are passed on as the engine gives them.
      FilemailersPITrailEvent ev = new FilemailersPITrailEvent(this);
      ev.direction = direction;
      ev.message = message;
      try {
        eventListener.PITrail(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      FilemailersStartTransferEvent ev = new FilemailersStartTransferEvent(this);
      ev.direction = direction;
      try {
        eventListener.startTransfer(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if (eventListener != null) {
      // bytesTransferred and percentDone come unchanged from the engine.
      FilemailersTransferEvent ev = new FilemailersTransferEvent(this);
      ev.direction = direction;
      ev.bytesTransferred = bytesTransferred;
      ev.percentDone = percentDone;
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
      FilemailersSSLStatusEvent ev = new FilemailersSSLStatusEvent(this);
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
    if (eventListener != null) {
      FilemailersSSLServerAuthenticationEvent ev = new FilemailersSSLServerAuthenticationEvent(this);
      ev.certEncoded = certEncoded;
      ev.certSubject = certSubject;
      ev.certIssuer = certIssuer;
      ev.status = status;
      // Seeded with the library's verdict, so a listener that leaves accept alone keeps it.
      ev.accept = accept[0];
      try {
        eventListener.SSLServerAuthentication(ev);
      } catch (Throwable thr) {
        throw new WrappedException(thr);
      }
      // Reached only when the listener returns normally; with no listener, or when it throws,
      // accept[0] keeps the value it came in with.
      accept[0] = ev.accept;
    }
  }

  /**
   * Holds at most one listener.
   */
  private transient FilemailersEventListener eventListener = null;

  /**
   * Replaces any existing listener; TooManyListenersException is declared but never thrown here.
   */
  public synchronized void addFilemailersEventListener(FilemailersEventListener listener) throws TooManyListenersException {
    // A second call replaces the first listener, which then gets no more events.
    eventListener = listener;
  }

  public synchronized void removeFilemailersEventListener(FilemailersEventListener listener) {
    eventListener = null;
  }

}
