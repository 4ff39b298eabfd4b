/*
 * Callback interface for HTTP client events: connection, status changes, disconnection, the status
 * line, each response header, cookies, redirects, transfer start, progress and end per direction,
 * and errors. fireRedirect receives accept as an array, so a listener can write its answer into
 * it.
 */
package TalvoLio;

public
abstract interface HttpEventListener {

  public abstract void fireConnected(int statusCode, String description);

  public abstract void fireConnectionStatus(String connectionEvent, int statusCode, String description);

  public abstract void fireDisconnected(int statusCode, String description);

  public abstract void fireHeader(String field, String value);

  public abstract void fireRedirect(String location, boolean[] accept);

  public abstract void fireSetCookie(String name, String value, String expire, String domain,
                                     String path, boolean secure);

  public abstract void fireStatus(String httpVersion, int statusCode, String statusText);

  public abstract void fireStartTransfer(int direction);

  public abstract void fireTransfer(int direction, long bytesTransferred,
                                    int percentDone, byte[] text);

  public abstract void fireEndTransfer(int direction);
  public abstract void fireError(int errorCode, String description);

}
