package teltetix;

/**
 * Empty handlers, so a subclass reacts only to the events it overrides.
 */
public class DefaultWhoisEventListener
	implements WhoisEventListener
{

	/**
	 * This event is fired when the connection to the remote host is established.
	 */
	public void connected(WhoisConnectedEvent e){}

	/**
	 * This event shows the state of the connection during connect and disconnect.
	 */
	public void connectionStatus(WhoisConnectionStatusEvent e){}

	/**
	 * This event is fired when the connection to the remote host is closed.
	 */
	public void disconnected(WhoisDisconnectedEvent e){}

	/**
	 * This event is fired in case of an error.
	 */
	public void error(WhoisErrorEvent e){}

}
