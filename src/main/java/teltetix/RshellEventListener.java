/*
 * Callback interface for Rshell events; an implementer must define all six handlers, and each one
 * receives its matching event object.
 */
package teltetix;

import java.util.EventListener;

public interface RshellEventListener extends EventListener {

	public void connected(RshellConnectedEvent e);
	public void connectionStatus(RshellConnectionStatusEvent e);
	public void disconnected(RshellDisconnectedEvent e);
	public void error(RshellErrorEvent e);
	public void stderr(RshellStderrEvent e);
	public void stdout(RshellStdoutEvent e);

}
