/*
 * Callback interface with thirteen handlers, covering connection, error, HTTP status, header,
 * cookie, redirect, OPML and transfer progress. An implementer must define every one, and each
 * receives its matching event object whose public fields hold the reported values.
 */
package teltetix;

import java.util.EventListener;

public interface RssEventListener extends EventListener {

	public void connected(RssConnectedEvent e);
	public void connectionStatus(RssConnectionStatusEvent e);
	public void disconnected(RssDisconnectedEvent e);
	public void endTransfer(RssEndTransferEvent e);
	public void error(RssErrorEvent e);
	public void header(RssHeaderEvent e);
	public void OPMLHeader(RssOPMLHeaderEvent e);
	public void OPMLOutline(RssOPMLOutlineEvent e);
	public void redirect(RssRedirectEvent e);
	public void setCookie(RssSetCookieEvent e);
	public void startTransfer(RssStartTransferEvent e);
	public void status(RssStatusEvent e);
	public void transfer(RssTransferEvent e);

}
