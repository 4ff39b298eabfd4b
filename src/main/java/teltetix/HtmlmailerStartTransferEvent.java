package teltetix;

/**
 * Information for the StartTransfer event.
 */
public class HtmlmailerStartTransferEvent extends java.util.EventObject {

	  /**
	   * Zero until the sender fills it in.
	   */
	  public int direction;

  public HtmlmailerStartTransferEvent(Object source) {
    super(source);
    direction = 0;
  }


}
