/*
 * Two callbacks, error and packetIn, each taking its own Syslog event type.
 */
package teltetix;

import java.util.EventListener;

public interface SyslogEventListener extends EventListener {
  public void error(SyslogErrorEvent event);
  public void packetIn(SyslogPacketInEvent event);
}
