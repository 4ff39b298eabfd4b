package teltetix;

import java.util.EventObject;

/**
 * Carries one directory list entry; the component fills in the fields.
 */
public class FtpDirListEvent extends EventObject {

  /**
   * fileSize starts at 0 and isDir at false until filled in.
   */
  public String entry = null;
  public String fileName = null;
  public long fileSize = 0;
  public String fileTime = null;
  public boolean isDir = false;

  public FtpDirListEvent(Object source) {
    super(source);
  }
}
