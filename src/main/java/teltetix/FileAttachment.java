package teltetix;

import TalvoLio.AttachmentPart;
import TalvoLio.XmlException;

import java.io.InputStream;

/**
	The FileAttachment type represents a file attachment.
*/
public class FileAttachment implements Cloneable {

  /**
   * Public so the list wrapper can unwrap to the core object directly.
   */
  public AttachmentPart delegate = null;

  /**
	 * This type is used to provide information about attachments.
	 *
	 */
  public FileAttachment() {
    delegate = new AttachmentPart();
  }

  public FileAttachment(String path, String altText) {
    delegate = new AttachmentPart(altText, path);
  }

  public FileAttachment(String path, InputStream data) {
    delegate = new AttachmentPart(path, data);
  }

  /**
   * Keeps the given core object, so the wrapper and the caller share its state.
   */
  public FileAttachment(AttachmentPart delegate) {
    this.delegate = delegate;
  }

  /**
	 * The path of the file on disk.
	 *
	 */
  public String getFile() {
    return delegate.getFile();
  }

  /**
   * A core XmlException is rethrown as TelteTixException, so callers handle a single exception
   * type.
   */
  public void setFile(String file) throws TelteTixException {
    try {
      delegate.setFile(file);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * The stream containing the attachment data.
	 *
	 */
  public InputStream getInputStream() {
    return delegate.getInputStream();
  }

  public void setInputStream(InputStream inputStream) throws TelteTixException {
    try {
      delegate.setInputStream(inputStream);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * The file's name.
	 *
	 */
  public String getName() {
    // Read straight from the core field, whereas setName goes through a setter that may reject the
    // value.
    return delegate.name;
  }

  public void setName(String name) throws TelteTixException {
    try {
      delegate.setName(name);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
   * Returns null if the core clone fails.
   */
  public Object clone() {
    try {
      return new FileAttachment((AttachmentPart) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
