package teltetix;

import TalvoLio.AtomEntryData;
import TalvoLio.XmlException;

/**
The AtomEntry type represents information about an Atom entry.
*/
public class AtomEntry implements Cloneable {

  /**
   * Every accessor forwards to this object, so a null value makes each call throw a
   * NullPointerException.
   */
  public AtomEntryData entry=null;

  /**
   * These are the values the integer text-type properties take, for content, summary and title in
   * that order. Each set of three holds the same numbers, 0 to 2.
   */
  public static final int ctText = 0;
  public static final int ctHTML = 1;
  public static final int ctXHTML = 2;
  public static final int stText = 0;
  public static final int stHTML = 1;
  public static final int stXHTML = 2;
  public static final int ttText = 0;
  public static final int ttHTML = 1;
  public static final int ttXHTML = 2;

  /**
  Creates an empty instance.
  */
  public AtomEntry() {
    entry=new AtomEntryData();
  }

  /**
  Creates an instance wrapped around the given data object.
  */
  public AtomEntry(AtomEntryData entry_) {
    // The data object is shared with the caller, not copied.
    entry=entry_;
  }

  /**
  getAuthorEmail: The email of the entry's author (if any).
  */
  public String getAuthorEmail() {
    return entry.getAuthorEmail();
  }

 /**
  setAuthorEmail: The email of the entry's author (if any).
  */
  public void setAuthorEmail(String authorEmail_) throws TelteTixException {
    // The XmlException is wrapped, so callers handle only TelteTixException; every setter below
    // follows the same pattern.
    try {
      entry.setAuthorEmail(authorEmail_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getAuthorName: The name of the entry's author.
  */
  public String getAuthorName() {
    return entry.getAuthorName();
  }

 /**
  setAuthorName: The name of the entry's author.
  */
  public void setAuthorName(String authorName_) throws TelteTixException {
    try {
      entry.setAuthorName(authorName_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getAuthorUri: The URI of the entry's author (if any).
  */
  public String getAuthorUri() {
    return entry.getAuthorUri();
  }

 /**
  setAuthorUri: The URI of the entry's author (if any).
  */
  public void setAuthorUri(String authorUri_) throws TelteTixException {
    try {
      entry.setAuthorUri(authorUri_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryLabel: The label of the category.
  */
  public String getCategoryLabel() {
    return entry.getCategoryLabel();
  }

 /**
  setCategoryLabel: The label of the category.
  */
  public void setCategoryLabel(String categoryLabel_) throws TelteTixException {
    try {
      entry.setCategoryLabel(categoryLabel_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryScheme: The scheme of the category.
  */
  public String getCategoryScheme() {
    return entry.getCategoryScheme();
  }

 /**
  setCategoryScheme: The scheme of the category.
  */
  public void setCategoryScheme(String categoryScheme_) throws TelteTixException {
    try {
      entry.setCategoryScheme(categoryScheme_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryTerm: The category term.
  */
  public String getCategoryTerm() {
    return entry.getCategoryTerm();
  }

 /**
  setCategoryTerm: The category term.
  */
  public void setCategoryTerm(String categoryTerm_) throws TelteTixException {
    try {
      entry.setCategoryTerm(categoryTerm_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContent: The text of the content of the entry.
  */
  public String getContent() {
    return entry.getContent();
  }

 /**
  setContent: The text of the content of the entry.
  */
  public void setContent(String content_) throws TelteTixException {
    try {
      entry.setContent(content_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContentTextType: Determines how the content should be interpreted.
  */
  public int getContentTextType() {
    // The public name says ContentTextType, but it maps to the data object's ContentType accessor.
    return entry.getContentType();
  }

 /**
  setContentTextType: Determines how the content should be interpreted.
  */
  public void setContentTextType(int contentTextType_) throws TelteTixException {
    try {
      entry.setContentType(contentTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorEmail: The contributor's email address.
  */
  public String getContributorEmail() {
    return entry.getContributorEmail();
  }

 /**
  setContributorEmail: The contributor's email address.
  */
  public void setContributorEmail(String contributorEmail_) throws TelteTixException {
    try {
      entry.setContributorEmail(contributorEmail_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorName: The name of the contributor.
  */
  public String getContributorName() {
    return entry.getContributorName();
  }

 /**
  setContributorName: The name of the contributor.
  */
  public void setContributorName(String contributorName_) throws TelteTixException {
    try {
      entry.setContributorName(contributorName_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorUri: The URI for this contributor.
  */
  public String getContributorUri() {
    return entry.getContributorUri();
  }

 /**
  setContributorUri: The URI for this contributor.
  */
  public void setContributorUri(String contributorUri_) throws TelteTixException {
    try {
      entry.setContributorUri(contributorUri_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getEntryXML: The raw XML for the entry element of the feed.
  */
  public String getEntryXML() {
    // The whole entry is exposed as one XML string.
    return entry.getXml();
  }

 /**
  setEntryXML: The raw XML for the entry element of the feed.
  */
  public void setEntryXML(String entryXML_) throws TelteTixException {
    try {
      // The entry is set from raw XML, and an XmlException from that is rethrown as an
      // TelteTixException.
      entry.setXml(entryXML_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getId: The id of the entry.
  */
  public String getId() {
    return entry.getId();
  }

 /**
  setId: The id of the entry.
  */
  public void setId(String id_) throws TelteTixException {
    try {
      entry.setId(id_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkHref: The URL of the link.
  */
  public String getLinkHref() {
    return entry.getLinkHref();
  }

 /**
  setLinkHref: The URL of the link.
  */
  public void setLinkHref(String linkHref_) throws TelteTixException {
    try {
      entry.setLinkHref(linkHref_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkHrefLang: The language of the resource pointed to by the link href.
  */
  public String getLinkHrefLang() {
    // The data object spells this accessor Hreflang with a lower-case l.
    return entry.getLinkHreflang();
  }

 /**
  setLinkHrefLang: The language of the resource pointed to by the link href.
  */
  public void setLinkHrefLang(String linkHrefLang_) throws TelteTixException {
    try {
      entry.setLinkHreflang(linkHrefLang_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkLength: The length of the resource pointed to by the link href.
  */
  public String getLinkLength() {
    return entry.getLinkLength();
  }

 /**
  setLinkLength: The length of the resource pointed to by the link href.
  */
  public void setLinkLength(String linkLength_) throws TelteTixException {
    try {
      entry.setLinkLength(linkLength_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkRel: The type of link.
  */
  public String getLinkRel() {
    return entry.getLinkRel();
  }

 /**
  setLinkRel: The type of link.
  */
  public void setLinkRel(String linkRel_) throws TelteTixException {
    try {
      entry.setLinkRel(linkRel_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkTitle: The link title for this entry.
  */
  public String getLinkTitle() {
    return entry.getLinkTitle();
  }

 /**
  setLinkTitle: The link title for this entry.
  */
  public void setLinkTitle(String linkTitle_) throws TelteTixException {
    try {
      entry.setLinkTitle(linkTitle_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkType: The MIME type of the resource pointed to by the link href.
  */
  public String getLinkType() {
    return entry.getLinkType();
  }

 /**
  setLinkType: The MIME type of the resource pointed to by the link href.
  */
  public void setLinkType(String linkType_) throws TelteTixException {
    try {
      entry.setLinkType(linkType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getPublished: The published date of the entry.
  */
  public String getPublished() {
    return entry.getPublished();
  }

 /**
  setPublished: The published date of the entry.
  */
  public void setPublished(String published_) throws TelteTixException {
    try {
      entry.setPublished(published_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getRights: The copyright rights for the entry.
  */
  public String getRights() {
    return entry.getRights();
  }

 /**
  setRights: The copyright rights for the entry.
  */
  public void setRights(String rights_) throws TelteTixException {
    try {
      entry.setRights(rights_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getSource: The content of the source component.
  */
  public String getSource() {
    return entry.getSource();
  }

 /**
  setSource: The content of the source component.
  */
  public void setSource(String source_) throws TelteTixException {
    try {
      entry.setSource(source_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getSummary: The summary of the entry.
  */
  public String getSummary() {
    return entry.getSummary();
  }

 /**
  setSummary: The summary of the entry.
  */
  public void setSummary(String summary_) throws TelteTixException {
    try {
      entry.setSummary(summary_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getSummaryTextType: Determines how Summary should be interpreted.
  */
  public int getSummaryTextType() {
    // The public name says SummaryTextType, but it maps to the SummaryType accessor.
    return entry.getSummaryType();
  }

 /**
  setSummaryTextType: Determines how Summary should be interpreted.
  */
  public void setSummaryTextType(int summaryTextType_) throws TelteTixException {
    try {
      entry.setSummaryType(summaryTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getTitle: The title for this entry.
  */
  public String getTitle() {
    return entry.getTitle();
  }

 /**
  setTitle: The title for this entry.
  */
  public void setTitle(String title_) throws TelteTixException {
    try {
      entry.setTitle(title_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getTitleTextType: Determines how the Title should be interpreted.
  */
  public int getTitleTextType() {
    // The public name says TitleTextType, but it maps to the TitleType accessor.
    return entry.getTitleType();
  }

 /**
  setTitleTextType: Determines how the Title should be interpreted.
  */
  public void setTitleTextType(int titleTextType_) throws TelteTixException {
    try {
      entry.setTitleType(titleTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getUpdated: The updated date of the entry.
  */
  public String getUpdated() {
    return entry.getUpdated();
  }

 /**
  setUpdated: The updated date of the entry.
  */
  public void setUpdated(String updated_) throws TelteTixException {
    try {
      entry.setUpdated(updated_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }


  /** Clones this AtomEntry. */
  public Object clone() {
    try {
      // If cloning fails, the method returns null instead of throwing.
      return new AtomEntry((AtomEntryData) entry.clone());
    }
    catch(Exception e) { return null; }
  }
}
