package teltetix;

import TalvoLio.GroupInfoCore;

/**
	The GroupInfo type represents information about an NNTP news group.
*/
public class GroupInfo implements Cloneable {

  /**
   * Public so GroupInfoList can unwrap to the core object.
   */
  public GroupInfoCore delegate = null;

  /**
	 * This type provides information about a newsgroup on an NNTP server.
	 *
	 */
  public GroupInfo() {
    delegate = new GroupInfoCore();
  }

  /**
   * Wraps the core object without copying, so wrapper and core share state.
   */
  public GroupInfo(GroupInfoCore delegate) {
    this.delegate = delegate;
  }

  /**
	 * This property determines if posting is possible for the newsgroup.
	 *
	 */
  public boolean getCanPost() {
    return delegate.canPost;
  }

  /**
	 * This property indicates the first article in the newsgroup.
	 *
	 */
  public int getFirstArticle() {
    // The first and last article numbers come straight from the core fields.
    return delegate.firstArticle;
  }

  /**
	 * This property indicates the name of the newsgroup.
	 *
	 */
  public String getGroup() {
    return delegate.group;
  }

  /**
	 * This property indicates the last article in the newsgroup.
	 *
	 */
  public int getLastArticle() {
    return delegate.lastArticle;
  }

  /**
   * Returns null if the core clone throws.
   */
  public Object clone() {
    try {
      return new GroupInfo((GroupInfoCore) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
