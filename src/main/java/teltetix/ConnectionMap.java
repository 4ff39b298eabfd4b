package teltetix;

import TalvoLio.DaemonConnection;
import TalvoLio.ConvertingMap;

import java.util.Map;

/**
 * A map view that stores DaemonConnection values but hands out Connection wrappers.
 */
public final class ConnectionMap extends ConvertingMap {

  public ConnectionMap(Map d, boolean ignoreCase) {
    super(d, ignoreCase);
  }

  /**
   * Values that are already wrapped are returned as they are. Anything else must be a
   * DaemonConnection.
   */
  public Object wrapValue(Object o) {
    if (o instanceof Connection)
      return o;
    return new Connection((DaemonConnection) o);
  }

  /**
   * Accepts either form and always stores the raw engine.
   */
  public Object unwrapValue(Object o) {
    if (o instanceof DaemonConnection)
      return o;
    return ((Connection) o).engine;
  }

  /**
   * Looks up by key and casts the wrapped value.
   */
  public Connection item(Object OutlookMessageIndex) {
    return (Connection) get(OutlookMessageIndex);
  }
}
