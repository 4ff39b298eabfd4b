package TalvoLio;

/**
 * Raised when the deflate engine cannot take or give out its data.
 */
public class DeflateException extends java.io.IOException
{
  /**
   * Extends IOException so stream code handles it along with its other I/O errors.
   */
  public DeflateException(String message)
  {
    super(message);
  }
}
