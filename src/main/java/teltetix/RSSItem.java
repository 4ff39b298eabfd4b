/*
 * Presents an RssItem as string and boolean properties for one feed item: getters return what the
 * backing item reports, and setters forward the value, turning an XmlException into a
 * TelteTixException built from it. Besides field-by-field access, the whole item can be read as
 * XML or loaded from XML text through the itemXML property. The public item field is the object an
 * item list stores, so a wrapper made around a stored item edits it in place, while clone wraps a
 * cloned item.
 */
package teltetix;

import TalvoLio.RssItem;
import TalvoLio.XmlException;

public class RSSItem implements Cloneable {
  /**
   * Backing item; only the RssItem constructor keeps a caller's object, while the other two create
   * a new one.
   */
  public RssItem item;

  // Constructor
  public RSSItem() {
    super();
    item = new RssItem();
  }

  // Constructor
  public RSSItem(String title, String description) {
    super();
    // Title and description go straight to the RssItem constructor, with no separate setter calls.
    item = new RssItem(title, description);
  }

  // Constructor
  public RSSItem(RssItem item) {
    super();
    this.item = item;
  }

  // public  methods
  public String getAuthor() {
    return item.getAuthor();
  }

  public void setAuthor(String value) throws TelteTixException {
    try {
      item.setAuthor(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategory() {
    return item.getCategory();
  }

  public void setCategory(String value) throws TelteTixException {
    try {
      item.setCategory(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategoryDomain() {
    return item.getCategoryDomain();
  }

  public void setCategoryDomain(String value) throws TelteTixException {
    try {
      item.setCategoryDomain(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getComments() {
    return item.getComments();
  }

  public void setComments(String value) throws TelteTixException {
    try {
      item.setComments(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDescription() {
    return item.getDescription();
  }

  public void setDescription(String value) throws TelteTixException {
    try {
      item.setDescription(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureLength() {
    // Enclosure length, type and URL are three separate strings, and the length is not parsed as a
    // number here.
    return item.getEnclosureLength();
  }

  public void setEnclosureLength(String value) throws TelteTixException {
    try {
      item.setEnclosureLength(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureType() {
    return item.getEnclosureType();
  }

  public void setEnclosureType(String value) throws TelteTixException {
    try {
      item.setEnclosureType(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureUrl() {
    return item.getEnclosureUrl();
  }

  public void setEnclosureUrl(String value) throws TelteTixException {
    try {
      item.setEnclosureUrl(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getGuid() {
    return item.getGuid();
  }

  public void setGuid(String value) throws TelteTixException {
    try {
      item.setGuid(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public boolean getGuidIsPermaLink() {
    // The property name differs from the backing calls: guidIsPermaLink maps to isPermaLink and
    // setPermaLink.
    return item.isPermaLink();
  }

  public void setGuidIsPermaLink(boolean value) throws TelteTixException {
    try {
      item.setPermaLink(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getItemXML() {
    // Reads the item's XML form from getXml; setItemXML is its counterpart.
    return item.getXml();
  }

  public void setItemXML(String value) throws TelteTixException {
    try {
      // Feeds the text to item.parse; any XmlException from parsing surfaces as a
      // TelteTixException.
      item.parse(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLink() {
    return item.getLink();
  }

  public void setLink(String value) throws TelteTixException {
    try {
      item.setLink(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPubDate() {
    // The publication date is an unparsed string here.
    return item.getPubDate();
  }

  public void setPubDate(String value) throws TelteTixException {
    try {
      item.setPubDate(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSource() {
    return item.getSource();
  }

  public void setSource(String value) throws TelteTixException {
    try {
      item.setSource(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSourceURL() {
    // The property is spelled SourceURL here but maps to the item's getSourceUrl and setSourceUrl.
    return item.getSourceUrl();
  }

  public void setSourceURL(String value) throws TelteTixException {
    try {
      item.setSourceUrl(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTitle() {
    return item.getTitle();
  }

  public void setTitle(String value) throws TelteTixException {
    try {
      item.setTitle(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      // Clones the backing item and wraps it; any exception, including a failed cast, returns
      // null.
      return new RSSItem((RssItem)item.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
