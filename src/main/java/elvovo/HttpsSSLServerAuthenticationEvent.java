package elvovo;

import java.util.EventObject;

public class HttpsSSLServerAuthenticationEvent extends EventObject {
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  /**
   * Starts as the library's verdict; what remains after the callback decides.
   */
  public boolean accept = false;

  public HttpsSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
