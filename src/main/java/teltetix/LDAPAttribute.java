/*
 * Exposes one native LdapModification as an attribute type, a modify-operation code and a byte
 * value, reading and writing the native object's fields or setters directly. Every setter turns an
 * XmlException into a TelteTixException, so callers handle one checked type. LDAPAttributeList
 * builds these wrappers around its native items and unwraps them again, so a wrapper and the list
 * item can point at the same native object.
 */
package teltetix;

import TalvoLio.LdapModification;
import TalvoLio.XmlException;

/**
 * Wraps an LdapModification and shares it, without copying. Changes through this wrapper show up in
 * any list that holds the same native object.
 */
public class LDAPAttribute implements Cloneable {
  
  public LdapModification nativeAttribute;
  
  // Modify Operations
  public static final int amoAdd = 0;
  public static final int amoDelete = 1;
  public static final int amoReplace = 2;
  
  public LDAPAttribute() {
    nativeAttribute = new LdapModification();
  };
  
  public LDAPAttribute(java.lang.String connectString) {
    nativeAttribute = new LdapModification(connectString);
  };
  
  public LDAPAttribute(String attributeName, String value) {
    nativeAttribute = new LdapModification(attributeName, value);
  };
  
  public LDAPAttribute(String attributeName, String value, int modOp) {
    nativeAttribute = new LdapModification(attributeName, value, modOp);
  };
  
  /**
   * Keeps the given object itself, so later edits through either reference reach the same data.
   */
  public LDAPAttribute(LdapModification caller) {
    nativeAttribute = caller;
  };
  
  public String getAttributeType() {
    return nativeAttribute.name;
  };

  public void setAttributeType(String attributeType) throws TelteTixException {
    try {
      this.nativeAttribute.name = attributeType;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  };

  public int getModOp() {
    return nativeAttribute.modOp;
  };

  public void setModOp(int modOp) throws TelteTixException {
    try {
      this.nativeAttribute.setModOp(modOp);
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  };

  /**
   * Returns the native array itself, so writing into it changes the stored value.
   */
  public byte[] getValue() {
    return nativeAttribute.data;
  };

  /**
   * Stores a copy, so later edits to the caller's array are not seen; null is kept as null.
   */
  public void setValue(byte[] value) throws TelteTixException {
    try {
      this.nativeAttribute.data = (value != null) ? (byte[])value.clone() : null;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  };

  public void setValue(byte[] value, int index, int length) throws TelteTixException {
    try {
      this.nativeAttribute.setData(value, index, length);
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  };

  /**
   * Uses the platform default charset; a null string throws NullPointerException before anything
   * is stored.
   */
  public void setValue(String value) throws TelteTixException {
    try {
      this.nativeAttribute.data = value.getBytes();
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  };

  /**
   * Wraps a clone of the native object, so the result has its own native instance; any exception
   * from the native clone yields null instead.
   */
  public Object clone() {
    try {
      return new LDAPAttribute((LdapModification)nativeAttribute.clone());
    }
    catch(Exception e) {
      return null;
    }
  }
};
