package teltetix;

import TalvoLio.Codec;
import TalvoLio.ExtendedSmtpEngine;
import TalvoLio.Field;
import TalvoLio.FlagsField;
import TalvoLio.ListenerException;
import TalvoLio.MailComponent;
import TalvoLio.SmtpEngine;
import TalvoLio.XmlException;

import java.beans.Beans;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean facade over an SmtpEngine; every public setter wraps engine XmlException in
 * TelteTixException so callers see one checked type.
 */
public class Smtp implements MailComponent, Serializable {
  /**
   * Transient, so it is never carried across serialization.
   */
  private transient String pendingText = null;

  /**
   * Values for getAuthMechanism and setAuthMechanism.
   */
  public static final int amUserPassword = 0;

  public static final int amCRAMMD5      = 1;

  public static final int amNTLM         = 2;

  /**
   * Values for getImportance and setImportance.
   */
  public static final int miUnspecified = 0;

  public static final int miHigh        = 1;

  public static final int miNormal      = 2;

  public static final int miLow         = 3;

  /**
   * Values for getPriority and setPriority.
   */
  public static final int epUnspecified = 0;

  public static final int epNormal      = 1;

  public static final int epUrgent      = 2;

  public static final int epNonUrgent   = 3;

  /**
   * Values for getSensitivity and setSensitivity.
   */
  public static final int esUnspecified       = 0;

  public static final int esPersonal          = 1;

  public static final int esPrivate           = 2;

  public static final int esCompanyConfidential = 3;

  private SmtpEngine engine = null;

  /**
   * Transient: a deserialized instance has no listener until one is added again.
   */
  private transient SmtpEventListener eventListener = null;
  private String runtimeLicense = null;
  private boolean licenseChecked = false;

  /**
   * Cached Class passed to the license lookup and check; filled lazily on first use by class$.
   */
  public static Class smtpClass;

  /**
   * The about text is fixed; setAbout ignores its argument so bean tools can treat it as a
   * read-write property.
   */
  public String getAbout() {
    return "IP*Works! V8 Java Edition ...";
  }


  public void setAbout(String about) {
  }

  /**
   * Builds the engine with this object as both of its callbacks, then writes every default through
   * the engine.
   */
  public Smtp() {
    try {
      engine = new SmtpEngine(this, this);
      // flag stays set while the defaults below are applied
      ((ExtendedSmtpEngine)engine).initializing = true;

      // Reports whether a GUI is available, as decided by java.beans.Beans, before any other
      // default is applied.
      engine.setGuiAvailable(Beans.isGuiAvailable());
      engine.authMechanism = amUserPassword;
      engine.setBCc("");
      engine.setCc("");
      engine.setDeliveryNotificationTo("");
      engine.setFrom("");
      engine.importance = miUnspecified;
      engine.setMailServer("");
      engine.setMessageText("");
      engine.priority = epUnspecified;
      engine.setReadReceiptTo("");
      engine.setReplyTo("");
      engine.setReturnPath("");
      engine.setSendTo("");
      engine.sensitivity = esUnspecified;
      engine.setSubject("");
      // Default timeout is 60 when the caller never sets one.
      engine.setTimeout(60);
    }
    catch (XmlException e) {
    }
    ((ExtendedSmtpEngine)engine).initializing=false;
  }

  /**
   * Returns a new wrapper on each call, built around the engine's firewall field.
   */
  public Firewall getFirewall() {
    return new Firewall(((Codec)engine).firewall);
  }

  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // A null firewall is passed on as null instead of dereferencing delegate.
      engine.setFirewall(firewall != null ? firewall.delegate : null);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public HeaderList getMessageHeaders() {
    // The flag argument differs from getMessageRecipients, which passes false.
    return new HeaderList(engine.messageHeaders, true);
  }

  public MessageRecipientList getMessageRecipients() {
    return new MessageRecipientList(engine.messageRecipients, false);
  }

  public boolean isAllowExtensions() {
    return engine.allowExtensions;
  }

  public void setAllowExtensions(boolean allowExtensions) throws TelteTixException {
    try {
      engine.allowExtensions = allowExtensions;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getAuthMechanism() {
    return engine.authMechanism;
  }

  public void setAuthMechanism(int authMechanism) throws TelteTixException {
    try {
      engine.authMechanism = authMechanism;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getBCc() {
    return engine.getBCc();
  }

  public void setBCc(String BCc) throws TelteTixException {
    try {
      engine.setBCc(BCc);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getCc() {
    return engine.getCc();
  }

  public void setCc(String Cc) throws TelteTixException {
    try {
      engine.setCc(Cc);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void setCommand(String command) throws TelteTixException {
    try {
      engine.setCommand(command);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isConnected() {
    return engine.isConnected();
  }

  public void setConnected(boolean connected) throws TelteTixException {
    try {
      engine.setConnected(connected);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getDeliveryNotificationTo() {
    return engine.deliveryNotificationTo;
  }

  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException {
    try {
      engine.setDeliveryNotificationTo(deliveryNotificationTo);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getFrom() {
    return engine.from;
  }

  public void setFrom(String from) throws TelteTixException {
    try {
      engine.setFrom(from);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public boolean isIdle() {
    return engine.isIdle();
  }

  public int getImportance() {
    return engine.importance;
  }

  public void setImportance(int importance) throws TelteTixException {
    try {
      engine.importance = importance;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLastReply() {
    return engine.getLastReply();
  }

  public String getLocalHost() {
    return engine.getLocalHost();
  }

  public void setLocalHost(String localHost) throws TelteTixException {
    try {
      engine.setLocalHost(localHost);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getMailPort() {
    return engine.getMailPort();
  }

  public void setMailPort(int mailPort) throws TelteTixException {
    try {
      engine.setMailPort(mailPort);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMailServer() {
    return engine.getMailServer();
  }

  public void setMailServer(String mailServer) throws TelteTixException {
    try {
      engine.setMailServer(mailServer);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageDate() {
    return engine.getMessageDate();
  }

  public void setMessageDate(String messageDate) throws TelteTixException {
    try {
      engine.setMessageDate(messageDate);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageHeadersString() {
    return engine.messageHeadersString;
  }

  public String getMessageId() {
    return engine.getMessageId();
  }

  public void setMessageId(String messageId) throws TelteTixException {
    try {
      engine.setMessageId(messageId);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageText() {
    return engine.getMessageText();
  }

  public void setMessageText(String messageText) throws TelteTixException {
    try {
      engine.setMessageText(messageText);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getOtherHeaders() {
    return engine.getOtherHeaders();
  }

  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      engine.setOtherHeaders(otherHeaders);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getPassword() {
    return engine.password;
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setPassword(password);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getPriority() {
    return engine.priority;
  }

  public void setPriority(int priority) throws TelteTixException {
    try {
      engine.priority = priority;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getReadReceiptTo() {
    return engine.readReceiptTo;
  }

  public void setReadReceiptTo(String readReceiptTo) throws TelteTixException {
    try {
      engine.setReadReceiptTo(readReceiptTo);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getReplyTo() {
    return engine.replyTo;
  }

  public void setReplyTo(String replyTo) throws TelteTixException {
    try {
      engine.setReplyTo(replyTo);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getReturnPath() {
    return engine.returnPath;
  }

  public void setReturnPath(String returnPath) throws TelteTixException {
    try {
      engine.setReturnPath(returnPath);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getSendTo() {
    return engine.getSendTo();
  }

  public void setSendTo(String sendTo) throws TelteTixException {
    try {
      engine.setSendTo(sendTo);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getSensitivity() {
    return engine.sensitivity;
  }

  public void setSensitivity(int sensitivity) throws TelteTixException {
    try {
      engine.sensitivity = sensitivity;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getSubject() {
    return engine.subject;
  }

  public void setSubject(String subject) throws TelteTixException {
    try {
      engine.setSubject(subject);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getTimeout() {
    // Read through a cast to FlagsField, while the setter goes through the engine method.
    return ((FlagsField)engine).timeout;
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeout(timeout);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getUser() {
    return engine.user;
  }

  public void setUser(String user) throws TelteTixException {
    try {
      engine.setUser(user);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * A cached non-empty license is returned as is; otherwise one lookup is tried and any failure
   * yields an empty string.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
    try {
      // Lookup failures are swallowed, so runtimeLicense may stay null and the method returns "".
      runtimeLicense = Field.lookupLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, new int[1]);
    }
    catch (Exception exc) {
    }
    if (runtimeLicense == null) return "";
    return runtimeLicense;
  }

  /**
   * Null or empty input leaves the stored license unchanged; the single string "-" clears it so
   * the next get repeats the lookup.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    if (runtimeLicense != null && runtimeLicense.length() > 0) this.runtimeLicense = runtimeLicense;
    if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
  }

  public String config(String configurationString) throws TelteTixException {
    try {
      // the license is validated once, before the first operation
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      return engine.config(configurationString);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void connect() throws TelteTixException {
    try {
      // Each operation below repeats this one-time check; licenseChecked is set only after
      // checkLicense returns, so a failed check is retried on the next call.
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.connect();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void disconnect() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.disconnect();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.doEvents();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void expand(String address) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.expand(address);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.interrupt();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void processQueue(String queueDirectory) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.processQueue(queueDirectory);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String queue(String queueDirectory) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      return engine.queue(queueDirectory);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void resetHeaders() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.resetHeaders();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void send() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.send();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendToTerminalAndEmail() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.sendToTerminalAndEmail();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendToTerminalOnly() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.sendToTerminalOnly();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendToTerminalOrEmail() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.sendToTerminalOrEmail();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void setMessageStream(InputStream messageStream) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.setMessageStream(messageStream);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void verify(String address) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.verify(address);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Both hooks are public and have empty bodies, so they add nothing to default serialization.
   */
  public void writeObject(ObjectOutputStream oos) throws IOException {
  }

  public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
  }

  /**
   * Each fire method does nothing while no listener is set; anything the listener throws is
   * rethrown as ListenerException.
   */
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      SmtpConnectionStatusEvent e = new SmtpConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description;
      try {
        eventListener.connectionStatus(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      SmtpEndTransferEvent e = new SmtpEndTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.endTransfer(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      SmtpErrorEvent e = new SmtpErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void fireExpand(String address) {
    if (eventListener != null) {
      SmtpExpandEvent e = new SmtpExpandEvent(this);
      e.address = address;
      try {
        eventListener.expand(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      SmtpPITrailEvent e = new SmtpPITrailEvent(this);
      e.direction = direction;
      e.message = message;
      try {
        eventListener.PITrail(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      SmtpStartTransferEvent e = new SmtpStartTransferEvent(this);
      e.direction = direction;
      try {
        eventListener.startTransfer(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if (eventListener != null) {
      SmtpTransferEvent e = new SmtpTransferEvent(this);
      e.direction = direction;
      e.bytesTransferred = bytesTransferred;
      e.percentDone = percentDone;
      try {
        eventListener.transfer(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  /**
   * Holds one listener only: adding replaces the previous one and never throws
   * TooManyListenersException.
   */
  public synchronized void addSmtpEventListener(SmtpEventListener eventListener) throws TooManyListenersException {
    this.eventListener = eventListener;
  }

  /**
   * Clears the listener whatever argument is passed, even one that was never added.
   */
  public synchronized void removeSmtpEventListener(SmtpEventListener eventListener) {
    this.eventListener = null;
  }

  /**
   * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError.
   */
  public static Class class$(String className) {
    try {
      return Class.forName(className);
    }catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
