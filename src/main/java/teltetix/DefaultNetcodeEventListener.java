/*
 * Implements NetcodeEventListener with empty error and progress methods for subclasses to
 * override.
 */
package teltetix;

public class DefaultNetcodeEventListener implements NetcodeEventListener {
  public void error(NetcodeErrorEvent e) {};
  public void progress(NetcodeProgressEvent e) {};
}
