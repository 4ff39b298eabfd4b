package teltetix;

import java.util.EventListener;

/**
   Used to listen for events from the <b>Mime</b> class.
<p>The primary function of the <b>MimeEventListener</b> interface is to
convey notifications of events from the class. Each class that
implements this interface will execute one or more methods of the
<b>MimeEventListener</b> in order to notify the listener of
particular events.</p>
**/

public interface MimeEventListener extends EventListener {

  /**
   * All three callbacks must be implemented. Errors come through here and are not thrown.
   */
  void error(MimeErrorEvent event);

  /**
   * Fires once at the start of each part's headers and again for each header line.
   */
  void header(MimeHeaderEvent event);

  void progress(MimeProgressEvent event);

}
