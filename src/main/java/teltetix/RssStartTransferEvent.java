package teltetix;

import java.util.EventObject;

/**
 * Marks the start of a transfer; direction 0 is download and 1 is upload.
 */
public class RssStartTransferEvent extends EventObject {
	public RssStartTransferEvent(Object source) { super(source); }
	/**
	 * Parameter that indicates the transfer direction:
Value Value
0 - (default) Download from remote host (most transfers).
1 - Upload to remote host.
	 */
	public int direction = 0;
}
