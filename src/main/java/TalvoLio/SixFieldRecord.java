package TalvoLio;

public class SixFieldRecord implements Cloneable {

  /*fields*/

  /** The first string. */
  public String first;

  /** The second string. */
  public String second;

  /** The third string. */
  public String third;

  /** The fourth string. */
  public String fourth;

  /** The fifth string. */
  public String fifth;

  /** The sixth string. */
  public String sixth;

  /*constructors*/

  public SixFieldRecord(String s, String t, String u, String v, String w, String x) {
    // Arguments are not stored in order. u, v and w go to first, second and third; t goes to
    // fourth, x to fifth and s to sixth.
    first = u;
    second = v;
    third = w;
    fourth = t;
    fifth = x;
    sixth = s;
  }

  public SixFieldRecord() {
    first = "";
    second = "";
    third = "";
    fourth = "";
    fifth = "";
    sixth = "";
  }

  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  //end SixFieldRecord class
}
