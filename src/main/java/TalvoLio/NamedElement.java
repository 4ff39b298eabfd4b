package TalvoLio;

/**
 * Adds nothing; both constructors only forward to NamedBase.
 */
public class NamedElement extends NamedBase {
  public NamedElement(String s) { super(s); }
  public NamedElement() {}
}
