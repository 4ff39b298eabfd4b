/*
 * Wraps an input stream and, as bytes are read, reports progress to a MimeMessage as a percentage
 * scaled into minPercent to maxPercent. Each notifyProgress call runs under a lock supplied by the
 * caller, and reports are throttled to one per reportStep bytes.
 */
package TalvoLio;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	private InputStream source = null;

	private long totalLength;
	private long bytesRead = 0;
	private long lastReported = 0;

	private int minPercent;
	private int maxPercent;
	private long reportStep;

	private Object lock;
	private MimeMessage progressListener;

	public ProgressInputStream(InputStream inputStream, long totalLength, int minPercent, int maxPercent,
		MimeMessage mm, Object lock) {
		this.source = inputStream;
		this.totalLength = totalLength;
		this.minPercent = minPercent;
		this.maxPercent = maxPercent;
		this.progressListener = mm;
		this.lock = lock;
		// One report per percent, e.g. 1000 bytes with 10 to 60 gives a step of 20; an empty or
		// inverted range falls back to 1000000.
		this.reportStep = (this.maxPercent > this.minPercent) ? this.totalLength  / (this.maxPercent - this.minPercent) : 1000000;
	}

	private void recordBytes(int len) {
		// end of stream (-1) counts nothing, and a stream announced as empty reports nothing
		if (len <= 0 || totalLength == 0) return;
		bytesRead += len;
		if ((bytesRead - lastReported) > reportStep) {
			synchronized (this.lock) {
				// Continuing the example, after 500 of 1000 bytes this reports 10 + 500*50/1000 =
				// 35.
				this.progressListener.notifyProgress(minPercent + (int) ((bytesRead * (maxPercent -minPercent)) / (totalLength)));
				lastReported = bytesRead;
			}
		}
	}

	public int read() throws IOException {
		int n = this.source.read();
		recordBytes(n == -1 ? -1 : 1);
		return n;
	}

	public int read(byte[] buffer) throws IOException {
		int n = this.source.read(buffer);
		recordBytes(n);
		return n;
	}

	public int read(byte[] buffer, int start, int length) throws IOException {
		int n = this.source.read(buffer, start, length);
		recordBytes(n);
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = this.source.skip(n);
		// Skipped bytes are counted but trigger no report until the next read.
		bytesRead += skipped;
		return skipped;
	}

	public void close() throws IOException {
		this.source.close();
	}
}
