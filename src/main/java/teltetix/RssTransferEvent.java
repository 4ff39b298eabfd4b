package teltetix;

import java.util.EventObject;

/**
 * Progress report for one chunk of a transfer.
 */
public class RssTransferEvent extends EventObject {
	/**
	 * bytesTransferred and percentDone hold -1 when the total size is unknown, so -1 must not be
	 * read as a byte count.
	 */
	public RssTransferEvent(Object source) { super(source); }
	/**
	 * Parameter that indicates the transfer direction:
Value Value
0 - (default) Download from remote host (most transfers).
1 - Upload to remote host.
	 */
	public int direction = 0;
	/**
	 * Parameter containing the total number of bytes transferred so far.
A chunked transfer to the remote server may occur without setting the &lt;code&gt;ContentLength&lt;/code&gt;.
In these cases, the progress event will continue to fire, but this field will be set to -1.
	 */
	public long bytesTransferred = 0L;
	/**
	 * Parameter indicating what percent of the file transfer is complete.
This will be set to -1 if the total file size is unknown or being chunked.
	 */
	public int percentDone = 0;
	/**
	 * Bytes of the chunk just transferred.
	 */
	public byte[] text = null;
}
