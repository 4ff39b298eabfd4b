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
    first = s;
    second = t;
    third = u;
    fourth = v;
    fifth = w;
    sixth = x;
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
