package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.Vector;

// ////////////////////////////////////////////////////////////////////////////
// ////              P R O M P T   class                              ////////
// ////////////////////////////////////////////////////////////////////////////
/*
 *  Associates a prompt string with a particular output value.  Also
 *  responsible for mapping the Response String into a value
 */
final class Prompt {

  private Vector mappings;  // contains string pair arrays: { response, value }
  private String prompt, promptName;
  private String defaultValue;  // value sent if nothing matches
  private boolean caseSensitive;  // if true, do not lowercase the prompt nor candidate response before compare
  private boolean fixed;
  private boolean prefixMatch;  // if true, response need only start with the prompt

  // 'caseSensitive' == true means case must be considered
  public Prompt(boolean caseSensitive, String promptName) {

    prompt = "";
    defaultValue = "";
    this.promptName = promptName;

    this.caseSensitive = caseSensitive;

    fixed = false;
    prefixMatch = false;
    mappings = null;  // ensures mapValue works with default only
  }

  public String getName() {
    return promptName;
  }

  public boolean isFixed() {
    return fixed;
  }

  public String mapValue(String response) {

    // With no mappings added, every response maps to the default value.
    if (mappings == null)  return defaultValue;

    String[] candidate;

    for (Iterator it = mappings.iterator(); it.hasNext();) {
      candidate = (String[])it.next();

      // This match is a case-sensitive prefix test whatever the caseSensitive flag says, and the
      // first mapping added wins.
      if (response.startsWith(candidate[0])) {
        return candidate[1];
      }
    }

    return defaultValue;
  }

  // does the response match prompt pattern ?
  public boolean matches(String response) {

    // The prompt was already lowercased in setPattern() when caseSensitive is false, so only the
    // response needs lowercasing here.
    String rsp = caseSensitive ? response : response.toLowerCase();

    return prefixMatch ? rsp.startsWith(prompt) : rsp.equals(prompt);
  }

  public void setPattern(String pattern) {

    // Only one trailing '*' acts as a wildcard. Once set, prefixMatch stays true even if a later
    // pattern has no '*'.
    if (pattern.endsWith("*")) {  // must match prefix only
      prompt = pattern.substring(0, pattern.length() - 1);  // discard final '*'
      prefixMatch = true;
    } else
      prompt = pattern;

    if (!caseSensitive)
      prompt = prompt.toLowerCase();
  }

  public void setFixed(boolean val) {
    fixed = val;
  }

  // insert a mapping from a reply prefix to a value.  Mappings are checked in
  // the order added.  A null reply sets the default value, used when no
  // mapping matches.
  public void addMapping(String value, String reply) {

    // A null reply sets the fallback value. A later null reply replaces it.
    if (reply == null)
      defaultValue = value;
    else {
      if (mappings == null)  mappings = new Vector(10, 10);
      String[] entry = { reply, value };
      mappings.add(entry);
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Prompt(");
    buf.append(prompt);
    buf.append(" [");
    buf.append(fixed ? 'F' : '*');
    buf.append(caseSensitive ? 'C' : 'c');
    buf.append("] )=");
    buf.append(defaultValue);
    return buf.toString();
  }

} // end of class Prompt
