/*
 * Carries a password-hashing request to a listener: password and authAlgorithm describe the input,
 * and hash, public and initially null, can be set by the handler on the same object.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrHashPasswordEvent extends EventObject {

  //////////////////////////////////////////////////////////////////////////////
  // Fields                                                                   //
  //////////////////////////////////////////////////////////////////////////////

  public String password;
  public int authAlgorithm;
  public String hash;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.                                                             //
  //////////////////////////////////////////////////////////////////////////////

  public SnmpmgrHashPasswordEvent(Object source) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    password = null;
    authAlgorithm = 0;
    hash = null;

  }

}
