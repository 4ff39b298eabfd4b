package TalvoLio;

public class PresenceEntry implements Cloneable {

  /*fields*/

  /* The ResourceAddress associated with this entry. */
  public ResourceAddress address;

  /* The label describing the presence entry */
  public String label = "";

  /* Provides category information for this entry */
  public String category = "";

  /* Priority of the entry */
  public int priority = 0;

  /** Identifier of the entry. */
  public String id = "";

  public String note = "";

  public int state = 0;

  public String status = "Available.";

  /*constructors*/

  public PresenceEntry(String pid, String d, String c, String l, int p){
    id = pid;
    address = new ResourceAddress(d);
    category = c;
    label = l;
    priority = p;
  }

  /**
   * address stays null here, so equals and getLocation throw NullPointerException until it is set.
   */
  public PresenceEntry(){
    id = "";
    address = null;
    category = "";
    label = "";
    priority = 0;
  }

  /*field access*/
  /**
    * Compares the addresses of the entries.
    *@param   obj  can be either a PresenceEntry or a ResourceAddress
    *@return  true if we are equal false otherwise.
    */
  public boolean equals(Object obj){
    // Equality follows ResourceAddress.equals: identity is compared ignoring case, and the path is
    // ignored.
    if (obj instanceof PresenceEntry)
      return address.equals(((PresenceEntry)obj).address);
    else if (obj instanceof ResourceAddress)
      return address.equals(obj);
    else
      return false;
  }

  /**
  * get the location attribute of the entry
  @return The location property of the base ResourceAddress object.
  */
  public String getLocation(){ return address.location; }



  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: the clone shares the same ResourceAddress object.
    return super.clone();
  }

  //end PresenceEntry class
}
