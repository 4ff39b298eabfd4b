package elvovo;

import java.util.EventObject;

/**
 * accept arrives holding the library's verdict; Filemailers reads back whatever the listener
 * leaves.
 */
public class FilemailersSSLServerAuthenticationEvent extends EventObject {
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;

  public FilemailersSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
