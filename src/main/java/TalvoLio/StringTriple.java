package TalvoLio;

public class StringTriple implements Cloneable {

  /*fields*/

  /** The first string. */
  public String first;
 
  /** The second string. */
  public String second;
 
  /** The third string. */
  public String third;

  /*constructors*/

  public StringTriple() {
    this("", "", "");
  }

  public StringTriple(String first, String second) {
    // A missing third string defaults to "".
    this(first, second, "");
  }

  public StringTriple(String first, String second, String third) {
    this.first = first;
    this.second = second;
    this.third= third;
  }

  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    // Field copy; the strings are immutable, so the copy is independent.
    return super.clone();
  }

  //end StringTriple class
}
