package TalvoLio;

public class LdapModification implements Cloneable {

  /*fields*/

  /** Modification operation code (0 to 2). */
  public int modOp;

  /** Name of the attribute. */
  public String name;

  /** Value of the attribute. */
  public byte[] data;

  /*constructors*/

  public LdapModification() {
    this("", "", 0);
  }

  public LdapModification(String name) {
    this(name, "", 0);
  }

  public LdapModification(String name, String data) {
    this(name, data, 0);
  }

  public LdapModification(String name, String data, int modOp) {
    this(name, StringUtil.toBytes(data), modOp);
  }

  public LdapModification(String name, byte[] data, int modOp) {
    this.modOp = modOp;
    this.name = name;
	this.data = data;
  }

  /*methods*/

  public void setModOp(int value) throws XmlException {
    // Only 0 to 2 is accepted; anything else raises XmlException 202. The constructors and the
    // public field bypass this check.
    if (value >= 0 && value <= 2)
      modOp = value;
	else
      throw new XmlException(202,"Invalid ModOp value.");
	  
  }

  public void setData(byte[] value, int start, int length) {
    data = StringUtil.copyRange(value, start, length);
  }

  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: the data array is shared, so changing its bytes affects both copies.
    return super.clone();
  }

  //end LdapModification class
}
