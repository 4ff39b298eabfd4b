package TalvoLio;

/**
 * Used only internally.
 * This is an integer, together with a flag.
 */

public class FlaggedInt {

  /** Flag associated with the value. */
  public boolean enabled = false;

  /** The value represented by the integer. */
  public int value;

  /*constructors*/

  public FlaggedInt(int i) { value = i; }

  //end FlaggedInt class
}
