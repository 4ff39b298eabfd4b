/*
 * Implements DnsEventListener with empty error and response methods for subclasses to override.
 */
package teltetix;

public class DefaultDnsEventListener implements DnsEventListener {
  public void error(DnsErrorEvent e) {};
  public void response(DnsResponseEvent e) {};
}
