package teltetix;

import java.util.EventObject;

/**
 * An event of the Nntp protocol; no component here fires it, so it holds no fields.
 */
public class NntpGroupOverviewEvent extends EventObject {

  /**
   * Passes the source to EventObject, which rejects a null source.
   */
  public NntpGroupOverviewEvent(Object source) {
    super(source);
  }
}
