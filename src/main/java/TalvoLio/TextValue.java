package TalvoLio;

public class TextValue implements Cloneable {

  /*fields*/

  /** Text value */
  public String text;

  /*constructors*/

  public TextValue(String text) {
    this.text = text;
  }

  public TextValue() {
    this.text = "";
  }

  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    // Field copy only; the copy shares the same immutable String.
    return super.clone();
  }

  //end TextValue class
}
