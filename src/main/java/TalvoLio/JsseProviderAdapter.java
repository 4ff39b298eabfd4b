/*
 * Connects a JsseProviderBase to a FirewallControl: certificate checks, log messages and handshake
 * results are forwarded under the provider's lock to onFilterData, dispatchLog and onSslHandshake,
 * with certificate checks passed on only while the control is connecting or connected.
 */
package TalvoLio;

public class JsseProviderAdapter extends JsseProviderBase
{
  private final FirewallControl owner;

    public JsseProviderAdapter(FirewallControl owner, EventLoopClient client, Object eventMonitor)  throws Exception {
     super(client, eventMonitor);
     this.owner = (FirewallControl) owner;
  }

  public void filterResponse(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    synchronized (lock) {
      // only while connecting or connected
      if (FirewallControl.getState(owner) != 1 && FirewallControl.getState(owner) != 2)
        return;

      owner.onFilterData(certEncoded,certSubject,certIssuer,status,accept);
    }
  }

  public void log(String message) {
    synchronized (lock) {
      owner.dispatchLog(message);
    }
  }

   public void onError(XmlException e, Object session, Object providerObject) {
    synchronized (lock) {
      owner.onSslHandshake(e,session,providerObject);
    }
  }

}
