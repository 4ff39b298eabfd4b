package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.fireError, for example with code 100 when QUIT fails.
 */
public class FtpsErrorEvent extends EventObject {
  public int errorCode = 0;
  public String description = null;

  public FtpsErrorEvent(Object source) {
    super(source);
  }
}
