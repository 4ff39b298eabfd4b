package teltetix;

/**
 * Each handler is empty, so a subclass overrides only the events it needs.
 */
public class DefaultWebformEventListener
	implements WebformEventListener
{

	/**
	 * This event is fired immediately after a connection completes.
	 */
	public void connected(WebformConnectedEvent e){}

	/**
	 * This event is fired to indicate changes in the connection state.
	 */
	public void connectionStatus(WebformConnectionStatusEvent e){}

	/**
	 * This event is fired when the connection is closed.
	 */
	public void disconnected(WebformDisconnectedEvent e){}

	/**
	 * This event signals the end of a file transfer.
	 */
	public void endTransfer(WebformEndTransferEvent e){}

	/**
	 * Information about errors during data delivery.
	 */
	public void error(WebformErrorEvent e){}

	/**
	 * This event is fired when a response header is received.
	 */
	public void header(WebformHeaderEvent e){}

	/**
	 * This event is fired if the browser encounters a redirection response from the server.
	 */
	public void redirect(WebformRedirectEvent e){}

	/**
	 * Fired every time the server sends a "Set-Cookie" header.
	 */
	public void setCookie(WebformSetCookieEvent e){}

	/**
	 * This event is fired immediately before a file is about to be transfered.
	 */
	public void startTransfer(WebformStartTransferEvent e){}

	/**
	 * This event is fired whenever a status line is received from the server.
	 */
	public void status(WebformStatusEvent e){}

	/**
	 * This event fires while a file is uploading or downloading.
	 */
	public void transfer(WebformTransferEvent e){}

}
