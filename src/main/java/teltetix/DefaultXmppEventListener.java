package teltetix;

/**
 * No-op handlers, so messages, presence and subscription requests are ignored unless overridden.
 */
public class DefaultXmppEventListener
	implements XmppEventListener
{

	/**
	 * This event fires whenever the status of one of the buddies updates.
	 */
	public void buddyUpdate(XmppBuddyUpdateEvent e){}

	/**
	 * This event is fired immediately after a connection completes.
	 */
	public void connected(XmppConnectedEvent e){}

	/**
	 * This event is fired to indicate changes in the connection state.
	 */
	public void connectionStatus(XmppConnectionStatusEvent e){}

	/**
	 * This event is fired when the connection to the remote XMPP server is closed.
	 */
	public void disconnected(XmppDisconnectedEvent e){}

	/**
	 * This event is fired in case of an error.
	 */
	public void error(XmppErrorEvent e){}

	/**
	 * Fired whenever an IQ message is received.
	 */
	public void IQ(XmppIQEvent e){}

	/**
	 * Fired when a message is received.
	 */
	public void messageIn(XmppMessageInEvent e){}

	/**
	 * Fired when structured text or "control" lines are sent to and received from the server.
	 */
	public void PITrail(XmppPITrailEvent e){}

	/**
	 * Fired whenever presence information is received.
	 */
	public void presence(XmppPresenceEvent e){}

	/**
	 * Fired when a subscription request is received.
	 */
	public void subscriptionRequest(XmppSubscriptionRequestEvent e){}

	/**
	 * This event fires whenever a buddy has become "synchronized" with the component.
	 */
	public void sync(XmppSyncEvent e){}

}
