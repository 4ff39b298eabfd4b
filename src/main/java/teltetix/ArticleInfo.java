package teltetix;

import TalvoLio.ArticleData;

/**
The ArticleInfo type represents information about an article.
*/
public class ArticleInfo implements Cloneable {

  /**
   * Getters read this object directly, so changes made through it by any other holder show up here
   * too.
   */
  public ArticleData data=null;


  /**
  Creates an empty instance.
  */
  public ArticleInfo() {
    data=new ArticleData();
  }

  /**
  Creates an instance wrapped around the given data object.
  */
  public ArticleInfo(ArticleData data_) {
    // The given object is kept as is, not copied, so this instance and the caller share one data
    // object.
    data=data_;
  }


  /**
  getArticleLines: The number of lines in the article.
  */
  public int getArticleLines() {
    return data.articleLines;
  }

  /**
  getArticleNumber: The number of this article.
  */
  public int getArticleNumber() {
    return data.articleNumber;
  }

  /**
  getArticleSize: The size of the article.
  */
  public int getArticleSize() {
    return data.articleSize;
  }

  /**
  getDate: The date header of the article.
  */
  public String getDate() {
    return data.date;
  }

  /**
  getFrom: The from header of the article.
  */
  public String getFrom() {
    return data.from;
  }

  /**
  getMessageId: The message id header of the article.
  */
  public String getMessageId() {
    return data.messageId;
  }

  /**
  getOtherHeaders: The other headers of the article.
  */
  public String getOtherHeaders() {
    return data.otherHeaders;
  }

  /**
  getReferences: The references header of the article.
  */
  public String getReferences() {
    return data.references;
  }

  /**
  getSubject: The subject of the article.
  */
  public String getSubject() {
    return data.subject;
  }


  /** Clones this ArticleInfo. */
  public Object clone() {
    try {
      // The copy wraps a clone of the data, so changes to the copy do not reach this instance's
      // data object.
      return new ArticleInfo((ArticleData) data.clone());
    }
    catch(Exception e) { return null; }
  }
}
