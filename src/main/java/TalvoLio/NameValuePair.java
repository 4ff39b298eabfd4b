/*
 * Parses one "name=value" string: both sides are trimmed, and the value loses its surrounding
 * double quotes. A bracketed number in the name is removed from it and kept as index, so "item[3]
 * = \"x y\"" gives name "item", index 3 and value "x y". The as-methods convert the value and
 * throw XmlException 202 on text they reject.
 */
package TalvoLio;

public class NameValuePair {

  public boolean valueless;
  public String name, value;
  private int index = -1;

  public NameValuePair(String s) {
    // Null or empty input leaves name and value null and valueless false.
    if (s == null || s.length() == 0)
      return;

    int separator = s.indexOf("=");
    valueless = separator == -1;

    if (valueless)
      name = s.trim();
    else {
      name = s.substring(0, separator).trim();
      value = separator < s.length() - 1 ?
              s.substring(separator+1).trim() : "";

      int start = value.indexOf("\"") + 1;
      int end = value.lastIndexOf("\"");
      // With only an opening quote, the value runs to the end, so "\"abc" gives "abc".
      if (start > 0 && end < start)
        end = value.length();
      if (start < 0)
        start = 0;
      if (end < 0)
        end = value.length();
      value = value.substring(start, end);
    }

    if ((separator = name.indexOf("[")) != -1) {
      int end = name.indexOf("]", separator);
      if (end < 0)
        end = name.length();
      // The text between the brackets goes through Integer.parseInt, so an empty or non-numeric
      // index throws NumberFormatException.
      if (end != separator)
        index = Integer.parseInt(name.substring(separator+1, end));
      name = name.substring(0, separator) + (end == name.length() ? "" : name.substring(end+1));
    }
  }

  public boolean nameMatches(String name) {
    return StringUtil.equalsIgnoreCase(this.name, name);
  }

  public boolean asBoolean() throws XmlException {
    if (value.equals("1") || value.equalsIgnoreCase("yes") ||
        value.equalsIgnoreCase("true"))
      return true;

    if (value.equals("0") || value.equalsIgnoreCase("no") ||
        value.equalsIgnoreCase("false"))
      return false;

    throw new XmlException(202, "Error parsing boolean value [" + value + "]");
  }

  public int asInt() throws XmlException {
    String s = value.trim();
    try {
      // A 0x or 0X prefix is read as hex. Decimal text is parsed as a long and cast to int, so
      // 4294967297 gives 1.
      return (s.startsWith("0x") || s.startsWith("0X")) ?
        (int) StringUtil.parseHex(s.substring(2)) : (int) Long.parseLong(s);
    }
    catch(Exception e) {
      throw new XmlException(202, "Error parsing integer value [" + s + "]");
    }
  }

  public long asLong() throws XmlException {
    try {
      return Long.parseLong(value.trim());
    }
    catch(Exception e) {
      throw new XmlException(202, "Error parsing long value [" + value + "]");
    }
  }
}
