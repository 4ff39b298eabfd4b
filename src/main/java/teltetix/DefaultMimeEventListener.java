/*
 * Implements MimeEventListener with empty error, header and progress methods for subclasses.
 */
package teltetix;

public class DefaultMimeEventListener implements MimeEventListener {
  public void error(MimeErrorEvent e) {};
  public void header(MimeHeaderEvent e) {};
  public void progress(MimeProgressEvent e) {};
}
