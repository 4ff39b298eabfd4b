package TalvoLio;

/**
 * Firewall (HTTP CONNECT proxy or SOCKS) to connect through: type 0 none, 1 HTTP CONNECT,
 * 2 SOCKS4, 3 SOCKS5, 4 SOCKS4A. credentials is the Base64 form of "user:password".
 */
public class FirewallSettings implements Cloneable {
  public int type = 0;
  public String host = "";
  public int port = 0;
  public String userName = "";
  public String password = "";
  public String credentials = "";
  public boolean connected = false;

  public void setType(int type) {
    this.type = type;
  }

  public void setHost(String host) {
    this.host = StringUtil.normalize(host);
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setUser(String user) {
    userName = StringUtil.normalize(user);
    updateCredentials();
  }

  public void setPassword(String password) {
    this.password = StringUtil.normalize(password);
    updateCredentials();
  }

  private void updateCredentials() {
    // Recomputed on every user or password change, so either order works. Both empty gives "".
    credentials = userName.length() == 0 && password.length() == 0 ? "" : StringUtil.encodeText(1, userName + ":" + password);
  }

  public Object clone() {
    try {
      // A shallow copy is enough, since all fields are Strings or primitives.
      return super.clone();
    }
    catch(CloneNotSupportedException e) {
      // Cannot happen, since the class implements Cloneable.
      return null;
    }
  }
}
