package teltetix;

import TalvoLio.RssChannel;
import TalvoLio.XmlException;

public class RSSChannel implements Cloneable {
  /**
   * Backing channel; the no-argument and title/link constructors make a new one, while the third
   * keeps the caller's object without copying it.
   */
  public RssChannel channel;

  // Constructor
  public RSSChannel() {
    super();
    channel = new RssChannel();
  }

  // Constructor
  public RSSChannel(String title, String link) {
    super();
    // The title goes to the RssChannel constructor and the link is applied by a separate setLink
    // call.
    channel = new RssChannel(title, "");
    channel.setLink(link);
  }

  // Constructor
  public RSSChannel(RssChannel channel) {
    super();
    this.channel = channel;
  }

  // public  methods
  public String getCategory() {
    // Getters keep no cache, so they reflect any change made to the shared channel through other
    // references.
    return channel.getCategory();
  }

  public void setCategory(String value) throws TelteTixException {
    // Each setter catches only XmlException and wraps it in a TelteTixException, so callers deal
    // with one checked type; other exceptions pass through unchanged.
    try {
      channel.setCategory(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategoryDomain() {
    return channel.getCategoryDomain();
  }

  public void setCategoryDomain(String value) throws TelteTixException {
    try {
      channel.setCategoryDomain(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCopyright() {
    return channel.getValue("copyright");
  }

  public void setCopyright(String value) throws TelteTixException {
    try {
      channel.setChildValue("copyright", value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDescription() {
    return channel.getDescription();
  }

  public void setDescription(String value) throws TelteTixException {
    try {
      channel.setDescription(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDocs() {
    return channel.getDocs();
  }

  public void setDocs(String value) throws TelteTixException {
    try {
      channel.setDocs(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getGenerator() {
    return channel.getGenerator();
  }

  public void setGenerator(String value) throws TelteTixException {
    try {
      channel.setGenerator(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageDescription() {
    return channel.getImageDescription();
  }

  public void setImageDescription(String value) throws TelteTixException {
    try {
      channel.setImageDescription(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageHeight() {
    // Image height, like width, is a string here and passes through unparsed; the wrapper does no
    // numeric check.
    return channel.getImageHeight();
  }

  public void setImageHeight(String value) throws TelteTixException {
    try {
      channel.setImageHeight(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageLink() {
    return channel.getImageLink();
  }

  public void setImageLink(String value) throws TelteTixException {
    try {
      channel.setImageLink(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageTitle() {
    return channel.getImageTitle();
  }

  public void setImageTitle(String value) throws TelteTixException {
    try {
      channel.setImageTitle(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageUrl() {
    return channel.getImageUrl();
  }

  public void setImageUrl(String value) throws TelteTixException {
    try {
      channel.setImageUrl(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageWidth() {
    return channel.getImageWidth();
  }

  public void setImageWidth(String value) throws TelteTixException {
    try {
      channel.setImageWidth(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLanguage() {
    return channel.getLanguage();
  }

  public void setLanguage(String value) throws TelteTixException {
    try {
      channel.setLanguage(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLastBuildDate() {
    // Dates pass through as strings with no parsing or formatting in this wrapper; whatever text
    // setLastBuildDate receives goes straight to the channel.
    return channel.getLastBuildDate();
  }

  public void setLastBuildDate(String value) throws TelteTixException {
    try {
      channel.setLastBuildDate(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLink() {
    return channel.getLink();
  }

  public void setLink(String value) throws TelteTixException {
    try {
      channel.setLink(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getManagingEditor() {
    return channel.getManagingEditor();
  }

  public void setManagingEditor(String value) throws TelteTixException {
    try {
      channel.setManagingEditor(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPubDate() {
    return channel.getPubDate();
  }

  public void setPubDate(String value) throws TelteTixException {
    try {
      channel.setPubDate(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSkipDays() {
    // Skip days and skip hours are each one string, handed over unchanged rather than split into a
    // list.
    return channel.getSkipDays();
  }

  public void setSkipDays(String value) throws TelteTixException {
    try {
      channel.setSkipDays(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSkipHours() {
    return channel.getSkipHours();
  }

  public void setSkipHours(String value) throws TelteTixException {
    try {
      channel.setSkipHours(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTitle() {
    return channel.getTitle();
  }

  public void setTitle(String value) throws TelteTixException {
    try {
      channel.setTitle(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTtl() {
    // ttl is likewise a string, not an int, so no range is enforced here.
    return channel.getTtl();
  }

  public void setTtl(String value) throws TelteTixException {
    try {
      channel.setTtl(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getWebMaster() {
    return channel.getWebMaster();
  }

  public void setWebMaster(String value) throws TelteTixException {
    try {
      channel.setWebMaster(value);
    }
    catch(XmlException ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      // Copies by cloning the channel and wrapping the result; any exception, such as a failed
      // cast, returns null instead of throwing.
      return new RSSChannel((RssChannel)channel.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
