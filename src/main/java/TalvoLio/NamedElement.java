package TalvoLio;

/**
 * Adds nothing; both constructors only forward to TextValue.
 */
public class NamedElement extends TextValue {
  public NamedElement(String s) { super(s); }
  public NamedElement() {}
}
