/*
 * Callbacks for error and progress events; an implementer must define both handlers.
 */
package teltetix;

import java.util.EventListener;

public interface NetcodeEventListener extends EventListener {
  // Public methods
  public void error(NetcodeErrorEvent event);
  public void progress(NetcodeProgressEvent event);
}
