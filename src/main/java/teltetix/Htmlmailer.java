/*
 * Wraps an HtmlMimeMessage engine that builds and sends HTML mail with inline images, attachments
 * and recipient lists, and serves as the object the engine calls back into. Most properties read
 * an engine field or call an engine setter, turning XmlException into TelteTixException. Methods
 * that act on the connection or message first run a one-time license check using runtimeLicense
 * and the shared static mailerClass, then record success in licenseChecked. Engine callbacks
 * arrive through the fire methods, which fill an event object and pass it to the one registered
 * listener.
 */
package teltetix;

import TalvoLio.Field;
import TalvoLio.HtmlMimeMessage;
import TalvoLio.ListenerException;
import TalvoLio.XmlException;

import java.beans.Beans;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The Htmlmailer class sends HTML messages with inline images and attachments via a mail server.
 */
public class Htmlmailer implements TalvoLio.FtpEventListener, Serializable {

  	   private transient String cachedValue = null; 

    /**
     * The text is a fixed string, and setAbout ignores its argument, so this value cannot be
     * changed.
     */
    public String getAbout() {
  		return "IP*Works! V8 Java Edition ...";
    }
    public void setAbout(String about) {  }

	/**
	 * Codes for the AuthMechanism property, stored as-is in engine.authType; the constructor sets
	 * 0, so a new mailer starts with amUserPassword.
	 */
	public static final int amUserPassword = 0;
	public static final int amCRAMMD5 = 1;
	public static final int amNTLM = 2;

	/**
	 * Codes for the Importance property; the constructor sets 0, which is miUnspecified.
	 */
	public static final int miUnspecified = 0;
	public static final int miHigh = 1;
	public static final int miNormal = 2;
	public static final int miLow = 3;

	/**
	 * Codes for the Priority property; the constructor sets 0, which is epUnspecified.
	 */
	public static final int epUnspecified = 0;
	public static final int epNormal = 1;
	public static final int epUrgent = 2;
	public static final int epNonUrgent = 3;

	/**
	 * Codes for the Sensitivity property; the constructor sets 0, which is esUnspecified.
	 */
	public static final int esUnspecified = 0;
	public static final int esPersonal = 1;
	public static final int esPrivate = 2;
	public static final int esCompanyConfidential = 3;

	 
  /**
   * Holds all message and connection state; it is created in the constructor, and the properties
   * and operations below delegate to it.
   */
  private HtmlMimeMessage engine = null;
  /**
   * Transient, so default serialization leaves it out; while it is null, every fire method returns
   * without doing anything.
   */
  private transient HtmlmailerEventListener eventListener = null;
  /**
   * Key handed to Field.checkLicense; filled by setRuntimeLicense or by the lookup in
   * getRuntimeLicense.
   */
  private String runtimeLicense = null;
  /**
   * Becomes true only after a check returns normally, so later calls on this instance skip the
   * check; if the check throws, the flag stays false and the next call checks again.
   */
  private boolean licenseChecked = false;

/**
 * Creates an instance of Htmlmailer.
 */
public Htmlmailer() {

    // This instance is passed for both constructor parameters, so the engine calls back into this
    // object.
    try {
      engine = new HtmlMimeMessage(this, this);
  	// The flag stays set while the defaults below are applied and is cleared at 665.
  	engine.initializing = true ;

        // Lets the engine know whether a GUI is available, as reported by java.beans.Beans.
        engine.setGuiAvailable(Beans.isGuiAvailable());
// Defaults: empty strings for addresses, bodies and host, zero for the numeric codes, ParseHTML
// (streaming) on, and a timeout of 60.
engine.authType = 0;
engine.setBcc("");
engine.setCc("");
engine.setReturnReceipt("");
engine.setSender("");
engine.loadFile("");
engine.importance = 0;
engine.setHost("");
engine.setHtml("");
engine.setPlainText("");
engine.streaming = true;
engine.priority = 0;
engine.setDispositionTo("");
engine.setReplyTo("");
engine.setTo("");
engine.sensitivity = 0;
engine.setSubject("");
engine.setTimeoutMode(60);
    }
    catch (XmlException ex) {
    }
  	// Cleared outside the try, so an XmlException swallowed above cannot leave the engine marked
  	// as initializing.
  	engine.initializing = false ;

 
}

/**
 * The list of attachments to send in the message.
 */
	public FileAttachmentList getAttachments() {
	    // Each call builds a new writable wrapper around the engine's attachment list.
	    return new FileAttachmentList(engine.attachments, false);
	  }

 
/**
 * The firewall settings used when connecting.
 */
public Firewall getFirewall() {
	    // Each call wraps the engine's current firewall object in a new Firewall.
	    return new Firewall(engine.firewall);
	  }

	public void setFirewall(Firewall firewall) throws TelteTixException {
    try {
      // A null argument passes null to the engine; otherwise the Firewall's delegate is passed.
      engine.setFirewallSettings((firewall != null? firewall.delegate: null));
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

 
/**
 * A list of images that can exist inline in the message body.
 */
	public HTMLImageList getImages() {
	    // Elements are presented as HTMLImage objects; the list's addAll inserts clones, so later
	    // edits to the source images do not reach the message.
	    return new HTMLImageList(engine.images, false);
	  }

/**
 * The list of recipients of the message.
 */
	public MessageRecipientList getMessageRecipients() {
	    // Each call builds a new writable wrapper around the engine's recipient list.
	    return new MessageRecipientList(engine.recipients, false);
	  }

/**
 * The authentication mechanism to use if the server requires it (one of the am* constants).
 */
	public int getAuthMechanism() {
	  // Returns the raw code; the setter stores any int without comparing it with the am*
	  // constants.
	  return engine.authType;
	}
	public void setAuthMechanism(int authMechanism) throws TelteTixException {
  try {
      engine.authType = authMechanism;
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

/**
 * The recipients that receive a blind copy of the message.
 */
	public String getBCc() {
	  return engine.getBcc();
	}
	public void setBCc(String BCc) throws TelteTixException {
  try {
      engine.setBcc(BCc);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The recipients that the message is 'carbon copied' to.
 */
	public String getCc() {
	  return engine.getCc();
	}
	public void setCc(String Cc) throws TelteTixException {
  try {
      engine.setCc(Cc);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * Sends an arbitrary command to the server.
 */
	public void setCommand(String command) throws TelteTixException {
	  // A write-only property: the string goes to engine.setExtraCommand once the license check
	  // has passed.
	  try {
      if (!licenseChecked) {
          // On first use mailerClass is loaded by name and kept in the static field, so later
          // checks in any instance reuse it instead of calling loadClass again.
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
	      engine.setExtraCommand(command);
	    }
	    catch (XmlException ex) {
	      throw new teltetix.TelteTixException(ex);
	    }
	}

/**
 * Whether the component is connected to the mail server.
 */
public boolean isConnected() {
	  // Connection state comes from the engine's isConnected2, with no license check.
	  return engine.isConnected2();
  }

  /**
   * true calls engine.connect and false calls engine.disconnect, both after the same one-time
   * license check as connect and disconnect.
   */
  public void setConnected(boolean connected) throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
	  if (connected) engine.connect(); else engine.disconnect();
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

/**
 * The address to which a delivery notification is requested.
 */
	public String getDeliveryNotificationTo() {
	  // Reads engine.returnReceipt directly, while the setter goes through setReturnReceipt.
	  return engine.returnReceipt;
	}
	public void setDeliveryNotificationTo(String deliveryNotificationTo) throws TelteTixException {
  try {
      engine.setReturnReceipt(deliveryNotificationTo);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The email address of the sender.
 */
	public String getFrom() {
	  // Reads engine.sender; setFrom stores through setSender, which the constructor calls with an
	  // empty string.
	  return engine.sender;
	}
	public void setFrom(String from) throws TelteTixException {
  try {
      engine.setSender(from);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * Name of a file containing the HTML body.
 */
	public String getHTMLFile() {
	  // The getter reads engine.fileContent, while the setter hands the name to engine.loadFile.
	  return engine.fileContent;
	}
	public void setHTMLFile(String MessageHTML) throws TelteTixException {
  try {
      engine.loadFile(MessageHTML);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
    /**
 * Whether there are any pending operations.
 */
public boolean isIdle() {
	  // Reports the engine's idle state without a license check.
	  return engine.isIdle();
  }

/**
 * The importance level of the message (one of the mi* constants).
 */
	public int getImportance() {
	  // Returns the raw importance code; the setter accepts any int.
	  return engine.importance;
	}
	public void setImportance(int importance) throws TelteTixException {
  try {
      engine.importance = importance;
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

/**
 * The last response from the server.
 */
public String getLastReply() {
	  // Read-only; returns the engine's responseLine field.
	  return engine.responseLine;
  }

/**
 * Name of the local host.
 */
	public String getLocalHost() {
	  return engine.getLocalHost();
	}
	public void setLocalHost(String localHost) throws TelteTixException {
  try {
      engine.setLocalHost(localHost);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}


/**
 * Port for the mail server.
  */
	public int getMailPort() {
	  // Delegates to engine.getPort and setPort; the constructor sets no port.
	  return engine.getPort();
	}
	public void setMailPort(int mailPort) throws TelteTixException {
  try {
      engine.setPort(mailPort);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

/**
 * The name (or address) of the mail server.
 */
	public String getMailServer() {
	  // Stored by engine.setHost; the constructor sets it to an empty string.
	  return engine.getHost();
	}
	public void setMailServer(String mailServer) throws TelteTixException {
  try {
      engine.setHost(mailServer);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}


/**
 * The date given to the message.
 */
	public String getMessageDate() {
	  // Backed by the engine's date header accessors.
	  return engine.getDateHeader();
	}
	public void setMessageDate(String messageDate) throws TelteTixException {
  try {
      engine.setDateHeader(messageDate);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * An HTML body for the message sent.
 */
	public String getMessageHTML() {
	  return engine.getHtml();
	}
	public void setMessageHTML(String messageHTML) throws TelteTixException {
  try {
      engine.setHtml(messageHTML);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * A unique ID for the message being sent.
 */
	public String getMessageId() {
	  // The getter calls engine.getMessageId, but the setter calls setMessageIdSuffix, so the
	  // value set is handed to a different engine method than the one read.
	  return engine.getMessageId();
	}
	public void setMessageId(String messageId) throws TelteTixException {
  try {
      engine.setMessageIdSuffix(messageId);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * A plain text body for the message sent.
 */
	public String getMessageText() {
	  // The plain text body is held apart from the HTML body set through setMessageHTML.
	  return engine.getPlainText();
	}
	public void setMessageText(String messageText) throws TelteTixException {
  try {
      engine.setPlainText(messageText);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * Additional headers to include in the message.
 */
	public String getOtherHeaders() {
	  // Reads the engine's getBody, which appends the generated MIME headers to what setBody wrote.
	  return engine.getBody();
	}
	/**
	 * Stored through engine.setBody; the getter reads engine.getBody.
	 */
	public void setOtherHeaders(String otherHeaders) throws TelteTixException {
  try {
      engine.setBody(otherHeaders);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * Whether the HTML body is parsed.
 */
	public boolean isParseHTML() {
	  // ParseHTML maps to engine.streaming, which the constructor turns on.
	  return engine.streaming;
	}
	public void setParseHTML(boolean parseHTML) throws TelteTixException {
  try {
      engine.streaming = parseHTML;
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}


/**
 * A password for mail servers that ask for authentication.
 */
	public String getPassword() {
	  // Read from engine.authPassword; the setter goes through setAuthPassword.
	  return engine.authPassword;
	}
	public void setPassword(String password) throws TelteTixException {
  try {
      engine.setAuthPassword(password);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

/**
 * The priority of the message (one of the ep* constants).
 */
	public int getPriority() {
	  // Returns the raw priority code; the setter accepts any int.
	  return engine.priority;
	}
	public void setPriority(int priority) throws TelteTixException {
  try {
      engine.priority = priority;
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The address to which a read receipt is requested.
 */
	public String getReadReceiptTo() {
	  // Read receipts use the engine's dispositionTo field.
	  return engine.dispositionTo;
	}
	public void setReadReceiptTo(String readReceiptTo) throws TelteTixException {
  try {
      engine.setDispositionTo(readReceiptTo);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The email address at which the sender would prefer to receive replies.
 */
	public String getReplyTo() {
	  // Read directly from engine.replyTo; written through setReplyTo.
	  return engine.replyTo;
	}
	public void setReplyTo(String replyTo) throws TelteTixException {
  try {
      engine.setReplyTo(replyTo);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The email address of the intended message recipient.
 */
	public String getSendTo() {
	  // Delegates to engine.getTo and setTo; the constructor sets an empty string.
	  return engine.getTo();
	}
	public void setSendTo(String sendTo) throws TelteTixException {
  try {
      engine.setTo(sendTo);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The sensitivity of the message (one of the es* constants).
 */
	public int getSensitivity() {
	  // Returns the raw sensitivity code; the setter accepts any int.
	  return engine.sensitivity;
	}
	public void setSensitivity(int sensitivity) throws TelteTixException {
  try {
      engine.sensitivity = sensitivity;
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/**
 * The subject line of the message.
 */
	public String getSubject() {
	  // Read from engine.subject; written through setSubject.
	  return engine.subject;
	}
	public void setSubject(String subject) throws TelteTixException {
  try {
      engine.setSubject(subject);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}

  
/*
 * A timeout for the component.
 */
	public int getTimeout() { return engine.timeoutMode; }

	/**
	 * The getter reads engine.timeoutMode, which the constructor sets to 60.
	 */
	public void setTimeout(int timeout) throws TelteTixException { try { engine.setTimeoutMode(timeout);
} catch (XmlException ex) { throw new teltetix.TelteTixException(ex); } } 


/**
 * A user name for mail servers that ask for authentication.
 */
	public String getUser() {
	  // Read from engine.authUser; written through setAuthUser.
	  return engine.authUser;
	}
	public void setUser(String user) throws TelteTixException {
  try {
      engine.setAuthUser(user);
    }
    catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
	}



	/**
	 * A stored non-empty key is returned as it is; otherwise Field.lookupLicense is asked for one
	 * and its answer is stored.
	 */
	public String getRuntimeLicense() {
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      return runtimeLicense;
    }

    try {
      // Any exception from the lookup is ignored, leaving runtimeLicense as it was.
      runtimeLicense = Field.lookupLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass,new int[1]);
    } catch (Exception ex) {
    }

    // Callers get an empty string instead of null.
    return (runtimeLicense == null ? "" : runtimeLicense);
  }

  /**
   * A null or empty key is ignored. A non-empty key replaces the stored one. "-" is first stored,
   * then cleared to null, so the next getRuntimeLicense call looks a key up again. licenseChecked
   * is not reset, so a new key does not affect a check that has already passed.
   */
  public void setRuntimeLicense(String licenseKey) {
    if ((licenseKey != null && licenseKey.length() > 0)) {
      runtimeLicense = licenseKey;
    }
    if ("-".equals(licenseKey))
    	runtimeLicense = null;
  }


  /**
   * Adds a file to the attachments of the message.
   */

  public void addAttachment(String path) throws TelteTixException {
    // The path is handed to engine.addAttachment after the license check.
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      engine.addAttachment(path);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Passes a configuration string to the component and returns the result.
   */

  public String config(String configurationString) throws TelteTixException {
    // Returns whatever string the engine produces for the configuration setting.
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      return engine.config(configurationString);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Connects to the mail server.
   */

  public void connect() throws TelteTixException {
    // Opens the connection through the engine after the one-time license check.
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      engine.connect();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Disconnect from the mail server.
   */

  public void disconnect() throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      engine.disconnect();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Processes pending events.
   */

  public void doEvents() throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Delegates to engine.waitShort.
      engine.waitShort();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Interrupts the current operation.
   */

  public void interrupt() throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Delegates to engine.cancel.
      engine.cancel();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Sends queued messages.
   */

  public void processQueue(String queue) throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // The queue argument goes to engine.sendQueue.
      engine.sendQueue(queue);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Queues the message for later sending.
   */

  public String queue(String path) throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Returns the string the engine produces for the queued message.
      return engine.queueMessage(path);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Resets the message headers.
   */

  public void resetHeaders() throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Delegates to engine.reset.
      engine.reset();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Sends the message.
   */

  public void send() throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Sends through the engine; transfer and status callbacks arrive through the fire methods
      // below.
      engine.send();
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Sets the HTML body of the message from a stream.
   */

  public void setMessageHTMLStream(InputStream messageHTMLStream) throws TelteTixException {
    try {
      if (!licenseChecked) {
          Field.checkLicense(42, mailerClass == null ? (mailerClass = loadClass("teltetix.Htmlmailer")) : mailerClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Loads the HTML body from the stream through engine.loadStream.
      engine.loadStream(messageHTMLStream);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  public void writeObject(ObjectOutputStream out) throws IOException {
  }

  public void readObject(ObjectInputStream inp) throws IOException, ClassNotFoundException {
  }

  /**
   * Engine callback. Any Throwable from the listener is rethrown as ListenerException; because no
   * throws clause is declared, that type is unchecked.
   */
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (eventListener != null) {
      HtmlmailerConnectionStatusEvent e = new HtmlmailerConnectionStatusEvent(this);
      e.connectionEvent = connectionEvent;
      e.statusCode = statusCode;
      e.description = description ;
      try {
        eventListener.connectionStatus(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  /**
   * Builds an end-transfer event carrying only the direction.
   */
  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      HtmlmailerEndTransferEvent e = new HtmlmailerEndTransferEvent(this);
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
   * Builds an error event with the engine's code and description.
   */
  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      HtmlmailerErrorEvent e = new HtmlmailerErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description ;
      try {
        eventListener.error(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  /**
   * Builds a protocol-trail event with its direction and the text of the line.
   */
  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      HtmlmailerPITrailEvent e = new HtmlmailerPITrailEvent(this);
      e.direction = direction;
      e.message = message ;
      try {
        eventListener.PITrail(e);
      }
      catch (Throwable t) {
        throw new ListenerException(t);
      }
    }
  }

  /**
   * Builds a start-transfer event carrying only the direction.
   */
  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      HtmlmailerStartTransferEvent e = new HtmlmailerStartTransferEvent(this);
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
   * Builds a progress event with the direction, the running byte count and the percent done.
   */
  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if (eventListener != null) {
      HtmlmailerTransferEvent e = new HtmlmailerTransferEvent(this);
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

  /** The SMTP engine's EXPN reply; Htmlmailer has no expand event, so it is dropped. */
  public void fireExpand(String address) {
  }


	/**
	 * There is one listener slot, so a new listener replaces the old one;
	 * TooManyListenersException is declared but never thrown here.
	 */
	public synchronized void addHtmlmailerEventListener(HtmlmailerEventListener listener) throws java.util.TooManyListenersException {
    this.eventListener = listener;
  }
  /**
   * Clears the slot whatever listener is passed, even one that was never added.
   */
  public synchronized void removeHtmlmailerEventListener(HtmlmailerEventListener listener) {
    this.eventListener = null;
  }




  /**
   * A static Class cache shared by all instances; the license calls fill it on first use.
   */
  public static Class mailerClass;

  /**
   * ClassNotFoundException becomes NoClassDefFoundError, an Error, so the XmlException handlers in
   * the calling methods do not catch it.
   */
  public static Class loadClass(String class_name) {
    try {
      return Class.forName(class_name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
