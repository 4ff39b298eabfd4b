/*
 * Ties each of four numeric codes to a fixed text. When no message was passed, getMessage fills
 * the inherited message field on its first call and returns that text from then on.
 */
package JalteNix;

public class BerError extends BerException {
  public static final int ERR_ENCODE = 445;
  public static final int ERR_DECODE = 446;
  public static final int ERR_NO_DATA = 447;
  /**
   * readHeader raises this code for multi-byte tags.
   */
  public static final int ERR_VERSION = 305;

  public BerError(int errorCode, String message) {
    super(errorCode, message);
  }

  public BerError(int errorCode) {
    super(errorCode, null);
  }

  public String getMessage() {
    if (message == null) {
      switch (errorCode) {
        case ERR_NO_DATA:
          message = "No more data.";
          break;
        case ERR_ENCODE:
          message = "Error encoding.";
          break;
        case ERR_DECODE:
          message = "Error decoding.";
          break;
        case ERR_VERSION:
          message = "Unsupported version.";
          break;
        default:
          super.getMessage();
          break;
      }
    }
    return message;
  }
}
