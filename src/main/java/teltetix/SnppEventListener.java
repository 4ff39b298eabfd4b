/*
 * Three callbacks, connectionStatus, error and PITrail, each taking its own Snpp event object.
 */
package teltetix;

import java.util.EventListener;

public interface SnppEventListener extends EventListener {
  public void connectionStatus(SnppConnectionStatusEvent event);
  public void error(SnppErrorEvent event);
  public void PITrail(SnppPITrailEvent event);
}
