package teltetix;

import TalvoLio.TextValue;

/**
 * Read-only wrapper around a shared TextValue. There is only a URL getter.
 */
public class LDAPReference implements Cloneable {
  
  public TextValue nativeReference;
  
  public LDAPReference() {
    nativeReference = new TextValue();
  };
  
  public LDAPReference(TextValue caller) {
    nativeReference = caller;
  };
  
  public String getURL() {
    return nativeReference.text;
  };

  public Object clone() {
    try {
      // Returns null if the native clone fails.
      return new LDAPReference((TextValue)nativeReference.clone());
    }
    catch(Exception e) {
      return null;
    }
  }
};
