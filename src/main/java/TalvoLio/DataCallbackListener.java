/*
 * Callback for a status string and for data events that carry header bytes, three strings and a
 * boolean array.
 */
package TalvoLio;

public interface DataCallbackListener {
	
	void onStatus(String statusCode);
	
	void onData(byte[] header, String headers, String params, String session, boolean[] contentsProcessed);
}
