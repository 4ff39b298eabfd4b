/*
 * No-op SnppEventListener whose callbacks subclasses override only as needed.
 */
package teltetix;

public class DefaultSnppEventListener implements SnppEventListener {

  public void connectionStatus(SnppConnectionStatusEvent e) {}

  public void error(SnppErrorEvent e) {}

  public void PITrail(SnppPITrailEvent e) {}

}
