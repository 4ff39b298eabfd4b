/*
 * No-op SyslogEventListener; subclasses override error or packetIn as needed.
 */
package teltetix;

public class DefaultSyslogEventListener implements SyslogEventListener {

  public void error(SyslogErrorEvent e) {}

  public void packetIn(SyslogPacketInEvent e) {}

}
