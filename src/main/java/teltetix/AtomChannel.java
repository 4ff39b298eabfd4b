package teltetix;

import TalvoLio.AtomFeed;
import TalvoLio.XmlException;

/**
The AtomChannel type represents information about an Atom channel.
*/
public class AtomChannel implements Cloneable {

  /**
   * Every accessor forwards to this feed, so a null feed makes each call throw a
   * NullPointerException.
   */
  public AtomFeed feed=null;

  /**
   * These are the values the integer text-type properties take, for rights, subtitle and title in
   * that order. Each set of three holds the same numbers, 0 to 2.
   */
  public static final int rtText = 0;
  public static final int rtHTML = 1;
  public static final int rtXHTML = 2;
  public static final int stText = 0;
  public static final int stHTML = 1;
  public static final int stXHTML = 2;
  public static final int ttText = 0;
  public static final int ttHTML = 1;
  public static final int ttXHTML = 2;

  /**
  Creates an empty instance.
  */
  public AtomChannel() {
    feed=new AtomFeed();
  }

  /**
  Creates an instance wrapped around the given data object.
  */
  public AtomChannel(AtomFeed feed_) {
    // The feed is shared with the caller, not copied.
    feed=feed_;
  }

  /**
  getAuthorEmail: The author's email address (if any).
  */
  public String getAuthorEmail() {
    return feed.getAuthorEmail();
  }

 /**
  setAuthorEmail: The author's email address (if any).
  */
  public void setAuthorEmail(String authorEmail_) throws TelteTixException {
    // The XmlException from the feed is wrapped, so callers handle only TelteTixException; every
    // setter below does the same.
    try {
      feed.setAuthorEmail(authorEmail_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getAuthorName: The name of the author.
  */
  public String getAuthorName() {
    return feed.getAuthorName();
  }

 /**
  setAuthorName: The name of the author.
  */
  public void setAuthorName(String authorName_) throws TelteTixException {
    try {
      feed.setAuthorName(authorName_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getAuthorUri: The URI for this author.
  */
  public String getAuthorUri() {
    return feed.getAuthorUri();
  }

 /**
  setAuthorUri: The URI for this author.
  */
  public void setAuthorUri(String authorUri_) throws TelteTixException {
    try {
      feed.setAuthorUri(authorUri_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryLabel: The label of the category.
  */
  public String getCategoryLabel() {
    return feed.getCategoryLabel();
  }

 /**
  setCategoryLabel: The label of the category.
  */
  public void setCategoryLabel(String categoryLabel_) throws TelteTixException {
    try {
      feed.setCategoryLabel(categoryLabel_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryScheme: The scheme of the category.
  */
  public String getCategoryScheme() {
    return feed.getCategoryScheme();
  }

 /**
  setCategoryScheme: The scheme of the category.
  */
  public void setCategoryScheme(String categoryScheme_) throws TelteTixException {
    try {
      feed.setCategoryScheme(categoryScheme_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getCategoryTerm: The category term.
  */
  public String getCategoryTerm() {
    return feed.getCategoryTerm();
  }

 /**
  setCategoryTerm: The category term.
  */
  public void setCategoryTerm(String categoryTerm_) throws TelteTixException {
    try {
      feed.setCategoryTerm(categoryTerm_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorEmail: The contributor's email address (if any).
  */
  public String getContributorEmail() {
    return feed.getContributorEmail();
  }

 /**
  setContributorEmail: The contributor's email address (if any).
  */
  public void setContributorEmail(String contributorEmail_) throws TelteTixException {
    try {
      feed.setContributorEmail(contributorEmail_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorName: The name of the contributor.
  */
  public String getContributorName() {
    return feed.getContributorName();
  }

 /**
  setContributorName: The name of the contributor.
  */
  public void setContributorName(String contributorName_) throws TelteTixException {
    try {
      feed.setContributorName(contributorName_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getContributorUri: The URI for this contributor.
  */
  public String getContributorUri() {
    return feed.getContributorUri();
  }

 /**
  setContributorUri: The URI for this contributor.
  */
  public void setContributorUri(String contributorUri_) throws TelteTixException {
    try {
      feed.setContributorUri(contributorUri_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getGenerator: The generator of the feed.
  */
  public String getGenerator() {
    return feed.getGenerator();
  }

 /**
  setGenerator: The generator of the feed.
  */
  public void setGenerator(String generator_) throws TelteTixException {
    try {
      feed.setGenerator(generator_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getIcon: This property identifies an icon for the site.
  */
  public String getIcon() {
    return feed.getIcon();
  }

 /**
  setIcon: This property identifies an icon for the site.
  */
  public void setIcon(String icon_) throws TelteTixException {
    try {
      feed.setIcon(icon_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getId: The id of the channel.
  */
  public String getId() {
    return feed.getId();
  }

 /**
  setId: The id of the channel.
  */
  public void setId(String id_) throws TelteTixException {
    try {
      feed.setId(id_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkHref: The URL of the link.
  */
  public String getLinkHref() {
    return feed.getLinkHref();
  }

 /**
  setLinkHref: The URL of the link.
  */
  public void setLinkHref(String linkHref_) throws TelteTixException {
    try {
      feed.setLinkHref(linkHref_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkHrefLang: The language of the resource pointed to by the link href.
  */
  public String getLinkHrefLang() {
    return feed.getLinkHreflang();
  }

 /**
  setLinkHrefLang: The language of the resource pointed to by the link href.
  */
  public void setLinkHrefLang(String linkHrefLang_) throws TelteTixException {
    try {
      feed.setLinkHreflang(linkHrefLang_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkLength: The length of the resource pointed to by the link href.
  */
  public String getLinkLength() {
    return feed.getLinkLength();
  }

 /**
  setLinkLength: The length of the resource pointed to by the link href.
  */
  public void setLinkLength(String linkLength_) throws TelteTixException {
    try {
      feed.setLinkLength(linkLength_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkRel: The type of link.
  */
  public String getLinkRel() {
    return feed.getLinkRel();
  }

 /**
  setLinkRel: The type of link.
  */
  public void setLinkRel(String linkRel_) throws TelteTixException {
    try {
      feed.setLinkRel(linkRel_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkTitle: The human readable title for this link.
  */
  public String getLinkTitle() {
    return feed.getLinkTitle();
  }

 /**
  setLinkTitle: The human readable title for this link.
  */
  public void setLinkTitle(String linkTitle_) throws TelteTixException {
    try {
      feed.setLinkTitle(linkTitle_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLinkType: The MIME type of the resource pointed to by the link href.
  */
  public String getLinkType() {
    return feed.getLinkType();
  }

 /**
  setLinkType: The MIME type of the resource pointed to by the link href.
  */
  public void setLinkType(String linkType_) throws TelteTixException {
    try {
      feed.setLinkType(linkType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getLogo: This property identifies a logo for the site.
  */
  public String getLogo() {
    return feed.getLogo();
  }

 /**
  setLogo: This property identifies a logo for the site.
  */
  public void setLogo(String logo_) throws TelteTixException {
    try {
      feed.setLogo(logo_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getRights: The copyright rights for the feed.
  */
  public String getRights() {
    return feed.getRights();
  }

 /**
  setRights: The copyright rights for the feed.
  */
  public void setRights(String rights_) throws TelteTixException {
    try {
      feed.setRights(rights_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getRightsTextType: Determines how the Rights should be interpreted.
  */
  public int getRightsTextType() {
    // The returned value is meant to match one of the rt constants above.
    return feed.getRightsType();
  }

 /**
  setRightsTextType: Determines how the Rights should be interpreted.
  */
  public void setRightsTextType(int rightsTextType_) throws TelteTixException {
    // The value goes to the feed unchecked here; any rejection comes back as an TelteTixException.
    try {
      feed.setRightsType(rightsTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getSubtitle: The description (subtitle) of the channel.
  */
  public String getSubtitle() {
    return feed.getSubtitle();
  }

 /**
  setSubtitle: The description (subtitle) of the channel.
  */
  public void setSubtitle(String subtitle_) throws TelteTixException {
    try {
      feed.setSubtitle(subtitle_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getSubtitleTextType: Determines how Subtitle should be interpreted.
  */
  public int getSubtitleTextType() {
    return feed.getSubtitleType();
  }

 /**
  setSubtitleTextType: Determines how Subtitle should be interpreted.
  */
  public void setSubtitleTextType(int subtitleTextType_) throws TelteTixException {
    try {
      feed.setSubtitleType(subtitleTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getTitle: The title of the channel.
  */
  public String getTitle() {
    return feed.getTitle();
  }

 /**
  setTitle: The title of the channel.
  */
  public void setTitle(String title_) throws TelteTixException {
    try {
      feed.setTitle(title_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getTitleTextType: Determines how the Title should be interpreted.
  */
  public int getTitleTextType() {
    return feed.getTitleType();
  }

 /**
  setTitleTextType: Determines how the Title should be interpreted.
  */
  public void setTitleTextType(int titleTextType_) throws TelteTixException {
    try {
      feed.setTitleType(titleTextType_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
  getUpdated: The updated date of the channel.
  */
  public String getUpdated() {
    return feed.getUpdated();
  }

 /**
  setUpdated: The updated date of the channel.
  */
  public void setUpdated(String updated_) throws TelteTixException {
    try {
      feed.setUpdated(updated_);
    }
    catch(XmlException e) {
      throw new TelteTixException(e);
    }
  }


  /** Clones this AtomChannel. */
  public Object clone() {
    try {
      // The clone has its own copy of the feed. If cloning fails, the method returns null rather
      // than throwing.
      return new AtomChannel((AtomFeed) feed.clone());
    }
    catch(Exception e) { return null; }
  }
}
