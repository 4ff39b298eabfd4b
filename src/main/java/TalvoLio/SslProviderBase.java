package TalvoLio;

/**
 * The first SSL provider FirewallControl tries: the JDK's JSSE, as JsseProviderBase.
 */
public class SslProviderBase extends JsseProviderBase {

  public SslProviderBase(EventLoopClient client, Object lock) {
    super(client, lock);
  }
}
