/*
 * Callback interface for Rexec events; an implementer must define all six handlers, and each one
 * receives its matching event object.
 */
package teltetix;

import java.util.EventListener;

public interface RexecEventListener extends EventListener {

	public void connected(RexecConnectedEvent e);
	public void connectionStatus(RexecConnectionStatusEvent e);
	public void disconnected(RexecDisconnectedEvent e);
	public void error(RexecErrorEvent e);
	public void stderr(RexecStderrEvent e);
	public void stdout(RexecStdoutEvent e);

}
