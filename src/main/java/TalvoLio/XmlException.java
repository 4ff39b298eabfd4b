package TalvoLio;

/**
 * Unchecked, so callers need not declare it.
 */
public class XmlException extends RuntimeException{

  /*fields*/

  /** Error code. */
  public int code;

  /** String containing a detailed message describing the possible cause of
    the error. */
  public String message = "";

  /* used to store the underlying cause of the exception */
  public Throwable cause;

  /*constructors*/
  public XmlException(int code, String message){
    this.code = code;
    this.message = message;
  }

  public XmlException(Throwable t){
    // Wrapped throwables always get code 700 and a "System error: " prefix.
    this(700, "System error: " + t.toString());
    cause = t;
  }

  public XmlException(Throwable t, int code, String message){
    this.code = code;
    this.message = message;
    cause = t;
  }

  public Throwable getCause() {
    return cause;
  }

  /*properties*/

  /** This property returns a string containing a short description of the exception. */
  public String getMessage() {
    // Returns the message field, since the superclass is never given a message.
    return message;
  }

  public static String messageOf(Exception e) {
    return e.getMessage();
  }

  //end XmlException class
}
