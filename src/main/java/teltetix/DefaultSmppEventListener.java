/*
 * Empty implementations of each SmppEventListener callback. Subclass it and override only the Smpp
 * events you need; the rest do nothing.
 */
package teltetix;

public class DefaultSmppEventListener implements SmppEventListener {

  public void connected(SmppConnectedEvent e) {}

  public void connectionStatus(SmppConnectionStatusEvent e) {}

  public void disconnected(SmppDisconnectedEvent e) {}

  public void error(SmppErrorEvent e) {}

  public void messageIn(SmppMessageInEvent e) {}

  public void messageStatus(SmppMessageStatusEvent e) {}

  public void PITrail(SmppPITrailEvent e) {}

}
