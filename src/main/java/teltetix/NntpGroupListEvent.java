package teltetix;

import java.util.EventObject;

/**
 * Carries one listed news group; the component fills in the fields.
 */
public class NntpGroupListEvent extends EventObject {

  /**
   * Null until the component fills in the listed group's name.
   */
  public String group = null;
  public int firstArticle = 0;
  public int lastArticle = 0;
  public boolean canPost = false;

  public NntpGroupListEvent(Object source) {
    super(source);
  }
}
