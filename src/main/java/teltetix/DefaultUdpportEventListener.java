/*
 * No-op UdpportEventListener; override dataIn, error or readyToSend only as needed.
 */
package teltetix;

public class DefaultUdpportEventListener implements UdpportEventListener {

  public void dataIn(UdpportDataInEvent e) {}

  public void error(UdpportErrorEvent e) {}

  public void readyToSend(UdpportReadyToSendEvent e) {}

}
