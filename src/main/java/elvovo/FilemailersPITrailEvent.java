package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.firePITrail; direction 0 client, 1 server, 2 information.
 */
public class FilemailersPITrailEvent extends EventObject {
  public int direction = 0;
  public String message = null;

  public FilemailersPITrailEvent(Object source) {
    super(source);
  }
}
