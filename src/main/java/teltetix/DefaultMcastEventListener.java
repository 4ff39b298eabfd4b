/*
 * Implements McastEventListener with three empty methods, so subclasses override only what they
 * need.
 */
package teltetix;

public class DefaultMcastEventListener implements McastEventListener {
  public void dataIn(McastDataInEvent e) {};
  public void error(McastErrorEvent e) {};
  public void readyToSend(McastReadyToSendEvent e) {};
}
