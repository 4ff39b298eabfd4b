/*
 * Receives raw packets with the sender's address and port, errors, and a finish signal.
 */
package JalteNix;

public interface PacketListener {

	public void onPacket(byte[] bytes, String address, int port);
	public void onError(int errorCode, String description);
	public void onFinish();

}
