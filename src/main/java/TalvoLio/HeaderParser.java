/*
 * Parses the text given to the constructor, or placed in headerText before parse is called, into
 * parallel name and value arrays. count tells how many entries are valid, and getName and getValue
 * index them. readLogicalLine feeds parse one joined line at a time and advances a shared read
 * position. The static helpers work on a single raw line and do not touch parser state.
 */
package TalvoLio;

// Splits a CRLF-delimited header block into name/value pairs,
// joining folded continuation lines.

public class HeaderParser {
  
  /**
   * This is only the starting capacity; growArrays doubles both arrays when they are full.
   */
  private static int MAX_HEADERS = 500;

  public String headerText = "";
  private int readPosition = 0;
  private String[] names = new String[MAX_HEADERS];
  private String[] values = new String[MAX_HEADERS];

  public int count = 0;

  private static boolean isBlankChar(char c) {
    return c == ' ' || c == '\t';
  }

  public HeaderParser() {
  }

  public HeaderParser(String headerText) {
    this.headerText = headerText;
    parse();
  }

  /**
   * Indices are not checked against count; unused slots below capacity return null.
   */
  public String getName(int i) {
    return names[i];
  }

  public String getValue(int i) {
    return values[i];
  }

  /**
   * A line whose next line starts with a space or tab is joined to it with the CRLF removed and
   * the blank kept, so "Subject: a\r\n b" gives "Subject: a b".
   */
  private String readLogicalLine() {
    String line = "";

    while (readPosition < headerText.length()) {
      int lineBreak = headerText.indexOf("\r\n", readPosition);
      if (lineBreak == -1) {
        int start = readPosition;
        readPosition = headerText.length();
        return line + headerText.substring(start);
      }

      line += headerText.substring(readPosition, lineBreak);
      readPosition = lineBreak + 2;

      if (readPosition == headerText.length() || 
          !isBlankChar(headerText.charAt(readPosition)))
      return line;
    }

    return line;
  }

  /**
   * Skips empty lines and lines without a colon. The blanks after the colon are dropped, so
   * "A: b" and "A:b" both give "b".
   */
  public void parse() {
    // Resetting count and position lets parse run again on new headerText.
    count = 0;
    readPosition = 0;

    while (readPosition < headerText.length()) {
      String line = readLogicalLine();
      if (line.length() == 0)
        continue;

      int colon = line.indexOf(':');
      if (colon < 0)
        continue;

      if (count == names.length)
        growArrays();

      names[count] = line.substring(0, colon);
      values[count] = line.substring(colon + 1).replaceFirst("^[ \t]+", "");
      ++count; 
    }
  }

  private void growArrays() {
    String[] newNames = new String[names.length * 2];
    String[] newValues = new String[values.length * 2];
    System.arraycopy(names, 0, newNames, 0, count);
    System.arraycopy(values, 0, newValues, 0, count);
    names = newNames;
    values = newValues;
  }

  public static String getHeaderName(
    String headerLine) {
       
    if (headerLine.length() == 0 || 
        headerLine.startsWith(" ") || 
        headerLine.startsWith("\t"))
      return "";

    // return name up to first :
    //
    int colon = headerLine.indexOf(':');
    if (colon == -1)
      colon = headerLine.length();
    return headerLine.substring(0, colon);
  }

  public static String getHeaderValue(
    String headerLine) {
   
    // A continuation line loses only its first blank. Otherwise a single space after the colon is
    // dropped, so "A:  b" gives " b".
    if (headerLine.startsWith(" ") || 
        headerLine.startsWith("\t"))
      return headerLine.substring(1);

    // return value past first : and space
    //
    int colon = headerLine.indexOf(": ");
    if (colon != -1)
      return headerLine.substring(colon + 2);

    // return value past first :
    //
    colon = headerLine.indexOf(':');
    if (colon == -1)
      return "";

    // no space, so return everything past colon
    //
    return headerLine.substring(colon + 1);
  }
}
