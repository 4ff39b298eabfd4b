/*
 * Implements IpinfoEventListener with empty error and requestComplete methods for subclasses.
 */
package teltetix;

public class DefaultIpinfoEventListener implements IpinfoEventListener {
  public void error(IpinfoErrorEvent e) {};
  public void requestComplete(IpinfoRequestCompleteEvent e) {};
}
