package teltetix;

import TalvoLio.DirEntryCore;

/**
	The DirEntry type represents an entry in the results of a directory listing.

	<p>This type describes a single item in a file directory.</p>
*/
public class DirEntry implements Cloneable {

  /**
   * Public so the list wrappers can reach the core object; the getters read its fields directly.
   */
  public DirEntryCore delegate = null;

  /**
	 * A DirEntry is the information about a file or directory. It contains properties that will describe the given file or directory.
	 *
	 */
  public DirEntry() {
    delegate = new DirEntryCore();
  }

  /**
   * Wraps an existing core object without copying, so changes through either reference are shared.
   */
  public DirEntry(DirEntryCore delegate) {
    this.delegate = delegate;
  }

  /**
	 * The unparsed directory entry.
	 *
	 */
  public String getEntry() {
    return delegate.entry;
  }

  /**
	 * The filename of the entry.
	 *
	 */
  public String getFileName() {
    return delegate.fileName;
  }

  /**
	 * The file size of the entry.
	 *
	 */
  public long getFileSize() {
    return delegate.fileSize;
  }

  /**
	 * The last time the file or directory was modified.
	 *
	 */
  public String getFileTime() {
    return delegate.fileTime;
  }

  /**
	 * Specifies if the item is a file or directory.
	 *
	 */
  public boolean getIsDir() {
    return delegate.isDir;
  }

  /**
   * A failed core clone returns null instead of throwing, so callers must check for null.
   */
  public Object clone() {
    try {
      return new DirEntry((DirEntryCore) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
