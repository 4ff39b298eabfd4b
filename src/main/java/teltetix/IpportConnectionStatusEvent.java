package teltetix;

import java.util.EventObject;

/**
  Fired when the connection status changes.
The ConnectionStatus event is fired when the connection status changes.
<i>connectionEvent</i> will contain a description of the specific event that occurred.
<i>statusCode</i> will contain the status code returned by the connection event.
<i>description</i> will contain a description of the connection event.

<p><b>connectionEvent</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The type of the connection event that occurred.<br>
</td></tr></table>

<p><b>statusCode</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
A numeric code for the status message of the connection event received.<br>
</td></tr></table>

<p><b>description</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The description of the status.<br>
</td></tr></table>

**/
public class IpportConnectionStatusEvent extends EventObject {

  /**
   * Event fields are public and writable. A handler reads them directly; the constructor leaves
   * the strings null and the code zero until the firing code fills them in.
   */
  public String connectionEvent;
  public int statusCode;
  public String description;

  /**
   * Starts with null strings and a zero status, so an event that never got filled in shows no
   * connection event.
   */
  public IpportConnectionStatusEvent(Object source) {
    super(source);
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }
}
