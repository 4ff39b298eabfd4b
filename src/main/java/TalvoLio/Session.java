package TalvoLio;

/** One part of a fetched mail message (its structure, not its data); held by teltetix.MessagePart. */
public class Session implements Cloneable {

  public String id = "";
  public String contentType = "";
  public String contentEncoding = "";
  public String fileName = "";
  public String multipartMode = "";
  public String parameters = "";
  public int size = 0;

  public Object clone() throws CloneNotSupportedException {
    // Shallow copy; all fields are Strings and an int, so the copy shares nothing that can change.
    return super.clone();
  }
}
