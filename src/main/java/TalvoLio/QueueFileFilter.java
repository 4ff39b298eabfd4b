package TalvoLio;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the queued message files (*.queued).
 */
public class QueueFileFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    // Case-sensitive: "x.QUEUED" is not accepted; dir is not read.
    return name.endsWith(".queued");
  }
}
