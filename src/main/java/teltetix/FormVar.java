package teltetix;

import TalvoLio.Attribute;
import TalvoLio.XmlException;

/**
	The FormVar type represents the name and value of a form POST parameter.
*/
public class FormVar implements Cloneable {

  /**
   * Public so FormVarList can unwrap to the core object.
   */
  public Attribute delegate = null;

  public FormVar() {
    delegate = new Attribute();
  }

  public FormVar(String name, String value) {
    delegate = new Attribute(name, value);
  }

  public FormVar(Attribute delegate) {
    this.delegate = delegate;
  }

  /**
	 * The name of the form variable.
	 *
	 */
  public String getName() {
    return delegate.name;
  }

  /**
   * Assigns the core field directly, so no core validation runs for the name.
   */
  public void setName(String name) throws TelteTixException {
    try {
      delegate.name = name;
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
	 * The value of the form variable.
	 *
	 */
  public String getValue() {
    return delegate.value;
  }

  /**
   * Assigns the core field directly, so no core validation runs for the value.
   */
  public void setValue(String value) throws TelteTixException {
    try {
      delegate.value = value;
    } catch (XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  /**
   * Returns null when the core clone fails.
   */
  public Object clone() {
    try {
      return new FormVar((Attribute) delegate.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
