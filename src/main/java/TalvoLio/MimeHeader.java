package TalvoLio;

/**
 * One message header: field name and value.
 */
public class MimeHeader implements Cloneable {
  public String field = "";
  public String value = "";

  public MimeHeader() {
  }

  public MimeHeader(String field, String value) {
    // Stored as given, so null arguments stay null, unlike the no-argument constructor.
    this.field = field;
    this.value = value;
  }

  public Object clone() {
    return new MimeHeader(field, value);
  }
}
