package TalvoLio;

/** One news group of a group list; held by teltetix.GroupInfo. */
public class GroupInfoCore implements Cloneable {

  public String group = "";
  public int firstArticle = 0;
  public int lastArticle = 0;
  public boolean canPost = false;

  public Object clone() throws CloneNotSupportedException {
    // A shallow copy is enough, since all fields are a String or primitives.
    return super.clone();
  }
}
