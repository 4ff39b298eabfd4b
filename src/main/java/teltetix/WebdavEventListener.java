/*
 * Declares the callbacks a listener must implement to receive this source's events; each of the
 * thirteen methods takes its own event type, whose public fields carry that event's data. Because
 * an interface has no defaults here, an implementor must define every method, even ones it
 * ignores.
 */
package teltetix;

import java.util.EventListener;

public interface WebdavEventListener extends EventListener {

  public abstract void connected(WebdavConnectedEvent e);
  public abstract void connectionStatus(WebdavConnectionStatusEvent e);
  public abstract void dirList(WebdavDirListEvent e);
  public abstract void disconnected(WebdavDisconnectedEvent e);
  public abstract void endTransfer(WebdavEndTransferEvent e);
  public abstract void error(WebdavErrorEvent e);
  public abstract void header(WebdavHeaderEvent e);
  public abstract void redirect(WebdavRedirectEvent e);
  public abstract void resourceProperties(WebdavResourcePropertiesEvent e);
  public abstract void setCookie(WebdavSetCookieEvent e);
  public abstract void startTransfer(WebdavStartTransferEvent e);
  public abstract void status(WebdavStatusEvent e);
  public abstract void transfer(WebdavTransferEvent e);

}
