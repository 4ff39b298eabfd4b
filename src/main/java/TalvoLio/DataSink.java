/*
 * Callback that receives a byte range given as buffer, offset and count.
 */
package TalvoLio;

public interface DataSink {
    void write(byte[] buffer, int offset, int count);
}
