package teltetix;

import TalvoLio.FirewallSettings;
import TalvoLio.XmlException;

/**
	The Firewall type represents a firewall configuration.
*/
public class Firewall implements Cloneable {
  /**
   * The values 0 to 3 are the codes accepted by setFirewallType and returned by getFirewallType.
   */
  public static final int fwNone = 0;
  public static final int fwTunnel = 1;
  public static final int fwSOCKS4 = 2;
  public static final int fwSOCKS5 = 3;

  /**
   * Public so FirewallList can unwrap to the core object.
   */
  public FirewallSettings delegate = null;

  /**
	 * This type is used to provide connection information about the firewall to be used for connections.
	 *
	 */
  public Firewall() {
    delegate = new FirewallSettings();
  }

  /**
   * Shares the core object, so settings changed here are seen by whoever holds that core.
   */
  public Firewall(FirewallSettings delegate) {
    this.delegate = delegate;
  }

  /**
	 * Determines the type of firewall to connect through.
	 *
	 */
  public int getFirewallType() {
    return delegate.type;
  }

  /**
   * The core setter validates the type; its XmlException is rethrown as TelteTixException.
   */
  public void setFirewallType(int firewallType) throws TelteTixException {
    try {
      delegate.setType(firewallType);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * This is the name or IP address of the firewall.
	 *
	 */
  public String getHost() {
    return delegate.host;
  }

  public void setHost(String host) throws TelteTixException {
    try {
      delegate.setHost(host);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * This is the password to be submitted for authentication to the firewall.
	 *
	 */
  public String getPassword() {
    // Returns the stored password as plain text from the core field.
    return delegate.password;
  }

  public void setPassword(String password) throws TelteTixException {
    try {
      delegate.setPassword(password);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * This is the port for the firewall.
	 *
	 */
  public int getPort() {
    return delegate.port;
  }

  /**
   * A rejected port reaches callers as TelteTixException.
   */
  public void setPort(int port) throws TelteTixException {
    try {
      delegate.setPort(port);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * This is the username to be submitted for authentication to the firewall.
	 *
	 */
  public String getUser() {
    return delegate.userName;
  }

  public void setUser(String user) throws TelteTixException {
    try {
      delegate.setUser(user);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
   * Returns null if the core clone fails.
   */
  public Object clone() {
    try {
      return new Firewall((FirewallSettings) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
