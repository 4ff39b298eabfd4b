/*
 * Data received on one daemon connection: the connection id, the bytes and an EOL flag defaulting
 * to false.
 */
package teltetix;

import java.util.EventObject;

public class IpdaemonDataInEvent extends EventObject {

  public String connectionId = null;
  public byte[] text = null;
  public boolean EOL = false;

  public IpdaemonDataInEvent(Object source) {
    super(source);
  }
}
