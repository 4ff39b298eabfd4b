package TalvoLio;

/**
 * A file embedded in an HTML message (image or linked file): its path, content id and content type.
 */
public class EmbeddedItem implements Cloneable {
  public String path = "";
  public String contentId = "";
  public String contentType = "";

  public EmbeddedItem(String path, String contentId, String contentType) {
    this.path = StringUtil.normalize(path);
    // contentId is kept as given; path and contentType are normalized.
    this.contentId = contentId;
    this.contentType = StringUtil.normalize(contentType);
  }

  public Object clone() throws CloneNotSupportedException {
    // A shallow copy is enough, since all fields are Strings.
    return super.clone();
  }
}
