/*
 * Callbacks through which a transfer reports connection status, its start and end, progress
 * counts, errors with codes, and firePITrail text.
 */
package LorvaNia;

public interface TransferEventListener
{
	abstract void fireConnectionStatus(String event, int code, String description);

	abstract void fireEndTransfer();

	abstract void fireError(int code, String description);

	abstract void firePITrail(int code, String text);

	abstract void fireStartTransfer();

	abstract void fireTransfer(long count);
}
