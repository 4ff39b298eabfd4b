/*
 * Holds an RSS channel as an XmlElement2 named channel whose children carry the channel fields,
 * addressed by paths such as "title", "category@domain" or "image/url". Getters go through
 * getValue and setters through setChildValue, which appends a child on first use and marks the
 * channel modified. Image and text-input fields sit in flat children with an image/ or textInput/
 * prefix; the base writer skips those names, so appendImage and appendTextInput emit them as
 * nested blocks.
 */
package TalvoLio;

public class RssChannel extends XmlElement2 implements Cloneable{

  /*constructors*/
  public RssChannel(){
    // Empty arguments still create title and description children, holding empty strings.
    this("","");
  }
  
  public RssChannel(String title, String description){
    
    // XmlElement2.reset keeps the name channel because it blanks only the name item.
    super("channel","");

    // Runs the overridden reset, which clears all children and then adds the generator and docs
    // defaults, so it has to come before the title and description are set.
    reset();

    modified = true;
    setTitleAlt(title);
    setDescription(description);

  }

  /**
   * After this call the channel holds exactly the generator and docs children.
   */
  public void reset(){
    super.reset();

    //set required items to defaults
    setGenerator("IP*Works! Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }

  /*properties*/
  public String getCategory() throws XmlException{
    // Returns the first category child's text, or an empty string when there is no such child.
    return getValue("category");
  }

  public String getCategoryDomain() throws XmlException{
    // The text after @ names an attribute of the category child: the result is empty when the
    // child is missing and null when the child has no domain attribute.
    return getValue("category@domain");
  }

  public String getTitle() throws XmlException{
    return getValue("title");
  }

  public String getDescription() throws XmlException{
    return getValue("description");
  }

  public String getDocs() throws XmlException{
    return getValue("docs");
  }

  public String getGenerator() throws XmlException{
    return getValue("generator");
  }

  public String getImageDescription() throws XmlException{
    // Image fields are flat children prefixed image/, the name load gives to nodes parsed inside
    // an image element.
    return getValue("image/description");
  }

  public String getImageHeight() throws XmlException{
    return getValue("image/height");
  }

  public String getImageLink() throws XmlException{
    return getValue("image/link");
  }

  public String getImageTitle() throws XmlException{
    return getValue("image/title");
  }

  public String getImageUrl() throws XmlException{
    return getValue("image/url");
  }

  public String getImageWidth() throws XmlException{
    return getValue("image/width");
  }

  public String getLanguage() throws XmlException{
    return getValue("language");
  }

  public String getLastBuildDate() throws XmlException{
    return getValue("lastBuildDate");
  }

  public String getLink() throws XmlException{
    return getValue("link");
  }

  public String getManagingEditor() throws XmlException{
    return getValue("managingEditor");
  }

  public String getPubDate() throws XmlException{
    return getValue("pubDate");
  }

  public String getSkipDays() throws XmlException{
    return getValue("skipDays");
  }

  public String getSkipHours() throws XmlException{
    return getValue("skipHours");
  }

  /**
   * The textInput/ prefix matches what load gives children of a textinput element in any letter
   * case.
   */
  public String getTextInputDescription() throws XmlException{
    return getValue("textInput/description");
  }

  public String getTextInputLink() throws XmlException{
    return getValue("textInput/link");
  }

  public String getTextInputName() throws XmlException{
    return getValue("textInput/name");
  }

  public String getTextInputTitle() throws XmlException{
    return getValue("textInput/title");
  }

  /**
   * Reads the same title child as getTitle.
   */
  public String getTitleAlt() throws XmlException{
    return getValue("title");
  }

  public String getTtl() throws XmlException{
    return getValue("ttl");
  }

  public String getWebMaster() throws XmlException{
    return getValue("webMaster");
  }


  public void setCategory(String value) throws XmlException{
    // Overwrites the first category child's text, or appends a new category child.
    setChildValue("category",value);
  }

  public void setCategoryDomain(String value) throws XmlException{
    // Creates an empty category child if needed, then adds or replaces its domain attribute.
    setChildValue("category@domain",value);
  }

  public void setTitle(String value) throws XmlException{
    setChildValue("title",value);
  }

  public void setDescription(String value) throws XmlException{
    setChildValue("description",value);
  }

  public void setDocs(String value) throws XmlException{
    setChildValue("docs",value);
  }

  public void setGenerator(String value) throws XmlException{
    setChildValue("generator",value);
  }

  public void setImageDescription(String value) throws XmlException{
    setChildValue("image/description",value);
  }

  public void setImageHeight(String value) throws XmlException{
    setChildValue("image/height",value);
  }

  public void setImageLink(String value) throws XmlException{
    setChildValue("image/link",value);
  }

  public void setImageTitle(String value) throws XmlException{
    setChildValue("image/title",value);
  }

  public void setImageUrl(String value) throws XmlException{
    setChildValue("image/url",value);
  }

  public void setImageWidth(String value) throws XmlException{
    setChildValue("image/width",value);
  }

  public void setLanguage(String value) throws XmlException{
    setChildValue("language",value);
  }

  public void setLastBuildDate(String value) throws XmlException{
    setChildValue("lastBuildDate",value);
  }

  public void setLink(String value) throws XmlException{
    setChildValue("link",value);
  }

  public void setManagingEditor(String value) throws XmlException{
    setChildValue("managingEditor",value);
  }

  public void setPubDate(String value) throws XmlException{
    setChildValue("pubDate",value);
  }

  public void setSkipDays(String value) throws XmlException{
    setChildValue("skipDays",value);
  }

  public void setSkipHours(String value) throws XmlException{
    setChildValue("skipHours",value);
  }

  public void setTextInputDescription(String value) throws XmlException{
    setChildValue("textInput/description",value);
  }

  public void setTextInputLink(String value) throws XmlException{
    setChildValue("textInput/link",value);
  }

  public void setTextInputName(String value) throws XmlException{
    setChildValue("textInput/name",value);
  }

  public void setTextInputTitle(String value) throws XmlException{
    setChildValue("textInput/title",value);
  }

  public void setTitleAlt(String value) throws XmlException{
    setChildValue("title",value);
  }

  public void setTtl(String value) throws XmlException{
    setChildValue("ttl",value);
  }

  public void setWebMaster(String value) throws XmlException{
    setChildValue("webMaster",value);
  }

  /*methods*/

  public void appendImage(StringBuffer xml) {

    // The image block is emitted only when title, url and link are all non-empty. Description,
    // height and width are optional. Values are escaped as element text.
    if (getImageTitle().length() ==0 || getImageUrl().length()==0 ||
    getImageLink().length()==0)
    return;

    // Fields go one per CRLF-terminated line: title, url, link, then the optional ones.
    xml.append("<image>\r\n"+
    "<title>"+escapeText(getImageTitle(), false)+"</title>\r\n");
    xml.append("<url>"+escapeText(getImageUrl(), false)+"</url>\r\n");
    xml.append("<link>"+escapeText(getImageLink(), false)+"</link>\r\n");
    // Empty optional fields are left out rather than written as empty elements.
    if (getImageDescription().length()>0)
    xml.append("<description>"+escapeText(getImageDescription(), false)+"</description>\r\n");
    if (getImageHeight().length()>0)
    xml.append("<height>"+escapeText(getImageHeight(), false)+"</height>\r\n");
    if (getImageWidth().length()>0)
    xml.append("<width>"+escapeText(getImageWidth(), false)+"</width>\r\n");
    xml.append("</image>\r\n");
  }


  /**
   * All four text-input fields are required; if any of them is empty, nothing is appended.
   */
  public void appendTextInput(StringBuffer xml)  {

    if (getTextInputDescription().length() == 0 || getTextInputLink().length() ==0 ||
    getTextInputName().length() ==0 || getTextInputTitle().length() ==0)
    return;

    xml.append("<textinput>\r\n"+
    "<description>"+escapeText(getTextInputDescription(), false)+
    "</description>\r\n");
    xml.append("<link>"+escapeText(getTextInputLink(), false)+ "</link>\r\n");
    xml.append("<name>"+
    escapeText(getTextInputName(), false)+"</name>\r\n");
    xml.append("<title>"+escapeText(getTextInputTitle(), false)+"</title>\r\n"+
    "</textinput>\r\n");
  }

    /*implementing interfaces*/
    public Object clone(){
      // The fresh channel is emptied so the defaults from its constructor are not duplicated
      // beside the copied children.
      RssChannel copy = new RssChannel();
      copy.removeAllElements();
      // Only the children carry over; each Cloneable child is cloned and any other child is
      // shared.
      for(int i=0;i<this.size();i++)
        if(this.elementAt(i) instanceof Cloneable)
          copy.add(((XmlElement2)this.elementAt(i)).clone());
        else
          copy.add(this.elementAt(i));
      return copy;
    }

  //end RssChannel class
}
