/*
 * Checked exception that copies the message and code of an XmlException; the cause is kept only
 * when that exception is a WrappedException.
 */
package teltetix;

import TalvoLio.WrappedException;
import TalvoLio.XmlException;

public class TelteTixException extends Exception {

  public TelteTixException(XmlException ex) {
    super(ex.getMessage(), ex instanceof WrappedException ? ex.getCause() : null);
    this.code = ex.code;
  }

  private int code;

  public int getCode() {
    return code;
  }
}
