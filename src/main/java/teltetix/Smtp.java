/*
 * Presents an SMTP client engine as a JavaBean. Each property getter reads from the owned
 * SmtpClient, and each property setter forwards its value to that client. The action methods, such
 * as connect, send, queue and verify, run a license check first, and so do setCommand,
 * setConnected and setMessageStream. That check is cached per instance in licenseChecked once it
 * passes. The fire methods build an event object with this as its source and pass it to the single
 * registered SmtpEventListener. Any failure inside the listener is rethrown as ListenerException
 * to whoever called the fire method.
 */
package teltetix;

import TalvoLio.Field;
import TalvoLio.ListenerException;
import TalvoLio.SmtpClient;
import TalvoLio.XmlException;

import java.beans.Beans;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean facade over an SmtpClient; every public setter wraps engine XmlException in
 * TelteTixException so callers see one checked type.
 */
public class Smtp implements TalvoLio.FtpEventListener, Serializable {
  private transient String pendingText = null;

  /**
   * Values for the authMechanism property. The constructor starts with amUserPassword, and
   * setAuthMechanism stores any int as given without checking it against these values.
   */
  public static final int amUserPassword = 0;

  public static final int amCRAMMD5      = 1;

  public static final int amNTLM         = 2;

  /**
   * Values for importance, which starts at miUnspecified. setImportance stores the int unchecked.
   */
  public static final int miUnspecified = 0;

  public static final int miHigh        = 1;

  public static final int miNormal      = 2;

  public static final int miLow         = 3;

  /**
   * Values for priority, which the constructor sets to epUnspecified. setPriority writes the int
   * straight into engine.priority.
   */
  public static final int epUnspecified = 0;

  public static final int epNormal      = 1;

  public static final int epUrgent      = 2;

  public static final int epNonUrgent   = 3;

  /**
   * Values for sensitivity, which starts at esUnspecified. setSensitivity assigns the int without
   * a range test.
   */
  public static final int esUnspecified       = 0;

  public static final int esPersonal          = 1;

  public static final int esPrivate           = 2;

  public static final int esCompanyConfidential = 3;

  /**
   * Holds every property and performs every operation. It is created once in the constructor, with
   * this object passed as both arguments, and no shown code assigns it again.
   */
  private SmtpClient engine = null;

  /**
   * Only one listener is kept at a time. The field is transient, so a deserialized instance has no
   * listener, and every fire method drops its event until one is added.
   */
  private transient SmtpEventListener eventListener = null;
  /**
   * Stays null until setRuntimeLicense stores a value or getRuntimeLicense looks one up. It is
   * passed as the last argument of every Field.checkLicense call.
   */
  private String runtimeLicense = null;
  /**
   * Set to true only after Field.checkLicense returns without throwing. If a check fails, the next
   * guarded call runs it again. The flag belongs to each instance, so a new Smtp checks once more.
   */
  private boolean licenseChecked = false;

  /**
   * Static cache of this class's Class object, shared by all instances and filled through class$
   * the first time any license call needs it.
   */
  public static Class smtpClass;

  public String getAbout() {
    return "IP*Works! V8 Java Edition ...";
  }


  /**
   * Discards its argument, so getAbout keeps returning the same constant whatever is assigned.
   */
  public void setAbout(String about) {
  }

  /**
   * Creates the engine and applies defaults. The addresses, host, subject and content file start
   * as empty strings. Importance, priority and sensitivity start at their unspecified value,
   * authentication starts as user and password, and the timeout starts at 60. An XmlException from
   * any default is swallowed, so construction carries on.
   */
  public Smtp() {
    try {
      engine = new SmtpClient(this, this);
      // flag stays set while the defaults below are applied
      engine.initializing = true;

      // Reads Beans.isGuiAvailable once, at construction; later changes to that setting do not
      // reach the engine.
      engine.setGuiAvailable(Beans.isGuiAvailable());
      engine.authType = amUserPassword;
      engine.setBcc("");
      engine.setCc("");
      engine.setReturnReceipt("");
      engine.setSender("");
      engine.importance = miUnspecified;
      engine.setHost("");
      engine.setContentFile("");
      engine.priority = epUnspecified;
      engine.setDispositionTo("");
      engine.setReplyTo("");
      engine.setReturnPath("");
      engine.setTo("");
      engine.sensitivity = esUnspecified;
      engine.setSubject("");
      engine.setTimeoutMode(60);
    }
    catch (XmlException e) {
    }
    // Placed after the catch so the flag is cleared even when one of the defaults above throws.
    engine.initializing=false;
  }

  /**
   * Builds a new Firewall from engine.firewall on every call, so two calls return two distinct
   * objects.
   */
  public Firewall getFirewall() {
    return new Firewall(engine.firewall);
  }

  public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // A null argument reaches the engine as null; otherwise only the delegate of the given
      // Firewall is passed on.
      engine.setFirewallSettings(firewall != null ? firewall.delegate : null);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Every call creates a new HeaderList over engine.headers. getMessageRecipients follows the same
   * pattern, with false as the second argument.
   */
  public HeaderList getMessageHeaders() {
    return new HeaderList(engine.headers, true);
  }

  public MessageRecipientList getMessageRecipients() {
    return new MessageRecipientList(engine.recipients, false);
  }

  public boolean isAllowExtensions() {
    return engine.useEhlo;
  }

  public void setAllowExtensions(boolean allowExtensions) throws TelteTixException {
    try {
      engine.useEhlo = allowExtensions;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getAuthMechanism() {
    return engine.authType;
  }

  public void setAuthMechanism(int authMechanism) throws TelteTixException {
    try {
      engine.authType = authMechanism;
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Reads go through engine.getBcc and writes through engine.setBcc. Like Cc, the value starts as
   * an empty string.
   */
  public String getBCc() {
    return engine.getBcc();
  }

  public void setBCc(String BCc) throws TelteTixException {
    try {
      engine.setBcc(BCc);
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

  /**
   * Unlike most property setters, this one runs the license check before handing the text to
   * engine.setExtraCommand.
   */
  public void setCommand(String command) throws TelteTixException {
    try {
      // class$ runs only while smtpClass is null; after that the cached Class is reused. If
      // checkLicense throws, the XmlException is converted below, licenseChecked stays false and
      // the check is repeated next time.
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.setExtraCommand(command);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Asks engine.isConnected2 on every call rather than keeping a flag here, so the value follows
   * the engine's own state.
   */
  public boolean isConnected() {
    return engine.isConnected2();
  }

  /**
   * Runs the license check, then calls engine.connect for true and engine.disconnect for false.
   */
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      if (connected) engine.connect(); else engine.disconnect();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Reads the engine.returnReceipt field directly; the setter below writes through
   * engine.setReturnReceipt.
   */
  public String getDeliveryNotificationTo() {
    return engine.returnReceipt;
  }

  public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException {
    try {
      engine.setReturnReceipt(deliveryNotificationTo);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Reads engine.sender directly, while setFrom writes through engine.setSender.
   */
  public String getFrom() {
    return engine.sender;
  }

  public void setFrom(String from) throws TelteTixException {
    try {
      engine.setSender(from);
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

  /**
   * Read-only here: the value comes from engine.responseLine and no setter exists in this class.
   */
  public String getLastReply() {
    return engine.responseLine;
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

  /**
   * Reads and writes through engine.getPort and engine.setPort. The constructor sets no port, so
   * the engine's own starting value applies.
   */
  public int getMailPort() {
    return engine.getPort();
  }

  public void setMailPort(int mailPort) throws TelteTixException {
    try {
      engine.setPort(mailPort);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMailServer() {
    return engine.getHost();
  }

  public void setMailServer(String mailServer) throws TelteTixException {
    try {
      engine.setHost(mailServer);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The date is read through engine.getDateHeader and written through engine.setDateHeader.
   */
  public String getMessageDate() {
    return engine.getDateHeader();
  }

  public void setMessageDate(String messageDate) throws TelteTixException {
    try {
      engine.setDateHeader(messageDate);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getMessageHeadersString() {
    return engine.headerText;
  }

  public String getMessageId() {
    return engine.getMessageId();
  }

  /**
   * Writes go to engine.setMessageIdSuffix, while getMessageId reads engine.getMessageId, a
   * different engine member.
   */
  public void setMessageId(String messageId) throws TelteTixException {
    try {
      engine.setMessageIdSuffix(messageId);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The text is read from engine.getBodyString but written with engine.setContentFile, which the
   * constructor sets to an empty string.
   */
  public String getMessageText() {
    return engine.getBodyString();
  }

  public void setMessageText(String messageText) throws TelteTixException {
    try {
      engine.setContentFile(messageText);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * This property is read through engine.getBody and written through engine.setBody.
   */
  public String getOtherHeaders() {
    return engine.getBody();
  }

  public void setOtherHeaders(String otherHeaders) throws TelteTixException {
    try {
      engine.setBody(otherHeaders);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getPassword() {
    return engine.authPassword;
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      engine.setAuthPassword(password);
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
    return engine.dispositionTo;
  }

  public void setReadReceiptTo(String readReceiptTo) throws TelteTixException {
    try {
      engine.setDispositionTo(readReceiptTo);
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
    return engine.getTo();
  }

  public void setSendTo(String sendTo) throws TelteTixException {
    try {
      engine.setTo(sendTo);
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

  /**
   * Reads the engine.timeoutMode field, which the constructor starts at 60 through setTimeoutMode.
   */
  public int getTimeout() {
    return engine.timeoutMode;
  }

  public void setTimeout(int timeout) throws TelteTixException {
    try {
      engine.setTimeoutMode(timeout);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getUser() {
    return engine.authUser;
  }

  public void setUser(String user) throws TelteTixException {
    try {
      engine.setAuthUser(user);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Returns the stored license when it is non-empty. Otherwise it asks Field.lookupLicense, keeps
   * whatever comes back and maps null to an empty string. Example: with nothing set and a lookup
   * that throws, runtimeLicense stays null and the call returns an empty string.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
    try {
      // Any exception from the lookup is swallowed and the earlier value is kept. An empty result
      // is stored too, but the length test above makes the next call look it up again.
      runtimeLicense = Field.lookupLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, new int[1]);
    }
    catch (Exception exc) {
    }
    if (runtimeLicense == null) return "";
    return runtimeLicense;
  }

  /**
   * A null or empty argument leaves the current license unchanged. The single string - is first
   * stored by the length test and then replaced with null. That clears the license, so the next
   * getRuntimeLicense falls back to the lookup.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    if (runtimeLicense != null && runtimeLicense.length() > 0) this.runtimeLicense = runtimeLicense;
    if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
  }

  /**
   * After the license check, returns whatever engine.config returns for the given configuration
   * string.
   */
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

  /**
   * Runs the license check, then calls engine.waitShort.
   */
  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.waitShort();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The address goes to engine.expn; verify below sends its address to engine.vrfy in the same
   * way.
   */
  public void expand(String address) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.expn(address);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Calls engine.doAction with the argument 0 once the license check has passed.
   */
  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.doAction(0);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * The directory is passed to engine.sendQueue. queue below passes it to engine.queueMessage
   * instead and returns that call's string.
   */
  public void processQueue(String queueDirectory) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.sendQueue(queueDirectory);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String queue(String queueDirectory) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      return engine.queueMessage(queueDirectory);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Delegates to engine.reset after the license check.
   */
  public void resetHeaders() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.reset();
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

  /**
   * Together with the next two methods, this maps onto engine.saml, engine.sendNext and
   * engine.soml in that order. All three run the license check first.
   */
  public void sendToTerminalAndEmail() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.saml();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendToTerminalOnly() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.sendNext();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void sendToTerminalOrEmail() throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.soml();
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Unlike the other property setters, this one is license-checked. The stream is handed to
   * engine.setInputStream and is neither read nor closed here.
   */
  public void setMessageStream(InputStream messageStream) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.setInputStream(messageStream);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void verify(String address) throws TelteTixException {
    try {
      if (!licenseChecked) { Field.checkLicense(23, smtpClass == null ? (smtpClass = class$("teltetix.Smtp")) : smtpClass, runtimeLicense); licenseChecked = true; }
      engine.vrfy(address);
    }
    catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public void writeObject(ObjectOutputStream oos) throws IOException {
  }

  public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
  }

  /**
   * Creates a new SmtpConnectionStatusEvent with this as its source, copies in the three arguments
   * and calls the listener. With no listener set, no event object is created at all.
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
        // Any Throwable from the listener, Errors included, is wrapped in ListenerException and
        // thrown to the caller of this method. Every fire method below handles failures the same
        // way.
        throw new ListenerException(t);
      }
    }
  }

  /**
   * Same pattern as fireConnectionStatus, carrying only the transfer direction.
   */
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

  /**
   * Passes the error code and description to the listener's error callback.
   */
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

  /**
   * Delivers one address to the listener's expand callback.
   */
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

  /**
   * Copies the direction and the message text into the event and calls the listener's PITrail
   * method.
   */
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

  /**
   * Carries only the direction, like fireEndTransfer.
   */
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

  /**
   * Copies the byte count, as a long, and percentDone as given; no range check is applied to
   * either.
   */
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
   * Keeps a single listener: a second add replaces the first, and TooManyListenersException is
   * never thrown here.
   */
  public synchronized void addSmtpEventListener(SmtpEventListener eventListener) throws TooManyListenersException {
    this.eventListener = eventListener;
  }

  /**
   * Clears the slot whichever listener is passed in.
   */
  public synchronized void removeSmtpEventListener(SmtpEventListener eventListener) {
    this.eventListener = null;
  }

  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError. In this
   * class it is used to fill smtpClass.
   */
  public static Class class$(String className) {
    try {
      return Class.forName(className);
    }catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
