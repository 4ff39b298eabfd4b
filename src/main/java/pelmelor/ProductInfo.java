/*
 * Returns fixed product data from constants: a byte segment cut from an embedded string, and an
 * edition label derived from a constant code; the methods share no state.
 */
package pelmelor;

import java.io.UnsupportedEncodingException;

public class ProductInfo {

	// Returns the 129-byte segment after '?' with its last byte zeroed, or null if the segment is blank.
	public static byte[] getSegmentBytes(){
	  String s = "poegjeteketedhesidomospomundetalexoshnadergodygjishtljeterseekehaktepaktennjekopjefalaskerkoandinosegentinok?314E45365653315355425241435331343030313130000000000000000000000000000000000000004B3933413731364A000032433936353138585831355A0000                       ";
		// If the string has no '?', indexOf gives -1, so i becomes 0 and the segment starts at the
		// string's first character.
		int i = s.indexOf("?") + 1;
		if(s.charAt(i) == ' ') return null;
		String e64 = s.substring(i, i+129);
		byte[] b = null;
		try {
       try{ b = e64.getBytes("UTF8"); }catch(java.io.UnsupportedEncodingException e) { b = e64.getBytes("US-ASCII"); }
      }catch(UnsupportedEncodingException e) {
        b = e64.getBytes();
      }
		b[128] = (byte)0;
		return b;
	}

  public static byte getEditionCode(){ return (byte)69; }
  /**
   * With getEditionCode fixed at 69, this always returns "Server".
   */
  public static String getEditionName(){ if(getEditionCode()==74) return "Desktop";
                                    if(getEditionCode()==69) return "Server";
                                    return ""; }
}
