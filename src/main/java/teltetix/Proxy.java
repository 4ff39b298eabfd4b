/*
 * Wraps a ProxySettings object as proxy configuration: getters read its public fields, and the
 * setters for scheme, password, server and user call its setter methods, while setPort assigns the
 * port field directly. The public settings field is the object this class reads and edits, so a
 * Proxy built from existing settings changes that same object. clone, by contrast, builds a new
 * Proxy over a cloned settings object.
 */
package teltetix;

import TalvoLio.XmlException;
import TalvoLio.ProxySettings;

public class Proxy implements Cloneable {
  /**
   * Shared, not copied: the second constructor keeps the caller's object as is.
   */
  public ProxySettings settings;

  // Auth schemes
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;

  // Constructor
  public Proxy() {
    super();
    settings = new ProxySettings();
  }

  // Constructor
  public Proxy(ProxySettings settings) {
    super();
    this.settings = settings;
  }

  // public  methods
  public int getAuthScheme() {
    return settings.authScheme;
  }

  public void setAuthScheme(int value) throws TelteTixException {
    try {
      // Internal XmlExceptions are rethrown as TelteTixException, as in every setter here.
      settings.setAuthScheme(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPassword() {
    return settings.password;
  }

  public void setPassword(String value) throws TelteTixException {
    try {
      settings.setPassword(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public int getPort() {
    return settings.port;
  }

  public void setPort(int value) throws TelteTixException {
    try {
      settings.port = value;
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getServer() {
    return settings.server;
  }

  public void setServer(String value) throws TelteTixException {
    try {
      settings.setServer(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getUser() {
    return settings.user;
  }

  public void setUser(String value) throws TelteTixException {
    try {
      settings.setUser(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      // Wraps settings.clone() in a new Proxy; any exception, including a failed cast, makes clone
      // return null.
      return new Proxy((ProxySettings)settings.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
