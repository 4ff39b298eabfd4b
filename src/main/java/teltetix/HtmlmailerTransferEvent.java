/*
 * Carries a transfer progress callback's direction, running byte count and percent done, each
 * starting at zero.
 */
package teltetix;

/**
 * Information for the Transfer event.
 */
public class HtmlmailerTransferEvent extends java.util.EventObject {

	  public int direction;
	public long bytesTransferred;
	public int percentDone;

  public HtmlmailerTransferEvent(Object source) {
    super(source);
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
  }


}
