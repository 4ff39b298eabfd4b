package TalvoLio;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/**
 * The faults of the collection views the public wrapper lists are built on: stored engine objects
 * (here Integers) are handed out converted (here as Strings).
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
  public void retainAllAndEntriesConvert() {
    Vector base = new Vector(Arrays.asList(new Integer[] { 7, 2, 3 }));
    // retainAll removes through the iterator instead of failing with a
    // ConcurrentModificationException.
    assertTrue(list(base, false).retainAll(Arrays.asList(new String[] { "#7", "#3" })));
    assertEquals(Arrays.asList(new Integer[] { 7, 3 }), base);

    // the entry set handed the Map.Entry itself to the value codec.
    Map values = new HashMap();
    values.put("k", 5);
    Map.Entry e = (Map.Entry) map(values, false).entrySet().iterator().next();
    assertEquals("#5", e.getValue());
  }

  @Test(timeout = 10000)
  public void readOnlyViewsRefuseChanges() {
    ConvertingList l = list(new Vector(Arrays.asList(new Integer[] { 1 })), true);
    try {
      // adding through the list iterator ignored the read-only flag.
      l.listIterator().add("#2");
      fail("list iterator added to a read-only list");
    } catch (UnsupportedOperationException e) {
    }
    assertEquals(1, l.size());

    Map base = new HashMap();
    base.put("k", 1);
    try {
      // the key set of a read-only map was writable.
      map(base, true).keySet().remove("k");
      fail("key removed from a read-only map");
    } catch (UnsupportedOperationException e) {
    }
    assertEquals(1, base.size());
  }

  @Test(timeout = 10000)
  public void nullPassesThroughAndTypedArraysKeepTheirType() {
    // the codec is never handed null: a null element iterates and lists back as null
    ConvertingList l = list(new Vector(), false);
    l.add(null);
    assertNull(l.iterator().next());
    assertNull(l.listIterator().next());

    // a too-small typed array is replaced by one of the same type
    l = list(new Vector(Arrays.asList(new Integer[] { 4 })), false);
    String[] out = (String[]) l.toArray(new String[0]);
    assertEquals("#4", out[0]);
  }
}
