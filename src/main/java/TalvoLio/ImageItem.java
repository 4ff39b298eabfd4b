package TalvoLio;

/**
 * Linked files are held as this type too, because the content id lookup casts every list entry to
 * it.
 */
public class ImageItem extends EmbeddedItem implements Cloneable {

  /**
   * Constructs a new image item with default values.
   *
   */
  public ImageItem() {
    // Empty strings, not null, so a content id lookup keeps the empty id rather than deriving a
    // new one from the path.
    this("", "", "");
  }

  /**
   * Constructs a new image item with a set path.
   *
   *
   * @param aPath
   */
  public ImageItem(String aPath) {
    this(aPath, "", "");
  }

  /**
   * Constructs a new image item with a set path, content id and content type.
   *
   *
   * @param aPath
   * @param aContentID
   * @param aContentType
   */
  public ImageItem(String aPath, String aContentID, String aContentType) {
    super(aPath, aContentID, aContentType);
  }

  /**
   * The image's file path.
   *
   *
   * @return
   */
  public String getPath() {
    return this.path;
  }
  /**
   * Sets the image's file path.
   *
   *
   * @param value
   */
  public void setPath(String value) {
    this.path = value;
  }

  /**
   * The MIME content type of the image.
   *
   *
   * @return
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * Sets the MIME content type of the image.
   *
   *
   * @param value
   */
  public void setContentType(String value) {
    this.contentType = value;
  }

  /**
   * Returns a copy of the object.
   *
   *
   * @return
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
