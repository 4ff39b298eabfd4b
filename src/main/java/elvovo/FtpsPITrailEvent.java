package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.firePITrail with the trimmed command or reply text.
 */
public class FtpsPITrailEvent extends EventObject {
  public int direction = 0;
  public String message = null;

  public FtpsPITrailEvent(Object source) {
    super(source);
  }
}
