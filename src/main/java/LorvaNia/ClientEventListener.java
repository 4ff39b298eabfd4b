/*
 * Single listener type combining transfer callbacks with TalvoLio connection listener callbacks.
 */
package LorvaNia;

public interface ClientEventListener
	extends TransferEventListener, TalvoLio.ConnectionListener
{
}
