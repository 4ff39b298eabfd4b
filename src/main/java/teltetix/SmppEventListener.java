/*
 * Callback interface for SMPP events; an implementer must define all seven handlers, including
 * incoming messages, message status and per-PDU trail reports.
 */
package teltetix;

import java.util.EventListener;

public interface SmppEventListener extends EventListener {

	public void connected(SmppConnectedEvent e);
	public void connectionStatus(SmppConnectionStatusEvent e);
	public void disconnected(SmppDisconnectedEvent e);
	public void error(SmppErrorEvent e);
	public void messageIn(SmppMessageInEvent e);
	public void messageStatus(SmppMessageStatusEvent e);
	public void PITrail(SmppPITrailEvent e);

}
