package elvovo;

import java.util.EventObject;

/**
 * Carries only its source; it adds no fields of its own.
 */
public class FtpsDirListEvent extends EventObject {

  public FtpsDirListEvent(Object source) {
    super(source);
  }
}
