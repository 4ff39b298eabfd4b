package teltetix;

import TalvoLio.ReportItem;

/**
 * Read-only wrapper around a shared ReportItem. There is only a URL getter.
 */
public class LDAPReference implements Cloneable {
  
  public ReportItem nativeReference;
  
  public LDAPReference() {
    nativeReference = new ReportItem();
  };
  
  public LDAPReference(ReportItem caller) {
    nativeReference = caller;
  };
  
  public String getURL() {
    return nativeReference.url;
  };

  public Object clone() {
    try {
      // Returns null if the native clone fails.
      return new LDAPReference((ReportItem)nativeReference.clone());
    }
    catch(Exception e) {
      return null;
    }
  }
};
