/*
 * Converting list for attachments: wrap turns an AttachmentPart into a FileAttachment, unwrap
 * takes the delegate back out, and addAll copies entries by clone.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.AttachmentPart;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class FileAttachmentList extends ConvertingList {
  public FileAttachmentList(List delegate, boolean readOnly) {
    super(delegate, readOnly);
  }

  public Object wrap(Object item) {
    if (item instanceof FileAttachment) {
      return item;
    } else {
      return new FileAttachment((AttachmentPart) item);
    }
  }

  public Object unwrap(Object item) {
    if (item instanceof AttachmentPart) {
      return item;
    } else {
      return ((FileAttachment) item).delegate;
    }
  }

  public FileAttachment item(int index) {
    return (FileAttachment) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Read-only lists throw before changing anything. Elements must be FileAttachment; each is
   * cloned and placed at the next position from index, so order is kept (index 0 with two items
   * fills positions 0 and 1). The result is true whenever c has elements.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((FileAttachment) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
