package teltetix;

/**
 * Same no-op pattern as the other listeners, plus an upload progress callback.
 */
public class DefaultWebuploadEventListener
	implements WebuploadEventListener
{

	/**
	 * This event is fired immediately after a connection completes.
	 */
	public void connected(WebuploadConnectedEvent e){}

	/**
	 * This event is fired to indicate changes in the connection state.
	 */
	public void connectionStatus(WebuploadConnectionStatusEvent e){}

	/**
	 * This event is fired when the connection is closed.
	 */
	public void disconnected(WebuploadDisconnectedEvent e){}

	/**
	 * This event signals the end of a file transfer.
	 */
	public void endTransfer(WebuploadEndTransferEvent e){}

	/**
	 * Information about errors during data delivery.
	 */
	public void error(WebuploadErrorEvent e){}

	/**
	 * This event is fired when a response header is received.
	 */
	public void header(WebuploadHeaderEvent e){}

	/**
	 * This event is fired if the browser encounters a redirection response from the server.
	 */
	public void redirect(WebuploadRedirectEvent e){}

	/**
	 * Fired every time the server sends a "Set-Cookie" header.
	 */
	public void setCookie(WebuploadSetCookieEvent e){}

	/**
	 * This event is fired immediately before a file is about to be transfered.
	 */
	public void startTransfer(WebuploadStartTransferEvent e){}

	/**
	 * This event is fired whenever a status line is received from the server.
	 */
	public void status(WebuploadStatusEvent e){}

	/**
	 * This event fires while a file is uploading or downloading.
	 */
	public void transfer(WebuploadTransferEvent e){}

	/**
	 * This event fires while a file is being uploaded.
	 */
	public void uploadProgress(WebuploadUploadProgressEvent e){}

}
