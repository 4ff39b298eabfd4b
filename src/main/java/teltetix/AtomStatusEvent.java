package teltetix;

import java.util.EventObject;

/**
This event is fired when the server responds with a status line response.

The parameter <i>HTTPVersion</i> indicates the HTTP version that the server claims to support.
The parameter <i>statusCode</i> indicates the HTTP response code sent by the server.
The parameter <i>description</i> contains the accompanying message sent with the response.

*/
public class AtomStatusEvent extends EventObject {

  /**
  This indicates the HTTP version that the server claims to support.
  */
  public String HTTPVersion=null;
  /**
   * The status code and description come from the server's status line, alongside HTTPVersion.
   */
  public int statusCode=0;
  public String description=null;


  /**
   * The fields stay null or 0 until the event is filled in.
   */
  public AtomStatusEvent(Object source) {
    super(source);
  }
}
