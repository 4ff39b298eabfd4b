package teltetix;

import java.util.EventListener;

/**
   Used to listen for events from the <b>Ipport</b> class.
<p>The primary function of the <b>IpportEventListener</b> interface is to
convey notifications of events from the class. Each class that
implements this interface will execute one or more methods of the
<b>IpportEventListener</b> in order to notify the listener of
particular events.</p>
**/

public interface IpportEventListener extends EventListener {

  /**
   * Each method gets its own event object. An implementer has to provide all six, even the ones it
   * ignores.
   */
  void connected(IpportConnectedEvent event);

  void connectionStatus(IpportConnectionStatusEvent event);

  void dataIn(IpportDataInEvent event);

  void disconnected(IpportDisconnectedEvent event);

  /**
   * Error notifications come through here and not as thrown exceptions, so a listener that ignores
   * this method loses them.
   */
  void error(IpportErrorEvent event);

  void readyToSend(IpportReadyToSendEvent event);

}
