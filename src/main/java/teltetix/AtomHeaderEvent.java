package teltetix;

import java.util.EventObject;

/**
This event is fired for a header field returned by the server.

*/
public class AtomHeaderEvent extends EventObject {

  /**
  Indicates the name of the header field being returned.
  */
  public String field=null;
  /**
  Indicates the value assigned to the header field being returned.
  */
  public String value=null;


  /**
   * Field and value both stay null until the component fills them in.
   */
  public AtomHeaderEvent(Object source) {
    super(source);
  }
}
