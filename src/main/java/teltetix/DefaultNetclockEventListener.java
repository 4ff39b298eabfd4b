/*
 * Implements NetclockEventListener; its one error method is empty, so errors are dropped unless
 * overridden.
 */
package teltetix;

public class DefaultNetclockEventListener implements NetclockEventListener {
  public void error(NetclockErrorEvent e) {};
}
