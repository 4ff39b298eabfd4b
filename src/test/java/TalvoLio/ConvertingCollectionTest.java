package TalvoLio;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/**
 * The list and map views the public wrapper lists are built on: stored engine objects (here
 * Integers) are handed out converted (here as Strings).
 */
public class ConvertingCollectionTest {

  static ConvertingList list(List base, boolean readOnly) {
    return new ConvertingList(base, readOnly) {
      public Object wrap(Object o) { return "#" + o; }
      public Object unwrap(Object o) { return Integer.valueOf(((String) o).substring(1)); }
    };
  }

  static ConvertingMap map(Map base, boolean readOnly) {
    return new ConvertingMap(base, readOnly) {
      public Object wrapValue(Object o) { return "#" + o; }
      public Object unwrapValue(Object o) { return Integer.valueOf(((String) o).substring(1)); }
    };
  }

  @Test(timeout = 10000)
  public void listViewConvertsBothWays() {
    Vector base = new Vector(Arrays.asList(new Integer[] { 1, 2, 3, 4 }));
    ConvertingList l = list(base, false);
    assertEquals("#2", l.get(1));
    l.add(0, "#7");
    assertEquals(Integer.valueOf(7), base.get(0));
    assertEquals(2, l.indexOf("#2"));
    // retainAll removes through the iterator instead of failing with a
    // ConcurrentModificationException (F8).
    assertTrue(l.retainAll(Arrays.asList(new String[] { "#7", "#3" })));
    assertEquals(Arrays.asList(new Integer[] { 7, 3 }), base);
    assertFalse(l.retainAll(Arrays.asList(new String[] { "#7", "#3" })));
  }

  @Test(timeout = 10000)
  public void readOnlyViewsRefuseChanges() {
    ConvertingList l = list(new Vector(Arrays.asList(new Integer[] { 1 })), true);
    try {
      // F10: adding through the list iterator ignored the read-only flag.
      l.listIterator().add("#2");
      fail("list iterator added to a read-only list");
    } catch (UnsupportedOperationException e) {
    }
    assertEquals(1, l.size());

    Map base = new HashMap();
    base.put("k", 1);
    try {
      // F10: the key set of a read-only map was writable.
      map(base, true).keySet().remove("k");
      fail("key removed from a read-only map");
    } catch (UnsupportedOperationException e) {
    }
    assertEquals(1, base.size());
  }

  @Test(timeout = 10000)
  public void mapViewsConvertValues() {
    Map base = new HashMap();
    base.put("k", 5);
    ConvertingMap m = map(base, false);
    assertEquals("#5", m.get("k"));
    m.put("j", "#6");
    assertEquals(Integer.valueOf(6), base.get("j"));
    assertTrue(m.values().contains("#6"));
    // F9: the entry set handed the Map.Entry itself to the value codec.
    Map.Entry e = (Map.Entry) m.entrySet().iterator().next();
    assertEquals(m.get(e.getKey()), e.getValue());
    assertTrue(m.entrySet().contains(new AbstractMap.SimpleEntry("k", "#5")));
  }
}
