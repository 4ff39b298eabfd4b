package TalvoLio;

import java.util.Set;

/**
 * Set view that converts elements to and from the set passed in the constructor.
 */
public abstract class ConvertingSet extends ConvertingCollection implements Set
{
  /**
   * Uniqueness follows the stored, encoded elements, not the handed-out ones.
   */
  public ConvertingSet(Set source, boolean readOnly)
  {
    super(source, readOnly);
  }
}
