/*
 * Implements MxEventListener with empty error and response methods for subclasses to override.
 */
package teltetix;

public class DefaultMxEventListener implements MxEventListener {
  public void error(MxErrorEvent e) {};
  public void response(MxResponseEvent e) {};
}
