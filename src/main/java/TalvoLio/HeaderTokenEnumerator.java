/*
 * Walks an address-style header list one character at a time as a state machine. Outside brackets,
 * a comma ends a plain segment, which is returned untrimmed. A '<' starts a bracketed part; the
 * text up to '>' is returned, then everything up to the next comma is skipped. A quoted span is
 * remembered but not returned, and getLastToken gives it.
 */
package TalvoLio;

import java.util.Enumeration;

public class HeaderTokenEnumerator implements Enumeration {

final static private int OUTSIDE = 3;
final static private int INNAME = 2;
final static private int INPARAM = 4;  
final static private int INQUOTE = 1;

  private int state = OUTSIDE;
  private int tokenStart = 0, tokenEnd = 0, segmentStart = 0, position = 0, length;
  private Object nextToken;
  private String source;

  public HeaderTokenEnumerator(String source) {
    this.source = source;
    this.length = source.length();
    // Scanning runs one token ahead, so getLastToken describes the element that the next
    // nextElement call will return. For "\"Joe\" <j@x>" it gives "Joe" before that call.
    nextToken = scanToken();
  }

  private Object scanToken() {
    tokenStart = tokenEnd = position;

    for (;;) {
      if (position == length)
        return (state == OUTSIDE && segmentStart < position) ? 
               source.substring(segmentStart, segmentStart = position) :
               null;

      char c = source.charAt(position++);

      switch(state) {
      case OUTSIDE:
        switch(c) {
        case '"':
          tokenStart = position;
          state = INQUOTE;
          break;
        case ',':
          return source.substring(segmentStart, (segmentStart = position) - 1);
        case '<':
          state = INNAME;
          segmentStart = position;
          break;
        default:
          break; 
        }

        break;

      case INQUOTE:
        if (c == '"') {
          tokenEnd = position - 1;
          state = OUTSIDE;
          segmentStart = position;
        }
        break;

      case INNAME:
        // Characters other than '>' also pass through the INPARAM check, so a comma before '>'
        // abandons the bracketed part and returns to OUTSIDE.
        if (c == '>') {
          state = INPARAM;
          return source.substring(segmentStart, position-1);
        }

      case INPARAM:
        if (c == ',') {
          segmentStart = position;
          state = OUTSIDE;
        }
        break;
      }
    }
  }

  public Object nextElement() {
    Object retVal = nextToken;
    nextToken = scanToken();
    return retVal;
  }

  public String getLastToken() {
    return tokenStart < tokenEnd ?
           source.substring(tokenStart, tokenEnd) :
           "";
  }

  public boolean hasMoreElements() {
    return nextToken != null;
  }
}
