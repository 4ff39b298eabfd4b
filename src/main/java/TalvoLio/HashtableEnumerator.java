package TalvoLio;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Walks the keys of a table: hasNext moves to the next entry and sets key and value.
 */
public class HashtableEnumerator {
  private Enumeration keys;
  private Hashtable table;
  public Object key;
  public Object value;

  public HashtableEnumerator(Hashtable t) {
    table = t;
    keys = t.keys();
  }

  public boolean hasNext() {
    // Each call moves on by one entry, so call it once per entry and read key and value after it.
    if(!keys.hasMoreElements()) return false;
    key = keys.nextElement();
    // Read from the table at this step, so the value is the current one, not a snapshot.
    value = table.get(key);
    return true;
  }
}
