package teltetix;

import TalvoLio.e;
import TalvoLio.y;

/**
 * Public wrapper over proxy settings; every getter and setter goes straight to the shared settings
 * object.
 */
public class Proxy implements Cloneable {
  public y settings;

  // Auth schemes
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;

  // Constructor
  public Proxy() {
    super();
    settings = new y();
  }

  // Constructor
  public Proxy(y settings) {
    super();
    this.settings = settings;
  }

  // public  methods
  public int getAuthScheme() {
    return settings.n;
  }

  public void setAuthScheme(int value) throws TelteTixException {
    try {
      // Internal exceptions of type e are rethrown as TelteTixException, as in every setter here.
      settings.a(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPassword() {
    return settings.i;
  }

  public void setPassword(String value) throws TelteTixException {
    try {
      settings.b(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public int getPort() {
    return settings.j;
  }

  public void setPort(int value) throws TelteTixException {
    try {
      // Unlike the other setters, the port is written directly with no validating call.
      settings.j = value;
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getServer() {
    return settings.k;
  }

  public void setServer(String value) throws TelteTixException {
    try {
      settings.c(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getUser() {
    return settings.m;
  }

  public void setUser(String value) throws TelteTixException {
    try {
      settings.d(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      return new Proxy((y)settings.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
