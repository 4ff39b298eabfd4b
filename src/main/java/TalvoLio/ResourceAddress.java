package TalvoLio;

public class ResourceAddress {

  /*fields*/

  /** The resource's identity as X@Y */
  public String identity = "";

  /** The resource's location as X@Y/Z */
  public String location = "";

  /** The User Name portion of the address. */
  public String userName = "";

  /** The Domain portion of the address. May be blank. */
  public String domain = "";

  /** The path portion of the address. */
  public String path = "";

  /*constructors*/
  public ResourceAddress(String userAddress){
    parse(userAddress,"","");
  }

  public ResourceAddress(String userAddress, String defaultDomain){
    parse(userAddress, defaultDomain,"");
  }

  public ResourceAddress(String userAddress, String defaultDomain, String defaultPath){
    parse(userAddress, defaultDomain, defaultPath);
  }

  /*methods*/

  // resets the contents of the ResourceAddres object.

  public void reset(){
    path = "";
    domain = "";
    userName = "";
    location = "";
    identity = "";
  }

  // parse an address in the form username@domain/path
  // into its components.
  public void parse(String userAddress, String defaultDomain, String defaultPath){
    int index;

    // Example: "user@host/res/a" gives path "res/a", domain "host", userName "user", identity
    // "user@host" and location "user@host/res/a".
    reset();
    //compute Path
    if ((index = userAddress.indexOf("/"))>= 0){
      path = userAddress.substring(index + 1);
      userAddress = userAddress.substring(0,index);
    }
    else
      path = defaultPath;
    //compute domain
    if ((index = userAddress.indexOf("@"))  >= 0){
      domain = userAddress.substring(index + 1);
      userAddress = userAddress.substring(0,index);
    }
    else
      domain = defaultDomain;
    //remaining part is userName
    userName = userAddress;
    if (userName.length() > 0);
    //compute identity
    if (userName.length() == 0)
      identity = domain;
    else if (domain.length() == 0)
      identity = userName;
    else
      identity = userName + "@" + domain;
    //compute location
    if (path.length() == 0)
      location = identity;
    else
      location = identity + "/" + path;
  }

  /**
  * Returns the domain and user portion of the address.
  * @return  the user and domain in the form username@domain.
  **/
  public String getAuthority(){
    // Follows the same rule as identity, but is computed from the current fields. Direct field
    // edits therefore show up here and not in identity.
    if (userName.length() == 0)
      return domain;
    else if (domain.length() == 0)
      return userName;
    else
      return userName + "@" + domain;
  }

  /**
  * Returns the full address.
  *   @return  the user and domain followed by the path, if there is one.
  **/
  public String getFullPath(){
    String authority = getAuthority();
    if (path.length() == 0)
      return authority;
    else
      return authority + "/" + path;
  }


  /*field access*/

  public boolean equals(Object arg) {
    // Compares identity only, ignoring case and path; a String argument is compared the same way.
    if (arg instanceof ResourceAddress) {
      return identity.equalsIgnoreCase(((ResourceAddress) arg).identity);
    } else if (arg instanceof String) {
      return identity.equalsIgnoreCase((String) arg);
    } else {
      return false;
    }
  }

  //end ResourceAddress class
}
