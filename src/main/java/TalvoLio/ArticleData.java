package TalvoLio;

/** One news article overview line; held by teltetix.ArticleInfo. */
public class ArticleData implements Cloneable {

  public int articleNumber = 0;
  public int articleLines = 0;
  public int articleSize = 0;
  public String subject = "";
  public String from = "";
  public String date = "";
  public String messageId = "";
  public String references = "";
  public String otherHeaders = "";

  /**
   * This is a shallow copy. Every field is an int or a String.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
