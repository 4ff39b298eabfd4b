/*
 * Callback interface for FTP session events: connection status, directory expansion, trail
 * messages through firePITrail, transfer start, progress and end by direction, and errors.
 */
package TalvoLio;

public
abstract interface FtpEventListener {
  public abstract void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  public abstract void fireExpand(String directory);

  public abstract void firePITrail(int direction, String message);

  public abstract void fireStartTransfer(int direction);

  public abstract void fireTransfer(int direction, long bytesTransferred,
                                    int percentDone);
  public abstract void fireEndTransfer(int direction);
  public abstract void fireError(int errorCode, String description);
}
