/*
 * Holds an RSS item as an XmlElement2 named item, whose fields are children read through getValue
 * and written through setChildValue. An item comes from arguments, from an EntryBuilder cursor, or
 * from parse, which loads a fragment's root and wraps each of its children. getXml caches the
 * serialized text, and a cached flag keeps the guid's isPermaLink attribute in step.
 */
package TalvoLio;

import java.util.Vector;

public class RssItem extends XmlElement2 implements Cloneable{

  /*fields*/

  private String xml = "";
  /**
   * Defaults to true and is used whenever the guid carries no isPermaLink value.
   */
  private boolean permaLink = true;

  /*constructors*/
  public RssItem(){
    this("","");
  }

  public RssItem(String title, String description){
    super("item","");
    modified = true;
    setTitle(title);
    setDescription(description);

  }

  /**
   * Pre-builds the cached xml as an item element that declares each of the cursor's namespaces
   * (xmlns:prefix, or plain xmlns for an empty prefix) around the cursor's end-tag text.
   */
  public RssItem(EntryBuilder cursor, boolean atomInstance){
    super(cursor, atomInstance);
    StringBuffer strb = new StringBuffer("<item");
    Vector namespaces = cursor.namespaces;
    for (int i=0; i<namespaces.size(); i++){
      XmlNamespace entry = (XmlNamespace)namespaces.elementAt(i);
      if (entry.prefix.length() > 0){
        strb.append(" xmlns:"+entry.prefix+"=\""+entry.uri+"\"");
      }
      else{
        strb.append(" xmlns=\""+entry.uri+"\"");
      }
    }
    strb.append(">"+cursor.getEndTagText()+"</item>");
    xml = strb.toString();
  }

  /*properties*/

  public String getXml() throws XmlException{
    // writeTo clears modified, so later calls return the stored string until a setter or parse
    // sets the flag again.
    if(modified){
      StringBuffer strb = new StringBuffer();
      writeTo(strb);
      xml = strb.toString();
    }
    return xml;
  }

  /*methods*/

  public void parse(String xml) throws XmlException{
    // reset also blanks the name item, so that load can take the name from the fragment.
    reset();
    EntryBuilder cursor = new EntryBuilder(this, new Object());
    cursor.parseFragment(xml, true);
    load(cursor, false);
    // With false, load kept only the root's own text; each child i (indices start at 1) is now
    // copied with its markup, and moving back to .. lets the next index resolve from the root.
    for (int i=1;i<=cursor.getChildren().size();i++){
      cursor.moveTo("["+i+"]");
      XmlElement2 person = new XmlElement2(cursor, true);
      if (person != null)
        add(person);
      cursor.moveTo("..");
    }
    modified = true;

  }

  /*field access*/

  public String getAuthor() throws XmlException{
    return getValue("author");
  }

  public String getCategory() throws XmlException{
    return getValue("category");
  }

  public String getCategoryDomain() throws XmlException{
    return getValue("category@domain");
  }

  public String getComments() throws XmlException{
    return getValue("comments");
  }

  public String getDescription() throws XmlException{
    return getValue("description");
  }

  public String getEnclosureLength() throws XmlException{
    return getValue("enclosure@length");
  }

  public String getEnclosureType() throws XmlException{
    return getValue("enclosure@type");
  }

  public String getEnclosureUrl() throws XmlException{
    return getValue("enclosure@url");
  }

  public String getGuid() throws XmlException{
    return getValue("guid");
  }

  public boolean isPermaLink() throws XmlException{
    // A non-empty attribute replaces the cached flag, which is true only for the exact string
    // true.
    if (getValue("guid@isPermaLink").length() > 0)
      permaLink = getValue("guid@isPermaLink").equals("true");
    return permaLink;
  }

  public String getLink() throws XmlException{
    return getValue("link");
  }

  public String getPubDate() throws XmlException{
    return getValue("pubDate");
  }

  public String getSource() throws XmlException{
    return getValue("source");
  }

  public String getSourceUrl() throws XmlException{
    return getValue("source@url");
  }

  public String getTitle() throws XmlException{
    return getValue("title");
  }

  public void setAuthor(String value) throws XmlException{
    setChildValue("author",value);
  }

  public void setCategory(String value) throws XmlException{
    setChildValue("category",value);
  }

  public void setCategoryDomain(String value) throws XmlException{
    setChildValue("category@domain",value);
  }

  public void setComments(String value) throws XmlException{
    setChildValue("comments",value);
  }

  public void setDescription(String value) throws XmlException{
    setChildValue("description",value);
  }

  public void setEnclosureLength(String value) throws XmlException{
    setChildValue("enclosure@length",value);
  }

  public void setEnclosureType(String value) throws XmlException{
    setChildValue("enclosure@type",value);
  }

  public void setEnclosureUrl(String value) throws XmlException{
    setChildValue("enclosure@url",value);
  }

  public void setGuid(String value) throws XmlException{
    setChildValue("guid",value);
    // An empty guid sets isPermaLink to an empty string; otherwise the cached flag is written as
    // true or false.
    if (value.length()==0)
      setChildValue("guid@isPermaLink","");
    else
      setChildValue("guid@isPermaLink",(permaLink? "true" : "false"));
  }

  public void setPermaLink(boolean value) throws XmlException{
      permaLink = value;
      // With no guid the flag is only cached, and setGuid writes it later.
      if (getGuid().length() >  0)
        setChildValue("guid@isPermaLink",(permaLink? "true" : "false"));
  }

  public void setLink(String value) throws XmlException{
    setChildValue("link",value);
  }

  public void setPubDate(String value) throws XmlException{
    setChildValue("pubDate",value);
  }

  public void setSource(String value) throws XmlException{
    setChildValue("source",value);
  }

  public void setSourceUrl(String value) throws XmlException{
    setChildValue("source@url",value);
  }

  public void setTitle(String value) throws XmlException{
    setChildValue("title",value);
  }

  /*implementing interfaces*/

  public Object clone(){
    // As for the channel clone, the cached xml and the permaLink flag are not carried over.
    RssItem copy = new RssItem();
    copy.removeAllElements();
    for(int i=0;i<this.size();i++)
      if(this.elementAt(i) instanceof Cloneable)
        copy.add(((XmlElement2)this.elementAt(i)).clone());
      else
        copy.add(this.elementAt(i));
    return copy;
  }

  //end RssItem class
}
