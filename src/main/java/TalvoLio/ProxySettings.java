package TalvoLio;

/**
 * HTTP proxy: server, port, credentials and the authorization header built from them.
 * authScheme: 0 Basic, 1 Digest, 3 none, 4 NTLM. type (ProxySSL): 0 automatic, 1 always,
 * 2 never, 3 tunnel.
 */
public class ProxySettings implements Cloneable {
  public String server = "";
  public int port = 80;
  public String user = "";
  public String password = "";
  public String authorization = "";
  public int authScheme = 0;
  public int type = 0;

  public void setServer(String server) {
    // The setters turn null into "".
    this.server = StringUtil.normalize(server);
  }

  public void setUser(String user) {
    this.user = StringUtil.normalize(user);
  }

  public void setPassword(String password) {
    this.password = StringUtil.normalize(password);
  }

  public void setAuthorization(String authorization) {
    this.authorization = StringUtil.normalize(authorization);
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = authScheme;
  }

  /**
   * All fields are Strings and ints, so the shallow copy shares nothing that can change.
   */
  public Object clone() {
    try {
      return super.clone();
    }
    catch(CloneNotSupportedException e) {
      // Not reached while the class implements Cloneable.
      return null;
    }
  }
}
