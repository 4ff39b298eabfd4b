/*
 * Implements each WebdavEventListener callback as an empty method, so a subclass can override only
 * the events it needs, such as dirList or resourceProperties. Every other event reaches this class
 * and is dropped, and nothing is stored between calls.
 */
package teltetix;

public class DefaultWebdavEventListener implements WebdavEventListener {

  public void connected(WebdavConnectedEvent e) {}

  public void connectionStatus(WebdavConnectionStatusEvent e) {}

  public void dirList(WebdavDirListEvent e) {}

  public void disconnected(WebdavDisconnectedEvent e) {}

  public void endTransfer(WebdavEndTransferEvent e) {}

  public void error(WebdavErrorEvent e) {}

  public void header(WebdavHeaderEvent e) {}

  public void redirect(WebdavRedirectEvent e) {}

  public void resourceProperties(WebdavResourcePropertiesEvent e) {}

  public void setCookie(WebdavSetCookieEvent e) {}

  public void startTransfer(WebdavStartTransferEvent e) {}

  public void status(WebdavStatusEvent e) {}

  public void transfer(WebdavTransferEvent e) {}

}
