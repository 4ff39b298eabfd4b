package teltetix;

/**
 * Information for the EndTransfer event.
 */
public class HtmlmailerEndTransferEvent extends java.util.EventObject {

	  /**
	   * Zero until the sender fills it in.
	   */
	  public int direction;

  public HtmlmailerEndTransferEvent(Object source) {
    super(source);
    direction = 0;
  }


}
