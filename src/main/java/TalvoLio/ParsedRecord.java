package TalvoLio;

/**
 * Fields are public and may be changed directly; clone copies each field, so the copy shares the
 * same String objects.
 */
public class ParsedRecord implements Cloneable {

  public String name;
  public String value;
  public String type;
  public String source;
  public String label;
  public int count;

  /**
   * @param name
   * @param value
   * @param type
   * @param source
   * @param label
   * @param count
   */
  public ParsedRecord(String name, String value, String type, String source, String label, int count) {
      this.name = name;
      this.value = value;
      this.type = type;
      this.source = source;
      this.label = label;
      this.count = count;
    }

  /**
   * Creates a record with empty strings and a count of zero.
   */
  public ParsedRecord() {
      // Empty strings rather than null, so the fields can be read without a null check.
      this.name = "";
      this.value = "";
      this.type = "";
      this.source = "";
      this.label = "";
      this.count = 0;
    }

  /**
   * Returns a copy of the object.
   *
   *
   * @return
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
