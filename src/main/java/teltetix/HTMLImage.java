package teltetix;

import TalvoLio.ImageItem;
import TalvoLio.XmlException;

/**
 * This class represents an image that can be inserted into the HTML when constructing a message.
 */
public class HTMLImage implements Cloneable {
  /**
   * The wrapped item; every accessor reads or writes it directly, so changes show up wherever it
   * is shared.
   */
  public ImageItem image = null;

  /**
   * Creates a new HTMLImage object from the specified path.
   * @param fp the path of the file to use as image
   */
  public HTMLImage(String fp) {
    // Create the inner bit
    image = new ImageItem(fp);
  }

  /**
   * Creates a new HTMLImage object.
   * 
   */
  public HTMLImage() {
    // Create the inner bit
    image = new ImageItem();
  }

  /**
   * Util constructor.
   * 
   * @param image Backing object
   */
  public HTMLImage(ImageItem image) {
    // The item is kept as passed, not copied, so this wrapper and the caller share its state.
    this.image = image;
  }

  /**
   * Path to the image file.
   */
  public String getFile() {
    return image.getPath();
  }
  /**
   * Path to the image file.
   */
  public void setFile(String file) throws TelteTixException {
    try {
      image.setPath(file);
    } catch (XmlException ex) {
      // Setter failures from the inner item surface to callers as TelteTixException.
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * The ContentID used when referring to the image from the HTML.
   */
  public String getId() {
    return image.contentId;
  }
  /**
   * The ContentID used when referring to the image from the HTML.
   */
  public void setId(String id) throws TelteTixException {
    try {
      image.contentId = id;
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * The content type, or MIME type, of the image.
   */
  public String getImageType() {
    return image.getContentType();
  }
  /**
   * The content type, or MIME type, of the image.
   */
  public void setImageType(String imageType) throws TelteTixException {
    try {
      image.setContentType(imageType);
    } catch (XmlException ex) {
      throw new teltetix.TelteTixException(ex);
    }
  }

  /**
   * Returns a copy of the object.
   */
  public Object clone() {
    try {
      // Copies the inner item so the clone and the original do not share state.
      return new HTMLImage((ImageItem) image.clone());
    } catch (Exception ex) {
      // Any failure while copying yields null instead of an exception, so callers must check for
      // it.
      return null;
    }
  }
}

;
