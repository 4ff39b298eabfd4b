package teltetix;

import TalvoLio.StreamBody;
import TalvoLio.XmlException;

import java.io.InputStream;

/**
	The FileVar type represents a form POST parameter that is to contain file content.
*/
public class FileVar implements Cloneable {

  /**
   * Public so FileVarList can unwrap to the core object.
   */
  public StreamBody delegate = null;

  public FileVar() {
    delegate = new StreamBody();
  }

  public FileVar(String path, String altText) {
    delegate = new StreamBody(altText, path);
  }

  public FileVar(String path, InputStream data) {
    delegate = new StreamBody(path, data);
  }

  /**
   * Shares the given core object instead of copying it.
   */
  public FileVar(StreamBody delegate) {
    this.delegate = delegate;
  }

  /**
	 * The path of the file on disk.
	 *
	 */
  public String getFile() {
    return delegate.createContentTypeTable();
  }

  /**
   * A core XmlException becomes TelteTixException, so callers see one checked exception type.
   */
  public void setFile(String file) throws TelteTixException {
    try {
      delegate.normalizeHeaders(file);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * The stream containing the file data.
	 *
	 */
  public InputStream getInputStream() {
    return delegate.buildNameParameter();
  }

  public void setInputStream(InputStream inputStream) throws TelteTixException {
    try {
      delegate.setStream(inputStream);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * The file's name.
	 *
	 */
  public String getName() {
    // Reads the core field directly, bypassing any handling done by the core getter or setter.
    return delegate.name;
  }

  public void setName(String name) throws TelteTixException {
    try {
      delegate.setPartName(name);
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
   * Yields null when the core clone throws.
   */
  public Object clone() {
    try {
      return new FileVar((StreamBody) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
