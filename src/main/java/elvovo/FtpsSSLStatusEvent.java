package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.fireSSLStatus with the negotiated protocol and cipher suite.
 */
public class FtpsSSLStatusEvent extends EventObject {
  public String message = null;

  public FtpsSSLStatusEvent(Object source) {
    super(source);
  }
}
