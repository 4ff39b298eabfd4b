package TalvoLio;

/** One entry of a directory listing; held by teltetix.DirEntry. */
public class DirEntryCore implements Cloneable {

  /** The raw listing line. */
  public String entry = "";
  public String fileName = "";
  public long fileSize = 0;
  public String fileTime = "";
  public boolean isDir = false;

  public Object clone() throws CloneNotSupportedException {
    // A shallow copy is enough, since every field is a String or a primitive.
    return super.clone();
  }
}
