package hds.hitrack.dfmon;

/**
 * One command of the disk-array protocol: the request message it sends and the handling of the
 * response that comes back.
 */
interface ByteCodec
{
	/** The complete request message, 4-byte header included. */
	public byte[] getData();

	/** Takes the response body; the flags byte is the session byte of the response. */
	public boolean accept(byte[] response, byte flags);
}
