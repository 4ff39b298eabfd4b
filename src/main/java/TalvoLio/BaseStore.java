package TalvoLio;

/**
 * Base of the certificate store: the owning component, and the blank line (CRLF CRLF) that ends
 * the header block of a PEM section.
 */
public class BaseStore extends SharedConstants {

  /**
   * This is the same array as DOUBLE_CRLF_BYTES, so a write to one shows in both.
   */
  public static final byte[] LINE_BREAK = DOUBLE_CRLF_BYTES;

  public Object owner;

  public BaseStore(Object owner) {
    this.owner = owner;
  }
}
